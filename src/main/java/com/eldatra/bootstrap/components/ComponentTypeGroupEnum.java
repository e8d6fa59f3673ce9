/*
 * Maps each group to the set of ComponentTypeEnum values it covers; fetchonly takes every type
 * except thirdparty, and fetchandthirdparty takes all of them.
 */
package com.eldatra.bootstrap.components;

import java.util.EnumSet;

public enum ComponentTypeGroupEnum {
    neitherfetchnorthirdparty,
    fetchonly,
    thirdpartyonly,
    fetchandthirdparty;

    public EnumSet<ComponentTypeEnum> getComponentTypes() {

        EnumSet<ComponentTypeEnum> enumSet = null;

        // Each current constant has its own case; a constant added without one would fall through
        // and return null.
        switch (this) {
            case neitherfetchnorthirdparty:
                enumSet = EnumSet.noneOf(ComponentTypeEnum.class);
                break;
            case fetchonly:
                enumSet = EnumSet.of(ComponentTypeEnum.internal, ComponentTypeEnum.library, ComponentTypeEnum.product);
                break;
            case thirdpartyonly:
                enumSet = EnumSet.of(ComponentTypeEnum.thirdparty);
                break;
            case fetchandthirdparty:
                enumSet = EnumSet.allOf(ComponentTypeEnum.class);
                break;
        }

        return enumSet;

    }
}
