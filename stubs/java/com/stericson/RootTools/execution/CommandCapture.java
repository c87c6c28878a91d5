package com.stericson.RootTools.execution;

/** Stand-in for RootTools' CommandCapture, the plain Command the app builds. */
public class CommandCapture extends Command {

    /**
     * Captures no output, unlike RootTools' CommandCapture, whose toString gives it.
     */
    public CommandCapture(int id, String... command) {
        super(id, command);
    }
}
