/*
 * Links a target VersionedComponent with the set of processes that need it. The constructor stores
 * the given EnumSet itself, so later changes the caller makes to it show here.
 */
package com.eldatra.bootstrap.components;

import java.util.Collections;
import java.util.EnumSet;

/**
 * Represents a dependency from one component/version combination, to another one.
 *
 */
public class Dependency {

    // Fixed
    private VersionedComponent m_dependentOn;
    private EnumSet<ProcessRequiredForEnum> m_processesRequiredFor;

    public Dependency(VersionedComponent dependentOn, EnumSet<ProcessRequiredForEnum> processesRequiredFor) {
        m_dependentOn = dependentOn;
        m_processesRequiredFor = processesRequiredFor;
    }

    @Override
    public String toString() {
        return "Dependency: " + getDependentOn().getComponentName() + " " + getDependentOn().getVersion().getVersionString();
    }

    public VersionedComponent getDependentOn() {
        return m_dependentOn;
    }

    public EnumSet<ProcessRequiredForEnum> getProcessesRequiredFor() {
        return m_processesRequiredFor;
    }

    public boolean isRequiredForAtLeastOneOf(EnumSet<ProcessRequiredForEnum> processesRequiredFor) {
        // True when the two sets share at least one process; an empty set on either side gives
        // false.
        return !Collections.disjoint(getProcessesRequiredFor(), processesRequiredFor);
    }

}
