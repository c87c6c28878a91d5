package com.stericson.RootTools;

import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.Shell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for RootTools 3.x, the device's root shell. Every command runs in the su stand-in
 * (stubs/bin/su), which maps the device's /system and /data into $DEVICE_DIR and records reboot
 * and remount in $DEVICE_DIR/device.log without doing them; pm commands act on this process's
 * PackageManager (see {@link Shell}).
 */
public class RootTools {

    /** True when the root shell answers "id" with uid 0. */
    public static boolean isAccessGiven() {
        String id = Shell.run("id");
        return id != null && id.startsWith("uid=0");
    }

    public static boolean isBusyboxAvailable() {
        return Shell.run("command -v busybox") != null;
    }

    public static boolean exists(String file) {
        return Shell.run("ls -d " + Shell.quote(file)) != null;
    }

    /** With isDir, true only for a directory. */
    public static boolean exists(String file, boolean isDir) {
        return Shell.run((isDir ? "test -d " : "test -e ") + Shell.quote(file)) != null;
    }

    /** Remounts the mount point that holds path (e.g. /system) as mode "rw" or "ro". */
    public static boolean remount(String path, String mode) {
        return Shell.run("mount -o remount," + mode.toLowerCase() + " " + Shell.quote(path)) != null;
    }

    /** Copies with cp; with remountAsRw the destination's mount point is made rw first and ro again after. */
    public static boolean copyFile(String source, String destination, boolean remountAsRw, boolean preserveFileAttributes) {
        if (remountAsRw) {
            remount(destination, "rw");
        }
        boolean copied = Shell.run((preserveFileAttributes ? "cp -fp " : "cp -f ")
                + Shell.quote(source) + " " + Shell.quote(destination)) != null;
        if (remountAsRw) {
            remount(destination, "ro");
        }
        return copied;
    }

    public static boolean deleteFileOrDirectory(String target, boolean remountAsRw) {
        if (remountAsRw) {
            remount(target, "rw");
        }
        // As in RootTools, a trailing "/*" is left to the shell to expand (the contents of a folder).
        String arg = target.endsWith("/*") ? Shell.quote(target.substring(0, target.length() - 2)) + "/*" : Shell.quote(target);
        boolean deleted = Shell.run("rm -r " + arg) != null;
        if (remountAsRw) {
            remount(target, "ro");
        }
        return deleted;
    }

    public static void restartAndroid() {
        Shell.run("reboot");
    }

    /** The root shell, the only one the app asks for. */
    public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        // root is ignored here: a root shell is always checked for and returned, where RootTools
        // starts a plain shell when root is false.
        if (!isAccessGiven()) {
            throw new RootDeniedException("Root Access Denied");
        }
        return new Shell();
    }
}
