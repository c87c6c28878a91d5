package com.stericson.RootTools.execution;

import android.app.ActivityThread;
import android.content.pm.PackageManager;
import android.os.Process;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for RootTools' root Shell. Lines run one by one in the su stand-in on PATH; "pm enable",
 * "pm disable" and "pm uninstall" act on the PackageManager of this process, the one the app sees.
 */
public class Shell {
    private static final Pattern PM = Pattern.compile("\\s*pm\\s+(enable|disable|uninstall)\\s+['\"]?([\\w.]+)['\"]?\\s*");

    /** Runs the command's lines in order before returning, then marks it finished. */
    public Command add(Command command) {
        // Runs synchronously here, whereas RootTools' Shell queues the command, returns at once
        // and runs it on its own thread.
        for (String line : command.command) {
            Matcher pm = PM.matcher(line);
            if (pm.matches()) {
                pm(pm.group(1), pm.group(2));
            } else {
                run(line);
            }
        }
        command.finish();
        return command;
    }

    /** "pm uninstall" uninstalls for this user: no query of the PackageManager finds the package after. */
    private static void pm(String action, String pkg) {
        PackageManager pm = ActivityThread.currentApplication().getPackageManager();
        try {
            if ("uninstall".equals(action)) {
                // The package is only hidden and keeps its data, whereas a real pm uninstall
                // removes it.
                pm.setApplicationHiddenSettingAsUser(pkg, true, Process.myUserHandle());
            } else {
                pm.setApplicationEnabledSetting(pkg, "enable".equals(action)
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
            }
        } catch (IllegalArgumentException e) {
            // Unknown package: pm reports it and changes nothing.
            System.err.println("pm " + action + ": " + e.getMessage());
        }
    }

    /** Runs line with "su -c"; returns its output, or null when su cannot run or the line fails. */
    public static String run(String line) {
        try {
            java.lang.Process su = new ProcessBuilder("su", "-c", line).redirectErrorStream(true).start();
            su.getOutputStream().close();
            String output = new String(su.getInputStream().readAllBytes());
            return su.waitFor() == 0 ? output : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    /** Wraps arg in single quotes for the shell. */
    public static String quote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }
}
