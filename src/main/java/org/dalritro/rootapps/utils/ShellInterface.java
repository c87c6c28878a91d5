/*
 * Runs shell commands by piping them to a child shell process and detects root access. The static
 * shell field names the program launched for every command. isSuAvailable probes candidate su
 * binaries through checkSu and isRootUid, leaving shell set to the first one whose id output
 * reports uid 0, or restoring "sh" if none does. getProcessOutput returns the child's stdout while
 * runCommand discards it; both drain their streams on helper threads and end the input with exit.
 */
package org.dalritro.rootapps.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShellInterface {
    private static final String TAG = "ShellInterface";
    private static String shell = "sh";
    /**
     * Captures the numeric uid at the start of id output, so "uid=0(root) gid=0(root)" gives "0".
     * matches() needs the whole string to match and . does not cross newlines, so output spanning
     * several lines does not match.
     */
    private static final Pattern UID_PATTERN = Pattern.compile("^uid=(\\d+).*?");
    
    private static final String[] SU_COMMANDS = new String[] {"su", "/system/xbin/su", "/system/bin/su"};
    private static final String[] TEST_COMMANDS = new String[] {"id", "/system/xbin/id", "/system/bin/id"};
    
    /**
     * True only when the current shell is one of the su candidates; it does not check whether that
     * binary actually grants root.
     */
    private static synchronized boolean isSu() {
        if (shell != null) {
            for (String s:SU_COMMANDS) {
                if (shell.equals(s)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }
    
    public static synchronized boolean isSuAvailable() {
        if (!isSu()) {
            checkSu();
        }
        
        return isSu();
    }
    
    public static synchronized void setShell(String shell) {
        ShellInterface.shell = shell;
    }
    
    /**
     * Each candidate is assigned to shell before isRootUid runs, because getProcessOutput launches
     * whatever shell holds. If no candidate works, shell falls back to "sh". Here it is reached
     * only from the synchronized isSuAvailable.
     */
    private static boolean checkSu() {
        for (String s:SU_COMMANDS) {
            shell = s;
            if (isRootUid()) {
                return true;
            }
        }
        
        shell = "sh";
        return false;
    }
    
    private static boolean isRootUid() {
        String out = null;
        // Stops at the first id command that prints anything. If launching the su shell throws,
        // output is null and the next command is tried.
        for (String s:TEST_COMMANDS) {
            out = getProcessOutput(s);
            Log.e("RU", "su out: " + out);
            if (out != null && out.length() > 0) {
                break;
            }
        }
        
        if (out == null || out.length() == 0) {
            return false;
        } else {
            // Verify if user id is root
            Matcher matcher = UID_PATTERN.matcher(out);
            if (matcher.matches()) {
                return "0".equals(matcher.group(1));
            }
        }
        
        return false;
    }
    
    public static String getProcessOutput(String ...commands) {
        Process process = null;
        DataOutputStream os = null;
        InputStreamHandler input = null;
        String output = null;
        try {
            // The commands go to the shell's stdin rather than being exec'd directly, so each
            // string is interpreted as a shell line.
            process = Runtime.getRuntime().exec(shell);
            os = new DataOutputStream(process.getOutputStream());
            
            // Collect stdout, drain stderr on separate threads
            input = new InputStreamHandler(process.getInputStream(), false);
            input.start();
            InputStreamHandler errors = new InputStreamHandler(process.getErrorStream(), true);
            errors.start();
            
            for (String s : commands) {
                os.writeBytes(s + "\n");
                os.flush();
            }
            
            // exit ends the shell, so waitFor returns after all the commands have run.
            os.writeBytes("exit\n");
            os.flush();
            
            process.waitFor();
            process.waitFor();
            // Polls until the reader has consumed all of stdout, because output is only complete
            // when run ends.
            while (input.isAlive()) {
                Thread.sleep(1);
            }
            
            output = input.getOutput();
        } catch (Exception e) {
            Log.e(TAG, "runCommand error: " + e.getMessage());
            // Any failure, including interruption, yields null, which isRootUid treats as no
            // output.
            output = null;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {}
        }
        return output;
    }
    
    public static boolean runCommand(String ...commands) {
        Process process = null;
        DataOutputStream os = null;
        // The result is false only when launching, writing or waiting throws; the commands' exit
        // statuses are not examined.
        boolean ret = true;
        try {
            process = Runtime.getRuntime().exec(shell);
            os = new DataOutputStream(process.getOutputStream());
            
            // Drain stdout and stderr on separate threads
            new InputStreamHandler(process.getInputStream(), true).start();
            new InputStreamHandler(process.getErrorStream(), true).start();
            
            for (String s : commands) {
                os.writeBytes(s + "\n");
                os.flush();
            }
            
            os.writeBytes("exit\n");
            os.flush();
            
            process.waitFor();
            process.waitFor();
        } catch (Exception e) {
            Log.e(TAG, "runCommand error: " + e.getMessage());
            ret = false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {}
        }
        return ret;
    }
    
    /**
     * Reads one process stream to the end on its own thread, either keeping its lines or
     * discarding the bytes.
     */
    private static class InputStreamHandler extends Thread {
        /**
         * output is null until run starts, so call this only once the thread has finished.
         */
        public String getOutput() {
            return output.toString();
        }

        private final boolean sink;
        private final InputStream stream;
        StringBuffer output;
        
        InputStreamHandler(InputStream stream, boolean sink) {
            this.sink = sink;
            this.stream = stream;
        }
        
        @Override
        public void run() {
            try {
                if (!sink) {
                    output = new StringBuffer();
                    BufferedReader reader = new BufferedReader( 
                            new InputStreamReader(stream) ); 
                    // Lines are joined with "\n" and no trailing newline is added, so "a\nb\n"
                    // becomes "a\nb".
                    boolean firstLine = true;
                    String s;
                    while((s = reader.readLine()) != null) {
                        if (firstLine) {
                            firstLine = false;
                        } else {
                            output.append("\n");
                        }
                        output.append(s);
                    }
                } else {
                    while ((stream.read()) != -1) {}
                }
            } catch (IOException e) {
            }
        }
    }

}
