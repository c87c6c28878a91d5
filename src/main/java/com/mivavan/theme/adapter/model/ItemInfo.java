/*
 * Plain mutable holder that ThemeManager's XML parsing fills; either field may be null.
 */
package com.mivavan.theme.adapter.model;

/**
 * One item of a theme: the name of a resource in the theme package, or a literal value.
 */
public class ItemInfo {
    public String name;

    public String value;
}
