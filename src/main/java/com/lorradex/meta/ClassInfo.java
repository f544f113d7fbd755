package com.lorradex.meta;

/**
 * Marks a class with numeric descriptors.
 */
public @interface ClassInfo {
    int[] values();
}
