// Stand-in for the IntelliJ Platform: SdkTypeId, written from the plug-in's call sites.
package com.intellij.openapi.projectRoots;

public interface SdkTypeId {
    String getName();
}
