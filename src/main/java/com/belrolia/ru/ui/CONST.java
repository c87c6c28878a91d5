package com.belrolia.ru.ui;

/**
 * Marker for the shared constants of the ui package; the screens implement it.
 */
public interface CONST {
}
