/*
 * Lists the kinds of generated launch files, splitting application and web server launches into
 * start, stop and service actions.
 */
package com.eldatra.bootstrap.components;

public enum LaunchFileTypeEnum {

	applicationlaunch, applicationserviceinstall, applicationserviceuninstall, applicationservicestart, applicationservicestop, 
	webserverstart, webserverstop, webserverserviceinstall, webserverserviceuninstall, webserverservicestart, webserverservicestop, 
	edit, browserurl, anttask, batfile, other;

}
