/*
 * Names seven kinds of jar or compiled-folder location for classes.
 */
package com.eldatra.bootstrap.components;

public enum ClassLocationTypeEnum {
    suppliedjar,
    compiledfolder,
    testcompiledfolder,
    generatedjar,
    testgeneratedjar,
    aspectsjar,
    weavedjar;
}
