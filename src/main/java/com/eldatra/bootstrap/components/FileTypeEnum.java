/*
 * Classifies files as dll, jar, endorsed jar, properties, xml or other, with one test method for
 * each type except other.
 */
package com.eldatra.bootstrap.components;

/**
 * Represents type of file
 *
 */
public enum FileTypeEnum {
    dll,
    jar,
    javaendorsedjar,
    properties,
    xml,
    other;

    public boolean isDll() {
        return this == dll;
    }

    public boolean isJar() {
        return this == jar;
    }

    public boolean isJavaEndorsedJar() {
        return this == javaendorsedjar;
    }

    public boolean isXml() {
        return this == xml;
    }

    public boolean isProperties() {
        return this == properties;
    }

}
