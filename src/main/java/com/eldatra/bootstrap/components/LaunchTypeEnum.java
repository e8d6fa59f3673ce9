/*
 * Lists launch kinds. LaunchFile parses its launchType attribute into one of these by exact name.
 */
package com.eldatra.bootstrap.components;

public enum LaunchTypeEnum {
    
    application, webserver, edit, browserurl, anttask, batfile, other;
    
}
