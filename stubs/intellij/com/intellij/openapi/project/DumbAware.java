// Stand-in for the IntelliJ Platform: DumbAware (marker), written from the plug-in's call sites.
package com.intellij.openapi.project;

public interface DumbAware {
}
