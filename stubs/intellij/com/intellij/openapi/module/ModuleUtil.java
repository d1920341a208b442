// Stand-in for the IntelliJ Platform: ModuleUtil, written from the plug-in's call sites.
package com.intellij.openapi.module;

public class ModuleUtil extends ModuleUtilCore {
}
