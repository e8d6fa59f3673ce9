/*
 * Models one named component of a workspace and caches its versioned components in a map keyed by
 * version string. The map fills lazily: a lookup that misses triggers a scan of the workspace,
 * which prefers runtime info XML files and falls back to development folders, and only after that
 * builds an entry straight from the version string. A scan merges what it finds into the map,
 * keeping any object already cached for that version. The m_scanning flag is shared between the
 * scan and getVersionedComponent, so a lookup made while a scan is running does not start a second
 * one.
 */
package com.eldatra.bootstrap.components;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Component represents a single component in a workspace.
 *
 */
public class Component implements Comparable {

    //////////
    // Data //
    //////////

    // Fixed
    private Workspace m_workspace;
    private String m_name;

    // Variable
    private Map<String, VersionedComponent> m_versionStringToVersionedComponentMap;
    /**
     * True only while a scan runs; buildAndAddExistingVersionedComponents sets it and its finally
     * block clears it even when the scan throws.
     */
    private boolean m_scanning;

    //////////
    // Ctor //
    //////////

    /**
     * Constructor for Component
     *
     * @param workspace     Workspace
     * @param componentName String
     */
    public Component(Workspace workspace, String componentName) {
        m_workspace = workspace;
        m_name = componentName;
        // A version string maps to at most one VersionedComponent, so later lookups and scans
        // reuse the same object rather than replacing it.
        m_versionStringToVersionedComponentMap = new HashMap<String, VersionedComponent>();
    }

    ////////////
    // Public //
    ////////////

    @Override
    public String toString() {
        return "Component: " + getName();
    }

    public String toStringDetailed() {

        String newline = Workspace.LINE_SEPARATOR;

        StringBuffer sb = new StringBuffer();

        sb.append(toString());
        sb.append(newline);

        // Entries are separated by newlines, with none after the last one; the order follows the
        // HashMap, so it is not fixed.
        Iterator<VersionedComponent> iter = getVersionedComponents().iterator();
        while (iter.hasNext()) {

            VersionedComponent versionedComponent = iter.next();

            sb.append(versionedComponent.toStringDetailed());

            if (iter.hasNext())
                sb.append(newline);

        }

        return sb.toString();

    }

    @Override
    public int hashCode() {
        // Combines workspace and name, the same two fields equals compares, so equal components
        // hash alike.
        return getWorkspace().hashCode() + getName().hashCode();
    }

    @Override
    public boolean equals(Object other) {

        boolean equals = false;

        if (other == this)
            equals = true;
        else
            equals = (other != null) && (other.getClass() == getClass()) && ((Component) other).getWorkspace().equals(getWorkspace()) && ((Component) other).getName().equals(getName());

        return equals;

    }

    @Override
    public int compareTo(Object other) {
        // Orders by name alone, so same-named components from different workspaces compare as 0
        // even though equals reports them unequal.
        return m_name.compareTo(((Component) other).m_name);
    }

    /**
     * Getter for workspace
     *
     * @return Workspace
     */
    public Workspace getWorkspace() {
        return m_workspace;
    }

    /**
     * Getter for name
     *
     * @return String
     */
    public String getName() {
        return m_name;
    }

    public ComponentTypeEnum getComponentType() {

        // Null when no version exists in the workspace; otherwise the type of whichever existing
        // version the HashSet yields first.
        ComponentTypeEnum componentType = null;
        Collection<VersionedComponent> versionedComponents = getVersionedComponentsExistingOnly();
        if (!versionedComponents.isEmpty()) {
            VersionedComponent versionedComponent = versionedComponents.iterator().next();
            componentType = versionedComponent.getType();
        }

        return componentType;

    }

    private void addVersionedComponent(String versionString, VersionedComponent versionedComponent) {
        m_versionStringToVersionedComponentMap.put(versionString, versionedComponent);
    }

    /**
     * Getter for versioned components
     *
     * @return Collection<VersionedComponent>
     */
    public Collection<VersionedComponent> getVersionedComponents() {
        // A view of the map's values, so entries added later by lookups or scans show up in it.
        return m_versionStringToVersionedComponentMap.values();
    }

    public VersionedComponent getVersionedComponent(String versionString) {

        // On a miss, the workspace is rescanned first, then an entry is built from the string as a
        // last resort; either way the result is cached for the next call.
        VersionedComponent versionedComponent = m_versionStringToVersionedComponentMap.get(versionString);
        if (versionedComponent == null) {

            // A lookup that arrives while this component is being scanned, as through a
            // dependency cycle, builds from the string rather than scanning again.
            if (!m_scanning)
                buildAndAddExistingVersionedComponents();
            versionedComponent = m_versionStringToVersionedComponentMap.get(versionString);
            if (versionedComponent == null) {
                versionedComponent = VersionedComponent.buildVersionedComponentFromVersionString(this, versionString);
                addVersionedComponent(versionString, versionedComponent);
            }

        }

        return versionedComponent;

    }

    public VersionedComponent getOnlySingleExistingVersionedComponent() {

        VersionedComponent onlySingleExistingVersionedComponent = null;
        Collection<VersionedComponent> existingVersionedComponents = getVersionedComponentsExistingOnly();
        // None gives null and more than one throws, so a caller gets an entry only when exactly
        // one version exists.
        if (existingVersionedComponents.isEmpty()) {
            onlySingleExistingVersionedComponent = null;
        } else if (existingVersionedComponents.size() > 1) {
            String msg = "Multiple versions of component exist: '" + getName() + "'.";
            throw new RuntimeException(msg);
        } else {
            onlySingleExistingVersionedComponent = existingVersionedComponents.iterator().next();
        }

        return onlySingleExistingVersionedComponent;

    }

    public Collection<VersionedComponent> getVersionedComponentsExistingOnly() {

        // Cached entries that still exist win; the workspace is scanned only when none do, and the
        // scan's own result, possibly empty, is then returned.
        Collection<VersionedComponent> existingVersionedComponents = new HashSet<VersionedComponent>();

        // First look through previously loaded, in case there are currently some installed versioned components
        for (VersionedComponent versionedComponent : m_versionStringToVersionedComponentMap.values())
            if (versionedComponent.existsInWorkspace())
                existingVersionedComponents.add(versionedComponent);

        // If none were found, then build all existing ones
        if (existingVersionedComponents.isEmpty())
            existingVersionedComponents = buildAndAddExistingVersionedComponents();

        return existingVersionedComponents;

    }

    //////////////
    // Internal //
    //////////////

    private Collection<VersionedComponent> buildAndAddExistingVersionedComponents() {

        m_scanning = true;
        try {
            return scanAndAddExistingVersionedComponents();
        } finally {
            m_scanning = false;
        }

    }

    private Collection<VersionedComponent> scanAndAddExistingVersionedComponents() {

        // Variables to store existing versioned components found in this call
        Collection<VersionedComponent> existingVersionedComponents = new HashSet<VersionedComponent>();

        // Runtime info xml files are used when present

        Collection<File> runtimeInfoXmlFiles = getWorkspace().getRuntimeExistingVersionedComponentInfoXmlFiles(getName());
        // A non-null collection, even an empty one, means the development folders are never
        // consulted.
        if (runtimeInfoXmlFiles != null) {

            for (File runtimeInfoXmlFile : runtimeInfoXmlFiles) {

                VersionedComponent existingVersionedComponent = VersionedComponent.buildVersionedComponentFromRuntimeVersionedComponentInfoXmlFile(this, runtimeInfoXmlFile);
                addExistingVersionedComponent(existingVersionedComponent, existingVersionedComponents);

            }

        } else {

            // Otherwise fall back to the development folders in the workspace

            Collection<File> developmentFolders = getWorkspace().getDevelopmentExistingVersionedComponentFolders(getName());
            if (developmentFolders != null) {

                for (File developmentFolder : developmentFolders) {

                    VersionedComponent existingVersionedComponent = VersionedComponent.buildVersionedComponentFromDevelopmentVersionedComponentFolder(this, developmentFolder);
                    addExistingVersionedComponent(existingVersionedComponent, existingVersionedComponents);

                }

            }

        }

        return existingVersionedComponents;

    }

    private void addExistingVersionedComponent(VersionedComponent existingVersionedComponent, Collection<VersionedComponent> existingVersionedComponents) {

        // When this version is already cached, that object is updated in place and kept, so
        // references handed out earlier still point at the map's entry.
        String versionString = existingVersionedComponent.getVersion().getVersionString();

        VersionedComponent currentVersionedComponent = m_versionStringToVersionedComponentMap.get(versionString);
        if (currentVersionedComponent == null) {
            m_versionStringToVersionedComponentMap.put(versionString, existingVersionedComponent);
            existingVersionedComponents.add(existingVersionedComponent);
        } else {
            currentVersionedComponent.updateToExistingVersionedComponent(existingVersionedComponent);
            existingVersionedComponents.add(currentVersionedComponent);
        }

    }

}
