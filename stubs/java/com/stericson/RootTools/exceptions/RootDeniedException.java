package com.stericson.RootTools.exceptions;

/** Stand-in for RootTools' RootDeniedException: the root shell did not answer as root. */
public class RootDeniedException extends Exception {
    private static final long serialVersionUID = 1L;

    public RootDeniedException(String message) {
        super(message);
    }
}
