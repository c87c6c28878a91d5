/*
 * Runs file, permission and package operations as root through RootTools shells, each as a single
 * CommandCapture. The file helpers (mv, cpf, rm, rmdir, chmod) try the plain command names first,
 * then /system/xbin, then /system/bin, and stop at the first set that is queued without an
 * exception, returning a boolean. The package and system helpers (cp, enable, disable, reboot)
 * throw SystemCmdException carrying a Result instead. Every path argument is wrapped by shellQuote
 * before formatting, and enableAllThenReboot rewrites the enabled flags in packages.xml with
 * busybox sed before restarting.
 */
package com.belrolia.ru.ui;

import android.content.Context;
import android.os.Build;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class Commands {

    public static final String PACKAGE_FILE_DATA = "/data/system/packages.xml";
    public static final String PACKAGE_FILE_DBDATA  = "/dbdata/system/packages.xml";

    /**
     * Carried by SystemCmdException: SU_NOT_AVAIL when root (or busybox, in enableAll) is missing,
     * and RUN_CMD_FAILED when queuing or running the command threw.
     */
    public enum Result {
        OK, SU_NOT_AVAIL, RUN_CMD_FAILED, SDCARD_UNAVAILABLE
    }

    private Context context;
    public Commands(Context context) {
        this.context = context;
    }

    /**
     * Uses plain File.delete without root, so it only works where the app itself may write.
     */
    public boolean deleteFileOnSDCard(File file){
        return file.delete();
    }

    /**
     * The copy is done with cat into target, then the source is removed, so target ends up holding
     * the source's bytes under target's own ownership rather than being a renamed file.
     */
    public boolean mv(String pathFrom,String target){
        // Same command set with plain names, then /system/xbin, then /system/bin binaries
        String[][] commands = new String[][]{
                new  String[]{"chmod  0777 %s","cat %s > %s","rm %s"},
                new  String[]{"/system/xbin/chmod  0777 %s","/system/xbin/cat %s > %s","/system/xbin/rm %s"},
                new  String[]{"/system/bin/chmod  0777 %s","/system/bin/cat %s > %s","/system/bin/rm %s"}
        };

        boolean res = false;
        // If root is not granted, every iteration is skipped and false is returned; a set is only
        // abandoned when add throws, not when a command exits with an error.
        for(String[] command :commands){
            if(RootTools.isAccessGiven()){
                try {
                    // All three commands go into one CommandCapture, so they run in order in the
                    // same shell: chmod, then cat, then rm.
                    RootTools.getShell(true).add(generateExecScript(String.format(command[0], shellQuote(pathFrom)),String.format(command[1], shellQuote(pathFrom),shellQuote(target)),String.format(command[2], shellQuote(pathFrom))));
                    // True only means add returned without throwing; the command's exit status is
                    // not read here.
                    res = true;
                    break;
                }  catch (IOException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (RootDeniedException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * cpf from to
     * using 'cat' command.
     */
    public boolean cpf(String pathFrom,String target){
        String[][] commands = new String[][]{
                new  String[]{"chmod  0777 %s","cat %s > %s"},
                new  String[]{"/system/xbin/chmod  0777 %s","/system/xbin/cat %s > %s"},
                new  String[]{"/system/bin/chmod  0777 %s","/system/bin/cat %s > %s"}
        };

        boolean res = false;
        for(String[] command :commands){
            if(RootTools.isAccessGiven()){
                try {
                    // Same as mv but without the final rm, so the source is left in place.
                    RootTools.getShell(true).add(generateExecScript(String.format(command[0], shellQuote(pathFrom)),String.format(command[1], shellQuote(pathFrom),shellQuote(target))));
                    res = true;
                    break;
                }  catch (IOException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (RootDeniedException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }


    public boolean rm(String file){
        String[][] commands = new String[][]{
                new  String[]{"chmod  0777 %s","rm %s"},
                new  String[]{"/system/xbin/chmod  0777 %s","/system/xbin/rm %s"},
                new  String[]{"/system/bin/chmod  0777 %s","/system/bin/rm %s"}
        };

        boolean res = false;
        for(String[] command :commands){
            if(RootTools.isAccessGiven()){
                try {
                    // The file is made 0777 before rm is run on it.
                    RootTools.getShell(true).add(generateExecScript(String.format(command[0], shellQuote(file)),String.format(command[1], shellQuote(file))));
                    res = true;
                    break;
                }  catch (IOException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (RootDeniedException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * rm -R removes the directory and everything under it. A trailing "/*" stays outside the
     * quotes, so the shell expands it to the directory's entries.
     */
    public boolean rmdir(String dir){
        final String arg = dir.endsWith("/*") ? shellQuote(dir.substring(0, dir.length() - 2)) + "/*" : shellQuote(dir);
        String[][] commands = new String[][]{
                new  String[]{"chmod  0777 %s","rm -R %s"},
                new  String[]{"/system/xbin/chmod  0777 %s","/system/xbin/rm -R %s"},
                new  String[]{"/system/bin/chmod  0777 %s","/system/bin/rm -R %s"}
        };

        boolean res = false;
        for(String[] command :commands){
            if(RootTools.isAccessGiven()){
                try {
                    RootTools.getShell(true).add(generateExecScript(String.format(command[0], arg),String.format(command[1], arg)));
                    res = true;
                    break;
                }  catch (IOException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (RootDeniedException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    public boolean remount(String dir,String option){
        boolean res = false;
        if(RootTools.isAccessGiven()){
            // Delegates to RootTools.remount; option is passed through unchanged, and false comes
            // back without calling it when root is missing.
            res = RootTools.remount(dir, option);
        }
        return res;
    }


    public boolean chmod(String target,String permission){
        String[][] commands = new String[][]{
                new  String[]{"chmod  %s %s"},
                new  String[]{"/system/xbin/chmod  %s %s"},
                new  String[]{"/system/bin/chmod  %s %s"}
        };

        boolean res = false;
        for(String[] command :commands){
            if(RootTools.isAccessGiven()){
                try {
                    // Both permission and target are quoted, so a mode such as 0644 becomes
                    // '0644', which the shell passes on as plain 0644.
                    RootTools.getShell(true).add(generateExecScript(String.format(command[0], shellQuote(permission),shellQuote(target))));
                    res = true;
                    break;
                }  catch (IOException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (RootDeniedException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Rethrows whatever add throws, so callers catch Throwable rather than the three checked
     * exceptions.
     */
    private void runRootCmd(String cmd) throws Throwable{
        try {
            RootTools.getShell(true).add(new CommandCapture(
                    0, cmd));
        } catch (Throwable e) {
            throw  e;
        }
    }

    /**
     * -r -f copies directories recursively and overwrites existing targets; it needs a busybox
     * binary on the shell path.
     */
    public Result cp(String pathFrom,String target) throws SystemCmdException{
        if(! RootTools.isAccessGiven()){
            throw new SystemCmdException(Result.SU_NOT_AVAIL);
        }

        String command = "busybox cp -r -f %s %s";
        boolean res = false;
        if(RootTools.isAccessGiven()){
            try {
                RootTools.getShell(true).add(generateExecScript(String.format(command, shellQuote(pathFrom),shellQuote(target))));
                res = true;
            }  catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
        }

        if(res){
            return Result.OK;
        }

        // Reached only when add threw, since a clean add returns OK above.
        throw new SystemCmdException(Result.RUN_CMD_FAILED);
    }


    /**
     * The /data file is always edited; the /dbdata file only when that directory exists. The
     * reboot is requested last, after both edits were queued, and a SystemCmdException from either
     * edit stops the reboot.
     */
    public void enableAllThenReboot() throws SystemCmdException {
        enableAll(PACKAGE_FILE_DATA);
        if(new File("/dbdata").isDirectory()){
            enableAll(PACKAGE_FILE_DBDATA);
        }
        reboot();
    }

    private Result enableAll(String packageFile) throws SystemCmdException{

        // Busybox is required because the edit is done with busybox sed.
        if(! RootTools.isAccessGiven() || ! RootTools.isBusyboxAvailable()){
            throw new SystemCmdException(Result.SU_NOT_AVAIL);
        }


        String command = null;
        boolean res = false;
        // Ice Cream Sandwich and later store the state as a number in enabled="...", where 1
        // matches the enabled value in PackageManager's component states and 2 and 3 match the
        // disabled ones. Older releases use "true" and "false".
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            try {
                // packageFile is appended unquoted, so it must be a path without spaces or shell
                // characters, as both constants are.
                command = "busybox sed -i 's/enabled=\"3\"/enabled=\"1\"/g' " + packageFile;
                RootTools.getShell(true).add(generateExecScript(command));
                // The second sed runs as its own command after the first, so both states 3 and 2
                // end up as 1.
                command = "busybox sed -i 's/enabled=\"2\"/enabled=\"1\"/g' " + packageFile;
                RootTools.getShell(true).add(generateExecScript(command));
                res = true;
            }  catch (IOException e) {
                e.printStackTrace();
                res = false;
            } catch (TimeoutException e) {
                e.printStackTrace();
                res = false;
            } catch (RootDeniedException e) {
                e.printStackTrace();
                res = false;
            }

            if(res){
                return Result.OK;
            }

        } else {
            command = "busybox sed -i 's/enabled=\"false\"/enabled=\"true\"/g' " + packageFile;
            try {
                // The older path goes through runRootCmd, so any Throwable, not only the three
                // checked exceptions, leads to RUN_CMD_FAILED.
                runRootCmd(command);
                return Result.OK;
            } catch (Throwable e) {
                e.printStackTrace();
                res = false;
            }

        }

        throw new SystemCmdException(Result.RUN_CMD_FAILED);
    }


    public Result reboot() throws SystemCmdException{
        if(! RootTools.isAccessGiven()){
            throw new SystemCmdException(Result.SU_NOT_AVAIL);
        }

        try {
            // Returns OK once restartAndroid returns without throwing.
            RootTools.restartAndroid();
            return Result.OK;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        throw new SystemCmdException(Result.RUN_CMD_FAILED);
    }

    public Result disable(String pkgName) throws SystemCmdException{

        if(! RootTools.isAccessGiven()){
            throw new SystemCmdException(Result.SU_NOT_AVAIL);
        }
        try {
            // The quoted name is passed as one argument to pm, whose output is not examined.
            runRootCmd(String.format("pm disable %s ", shellQuote(pkgName)));
            return Result.OK;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        throw new SystemCmdException(Result.RUN_CMD_FAILED);
    }

    public Result enable(String pkgName) throws SystemCmdException{

        if(! RootTools.isAccessGiven()){
            throw new SystemCmdException(Result.SU_NOT_AVAIL);
        }
        try {
            runRootCmd(String.format("pm enable %s ", shellQuote(pkgName)));
            return Result.OK;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        throw new SystemCmdException(Result.RUN_CMD_FAILED);
    }

    private static String shellQuote(String arg){
        // Wraps the argument in single quotes and turns each embedded quote into '\'' (close,
        // escaped quote, reopen), so it's becomes 'it'\''s' and the shell sees one literal word.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    private CommandCapture generateExecScript(String... command){
        // The id is always 0, and each string becomes one line of the same command, run in order.
        return new CommandCapture(
                0, command);
    }

    /**
     * Errors, and a missing root grant, are only logged or silently skipped; the caller gets no
     * result.
     */
    public void pmUninstall(String pkgName){
        if(RootTools.isAccessGiven()){
            try {
                runRootCmd(String.format("pm uninstall  %s ", shellQuote(pkgName)));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
