/*
 * Pairs a component name with a Version and gives them a combined form, the name, a '-' and the
 * version string. Instances come only from the static getComponentVersion factories, each call
 * making a new object. Equality, hashing and ordering all go by name and version value, not by
 * identity.
 */
package com.eldatra.bootstrap.components;

/**
 * Represents the component version.
 *
 */
public class ComponentVersion implements Comparable {

    //////////
    // Fields //
    //////////

    public static final String SEPARATOR = "-";

    private String m_componentName;
    private Version m_version;

    //////////
    // Ctor //
    //////////

    //
    // Statics
    //

    public static ComponentVersion getComponentVersion(String componentName, String versionString) {
        Version version = Version.getVersion(versionString);
        return getComponentVersion(componentName, version);
    }

    public static ComponentVersion getComponentVersion(String componentName, Version version) {
        return new ComponentVersion(componentName, version);
    }

    public static ComponentVersion getComponentVersion(String componentVersionString) {
        // Splits at every '-' and keeps the first two parts: 'repository-1.2' gives name
        // 'repository' and version '1.2', while 'a-1.0-b' drops '-b', and a string without '-'
        // throws ArrayIndexOutOfBoundsException.
        String[] strings = componentVersionString.split(ComponentVersion.SEPARATOR);
        return getComponentVersion(strings[0], strings[1]);
    }

    //
    // Instance
    //

    /**
     * Constructor for the ComponentVersion object
     *
     * @param componentName
     * @param version
     */
    private ComponentVersion(String componentName, Version version) {
        m_componentName = componentName;
        m_version = version;
    }

    /////////////////////
    // Public ComponentVersion //
    /////////////////////

    public String getComponentName() {
        return m_componentName;
    }

    /**
     * Getter for Version
     *
     * @return Version
     */
    public Version getVersion() {
        return m_version;
    }

    @Override
    public String toString() {
        return getComponentVersionString();
    }

    @Override
    public int hashCode() {
        // Hashes the combined string, which is built from the same name and version that equals
        // compares.
        return getComponentVersionString().hashCode();
    }

    @Override
    public boolean equals(Object other) {

        boolean equals = false;

        if (other == this)
            equals = true;
        else
            equals = (other != null) && (other.getClass() == getClass()) && ((ComponentVersion) other).getComponentName().equals(getComponentName()) && ((ComponentVersion) other).getVersion().equals(getVersion());

        return equals;

    }

    /////////////////////////
    // Implements Comparable //
    /////////////////////////

    /**
     * Compares this ComponentVersion with the given ComponentVersion object for order.
     *
     * @param o the given object
     */
    @Override
    public int compareTo(Object o) {

        // The name decides first and Version's own ordering only breaks ties, so 'a' at version 2
        // sorts before 'b' at version 1.
        int compareTo = getComponentName().compareTo(((ComponentVersion) o).getComponentName());
        if (compareTo == 0)
            compareTo = getVersion().compareTo(((ComponentVersion) o).getVersion());

        return compareTo;

    }

    //////////////////////
    // Public utilities //
    //////////////////////

    public String getVersionString() {
        return getVersion().getVersionString();
    }

    public String getComponentVersionString() {
        return getComponentName() + SEPARATOR + getVersionString();
    }

}
