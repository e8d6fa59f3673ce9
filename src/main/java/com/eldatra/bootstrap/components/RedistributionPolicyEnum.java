/*
 * Marks whether an output may be redistributed: allowed or notAllowed.
 */
package com.eldatra.bootstrap.components;

public enum RedistributionPolicyEnum {

    allowed, notAllowed;

}
