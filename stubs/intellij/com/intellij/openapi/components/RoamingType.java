// Stand-in for the IntelliJ Platform: RoamingType, written from the plug-in's call sites.
package com.intellij.openapi.components;

public enum RoamingType { DISABLED, LOCAL, DEFAULT, PER_OS }
