/*
 * Checked exception with the three usual constructors: no detail, a message, or a wrapped cause.
 */
package com.mivavan.theme.adapter;

/**
 * A theme, or one of its items, could not be loaded.
 */
public class ThemeException extends Exception {

    public ThemeException() {
    }

    public ThemeException(String message) {
        super(message);
    }

    public ThemeException(Throwable cause) {
        super(cause);
    }
}
