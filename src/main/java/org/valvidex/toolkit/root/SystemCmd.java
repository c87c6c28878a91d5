/*
 * Performs file, mount and package operations with root privileges by two routes. Most file
 * operations write their commands into one private script, make it executable, and run it through
 * ShellInterface.exec inside su -c. Each of those tries the plain tool names, then /system/xbin,
 * then /system/bin, and stops at the first run reported as successful. Package and reboot
 * operations instead queue commands on a RootTools root shell and block until they finish.
 * Failures come back as a false return or as a SystemCmdException carrying a Result code.
 */
package org.valvidex.toolkit.root;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * <p> Class to process the command when root
 * applies </p>
 */

public class SystemCmd {

    public static final String RO = "ro";
    public static final String RW = "rw";
    public static final String SYSTEM = "/system";
    public static final String DATA = "/data";
    public static final String CUST = "/cust";
    /**
     * The placeholders take the mode, then the device, then the mount point, in the order
     * getMountCommand and parseMountCommand pass them.
     */
    public static final String REMOUNT1 = "mount -o remount,%s %s %s";

    public static final String PACKAGE_FILE_DBDATA = "/dbdata/system/packages.xml";
    public static final String PACKAGE_FILE_DATA = "/data/system/packages.xml";

    /**
     * OK marks success. The other values travel inside SystemCmdException to tell the caller why
     * an operation stopped.
     */
    public enum Result {
        OK, SU_NOT_AVAIL, RUN_CMD_FAILED, SDCARD_UNAVAILABLE
    }


    private Context context;
    /**
     * Every script-based method rewrites this one file just before running it, so only one such
     * operation should be in progress at a time.
     */
    private static final String SCRIPT = "script.sh";

    public SystemCmd(Context context)
    {
        this.context = context;
    }

    public boolean deleteFileOnSDCard(File f) {
        return f.delete();
    }

    /**
     * Moves by content: chmod opens up src, cat writes its bytes into dest, and rm deletes src.
     * exec returns true whenever the shell runs without an exception, so the xbin and bin variants
     * are reached only when that fails.
     */
    public boolean mv(String src, String dest) {
        boolean success = true;
        final String[][] commandLists = {
                {"chmod  0777 %s", "cat %s > %s", "rm %s"},
                {"/system/xbin/chmod  0777 %s", "/system/xbin/cat %s > %s", "/system/xbin/rm %s"},
                {"/system/bin/chmod  0777 %s", "/system/bin/cat %s > %s", "/system/bin/rm %s"}
        };
        for (String[] cmds : commandLists) {
            String script = generateExecScript(String.format(cmds[0], shellQuote(src)),
                            String.format(cmds[1], shellQuote(src), shellQuote(dest)),
                            String.format(cmds[2], shellQuote(src)));
            if (ShellInterface.exec(buildSuCmd(script))) {
                return success;
            }
        }
        success = false;
        return success;
    }

    /**
     * Same chmod-then-cat sequence as mv, but src is kept.
     */
    public boolean cpf(String src, String dest) {
        boolean success = true;
        final String[][] commandLists = {
                {"chmod  0777 %s", "cat %s > %s"},
                {"/system/xbin/chmod  0777 %s", "/system/xbin/cat %s > %s"},
                {"/system/bin/chmod  0777 %s", "/system/bin/cat %s > %s"}
        };
        for (String[] cmds : commandLists) {
            String script = generateExecScript(String.format(cmds[0], shellQuote(src)),
                    String.format(cmds[1], shellQuote(src), shellQuote(dest)));
            if (ShellInterface.exec(buildSuCmd(script))) {
                return success;
            }
        }
        success = false;
        return success;
    }

    public boolean rm(String file) {
        boolean success = true;
        final String[][] commandLists = {
                {"chmod  0777 %s", "rm %s"},
                {"/system/xbin/chmod  0777 %s", "/system/xbin/rm %s"},
                {"/system/bin/chmod  0777 %s", "/system/bin/rm %s"}
        };
        for (String[] cmds : commandLists) {
            String script = generateExecScript(String.format(cmds[0], shellQuote(file)),
                    String.format(cmds[1], shellQuote(file)));
            if (ShellInterface.exec(buildSuCmd(script))) {
                return success;
            }
        }
        success = false;
        return success;
    }

    /**
     * rm -R deletes the whole tree, while chmod changes only the top path.
     */
    public boolean rmdir(String file) {
        boolean success = true;
        final String[][] commandLists = {
                {"chmod  0777 %s", "rm -R %s"},
                {"/system/xbin/chmod  0777 %s", "/system/xbin/rm -R %s"},
                {"/system/bin/chmod  0777 %s", "/system/bin/rm -R %s"}
        };
        for (String[] cmds : commandLists) {
            String script = generateExecScript(String.format(cmds[0], shellQuote(file)),
                    String.format(cmds[1], shellQuote(file)));
            if (ShellInterface.exec(buildSuCmd(script))) {
                return success;
            }
        }
        success = false;
        return success;
    }

    /**
     * Maps a mount point to its block device, so getMountCommand can format the command without
     * running mount.
     */
    private Map<String, String> mPartion = new HashMap<String, String>();

    /**
     * Delegates to RootTools. Returns false without trying when root access has not been granted.
     */
    public boolean remount(String dest, String mode) {
        boolean res = false;
        if (RootTools.isAccessGiven()) {
            res = RootTools.remount(dest, mode);
        }
        return res;
    }

    /**
     * Runs mount through each path variant and uses the first output line that contains source.
     * Returns null if no variant prints such a line. The test is a substring match, so a line for
     * /system/vendor that comes before /system would be taken for source /system.
     */
    private String getMountCommand(String template, String source, String mode) {
        if (mPartion.containsKey(source)) {
            return String.format(template, mode, mPartion.get(source), source);
        } else {
            String[] commands = new String[]{
                    "mount ",
                    "/system/xbin/mount ",
                    "/system/bin/mount ",
            };
            for (String s : commands) {
                String input = ShellInterface.execWithOutput(s);
                if (!TextUtils.isEmpty(input)) {
                    String[] lines = input.split("\n");
                    for (String line: lines) {
                        if (line != null) {
                            if (line.contains(source))
                                return parseMountCommand(template, line, source, mode);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses the first space-separated field as the device. For example, "/dev/block/dm-0 /system
     * ext4 ro" with mode rw formats REMOUNT1 as "mount -o remount,rw /dev/block/dm-0 /system".
     */
    private String parseMountCommand(String template, String line, String source, String mode) {
        String[] items = line.split(" ");
        String partition = "/dev/block/mtdblock2";
        if (items.length > 0) {
            partition = items[0].trim();
        }
        return String.format(template, mode, partition, source);
    }

    /**
     * Both the permission and the path are quoted, so mode 755 is passed as '755'.
     */
    public boolean chmod(String file, String permission) {
        boolean success = true;
        final String[][] commandLists = {
                {"chmod  %s %s"},
                {"/system/xbin/chmod  %s %s"},
                {"/system/bin/chmod  %s %s"}
        };
        for (String[] cmds : commandLists) {
            String script = generateExecScript(String.format(cmds[0], shellQuote(permission), shellQuote(file)));
            if (ShellInterface.exec(buildSuCmd(script))) {
                return success;
            }
        }
        success = false;
        return success;
    }

    /**
     * Loops until RootTools marks the command finished, waking at least every two seconds to check
     * again. An interruption is printed and the wait goes on.
     */
    private void commandWait(Command cmd) throws Exception {
        while (!cmd.isFinished()) {
            synchronized (cmd) {
                try {
                    if (!cmd.isFinished()) {
                        cmd.wait(2000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Queues cmd with id 0 on a RootTools root shell and blocks until it completes. Failures from
     * getting the shell propagate to the caller.
     */
    private void runRootCmd(String cmd) throws Throwable {
        Command command = new CommandCapture(0, cmd);
        RootTools.getShell(true).add(command);
        commandWait(command);
    }

    /**
     * Checks root through RootTools, but runs busybox md5sum through ShellInterface's shared
     * shell, which is su only if detection has already switched it. An empty result becomes
     * RUN_CMD_FAILED.
     */
    public String md5sum(String path) throws SystemCmdException {
        if (!RootTools.isAccessGiven()) {
            throw new SystemCmdException(Result.SU_NOT_AVAIL);
        }
        String cmd = "busybox busybox md5sum %s ";
        String res = ShellInterface.getProcessOutput(String.format(cmd, shellQuote(path)));
        try {
            if (!TextUtils.isEmpty(res)) {
                // Output "abc123  /sdcard/a" splits on runs of spaces into "abc123" and
                // "/sdcard/a", and the first field is returned.
                return res.split("[\u0020]+")[0];
            }
        } catch (Throwable ignored) {
        }
        throw new SystemCmdException(Result.RUN_CMD_FAILED);
    }

    /**
     * cp -r -f copies files or whole trees and overwrites existing targets. Success means only
     * that exec ran without an exception.
     */
    public Result cp(String src, String dest) throws SystemCmdException {
        if (!RootTools.isAccessGiven()) {
            throw new SystemCmdException(Result.SU_NOT_AVAIL);
        }
        String cmd = "busybox cp -r -f %s %s";
        String script = generateExecScript(String.format(cmd, shellQuote(src), shellQuote(dest)));
        if (!ShellInterface.exec(buildSuCmd(script))) {
            throw new SystemCmdException(Result.RUN_CMD_FAILED);
        }
        return Result.OK;
    }

    @Deprecated
    public Result date(String date, String dest) throws SystemCmdException {
        if (!ShellInterface.isSuAvailable()) {
            throw new SystemCmdException(Result.SU_NOT_AVAIL);
        }
        String cmd = "busybox echo %s > %s";
        // When the command fails, dest is made world-writable through chmod before the exception
        // is thrown.
        if (!ShellInterface.runCommand(String.format(cmd, shellQuote(date), shellQuote(dest)))) {
            chmod(dest, "777");
            throw new SystemCmdException(Result.RUN_CMD_FAILED);
        }
        return Result.OK;
    }

    @Deprecated
    public Result gzip(String path) throws SystemCmdException {
        if (!ShellInterface.isSuAvailable()) {
            throw new SystemCmdException(Result.SU_NOT_AVAIL);
        }
        String cmd = "busybox gzip -f %s";
        if (!ShellInterface.runCommand(String.format(cmd, shellQuote(path)))) {
            throw new SystemCmdException(Result.RUN_CMD_FAILED);
        }
        return Result.OK;
    }

    /**
     * Rewrites the package list under /data, and also the /dbdata copy when that directory exists,
     * then reboots. A failure in either rewrite throws before reboot is reached.
     */
    public void enableAllThenReboot() throws SystemCmdException {
        enableAll(PACKAGE_FILE_DATA);
        if (new File("/dbdata").isDirectory()) {
            enableAll(PACKAGE_FILE_DBDATA);
        }
        reboot();
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    private Result enableAll(String pkgFile) throws SystemCmdException {
        if (!ShellInterface.isSuAvailable()) {
            throw new SystemCmdException(Result.SU_NOT_AVAIL);
        }
        String cmd;
        // From Ice Cream Sandwich on, enabled values 3 and 2 are rewritten to 1. Before that,
        // enabled="false" is rewritten to "true" through the RootTools shell.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            boolean res = true;
            cmd = "busybox sed -i 's/enabled=\"3\"/enabled=\"1\"/g' " + pkgFile;
            // &= always calls runCommand, so the second sed runs even when the first one failed,
            // and res stays false if either failed.
            res &= ShellInterface.runCommand(cmd);
            cmd = "busybox sed -i 's/enabled=\"2\"/enabled=\"1\"/g' " + pkgFile;
            res &= ShellInterface.runCommand(cmd);
            if (res) {
                return Result.OK;
            }
        } else {
            cmd = "busybox sed -i 's/enabled=\"false\"/enabled=\"true\"/g' " + pkgFile;
            try {
                runRootCmd(cmd);
                return Result.OK;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        throw new SystemCmdException(Result.RUN_CMD_FAILED);
    }

    public Result reboot() throws SystemCmdException {
        if (!RootTools.isAccessGiven()) {
            throw new SystemCmdException(Result.SU_NOT_AVAIL);
        }
        try {
            runRootCmd("reboot");
            return Result.OK;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        throw new SystemCmdException(Result.RUN_CMD_FAILED);
    }

    /**
     * Success means only that pm disable finished in the root shell, not that the package manager
     * accepted the name.
     */
    public Result disable(String pkg) throws SystemCmdException {
        if (!RootTools.isAccessGiven()) {
            throw new SystemCmdException(Result.SU_NOT_AVAIL);
        }
        try {
            runRootCmd(String.format("pm disable %s ", shellQuote(pkg)));
            return Result.OK;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        throw new SystemCmdException(Result.RUN_CMD_FAILED);
    }

    public Result enable(String pkg) throws SystemCmdException {
        if (!RootTools.isAccessGiven()) {
            throw new SystemCmdException(Result.SU_NOT_AVAIL);
        }
        try {
            runRootCmd(String.format("pm enable %s ", shellQuote(pkg)));
            return Result.OK;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        throw new SystemCmdException(Result.RUN_CMD_FAILED);
    }

    /**
     * Runs cmd through su with the system library folders on LD_LIBRARY_PATH. For script path p
     * this gives su -c "LD_LIBRARY_PATH=/vendor/lib:/system/lib p". The outer double quotes mean
     * cmd must not itself contain double quotes.
     */
    private String buildSuCmd(String cmd) {
        return "su -c \"LD_LIBRARY_PATH=/vendor/lib:/system/lib " + cmd + "\"";
    }

    // Wraps a value in single quotes so the shell passes it as one literal argument
    private static String shellQuote(String arg) {
        // Each embedded quote becomes '\'' so that it's turns into 'it'\''s'. A null argument
        // becomes the text 'null' through String.valueOf.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    // Writes the commands to a private shell script and returns its path, or null on failure
    private String generateExecScript(String... cmds) {
        try {
            // MODE_PRIVATE truncates any earlier script. The first line makes /system/bin/sh the
            // interpreter.
            FileOutputStream fo = context.openFileOutput(SCRIPT, Context.MODE_PRIVATE);
            PrintStream ps = new PrintStream(fo);
            ps.println("#!/system/bin/sh");
            if (cmds != null) {
                for (String s : cmds) {
                    ps.println(s);
                }
            }
            ps.flush();
            ps.close();

            String s = context.getFilesDir() + "/" + SCRIPT;
            // The chmod runs in the app's own process, and waitFor makes sure the file is
            // executable before the path is handed to su.
            Process p = Runtime.getRuntime().exec("chmod 777 " + s);
            p.waitFor();
            return s;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
