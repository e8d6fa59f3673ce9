/*
 * Names the kinds of jar a component can carry and maps each kind to a qualifier string.
 */
package com.eldatra.bootstrap.components;

public enum JarTypeEnum {
    supplied, generated, testgenerated, aspects, weaved;

    public boolean isSupplied() {
        return this == supplied;
    }

    public boolean isGenerated() {
        return this == generated;
    }

    public boolean isTestGenerated() {
        return this == testgenerated;
    }

    public boolean isAspects() {
        return this == aspects;
    }

    public boolean isWeaved() {
        return this == weaved;
    }

    public String getJarTypeQualifierString() {

        // supplied and generated share this empty qualifier, while testgenerated, aspects and
        // weaved each get their own word.
        String jarTypeQualifierString = "";

        switch (this) {
            case supplied:
            case generated:
                jarTypeQualifierString = "";
                break;
            case testgenerated:
                jarTypeQualifierString = "test";
                break;
            case aspects:
                jarTypeQualifierString = "aspects";
                break;
            case weaved:
                jarTypeQualifierString = "weaved";
                break;
            // Reached only by a constant added without its own case, and then it throws instead of
            // returning a qualifier.
            default:
                throw new RuntimeException("Unexpected jarType: '" + this + "'");
        }

        return jarTypeQualifierString;

    }

}
