package com.eldatra.bootstrap.components;

/**
 * How a file gets edited or viewed.
 *
 */
public enum EditTypeEnum {
    /**
     * Lowercase constant names are the exact strings valueOf() accepts.
     */
    editfile,
    editxmlfile,
    viewfile,
    viewxmlfile;
}
