package com.stericson.RootTools.execution;

/** Stand-in for RootTools' Command: shell lines that {@link Shell#add} runs in order. */
public abstract class Command {
    final String[] command;
    private boolean finished;

    public Command(int id, String... command) {
        // id is dropped; RootTools keeps it for callbacks.
        this.command = command;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    synchronized void finish() {
        finished = true;
        notifyAll();
    }
}
