package com.eldatra.bootstrap.components;

import java.util.EnumSet;

/**
 * The EnumSet of all values of this enum is named ALL.
 * 
 */
public enum ProcessRequiredForEnum {
    
    COMPILE, RUNTIME;
    
    /**
     * Set once when the enum class initializes, holding COMPILE and RUNTIME.
     */
    public static EnumSet<ProcessRequiredForEnum> ALL;
    
    static {
        ALL = EnumSet.allOf(ProcessRequiredForEnum.class);
    }

}
