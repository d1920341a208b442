// Stand-in for the IntelliJ Platform: Library, written from the plug-in's call sites.
package com.intellij.openapi.roots.libraries;

public interface Library {
    String getName();

    String getPresentableName();
}
