/*
 * Types a component; third-party components may carry only supplied jars, while every other type
 * may also have compiled classes and generated, aspect and weaved jars.
 */
package com.eldatra.bootstrap.components;

/**
 * The type of component
 *
 */
public enum ComponentTypeEnum {
    internal,
    library,
    product,
    thirdparty;

    public boolean isThirdParty() {
        return this == thirdparty;
    }

    public boolean isNotThirdParty() {
        return !isThirdParty();
    }

    public boolean componentsMayHaveSuppliedJars() {
        // True for every type, third-party included.
        return true;
    }

    public boolean componentsMayHaveCompiledClasses() {
        return isNotThirdParty();
    }

    public boolean componentsMayHaveGeneratedJars() {
        return isNotThirdParty();
    }

    public boolean componentsMayHaveAspectJars() {
        return isNotThirdParty();
    }

    public boolean componentsMayHaveWeavedJars() {
        return isNotThirdParty();
    }

}
