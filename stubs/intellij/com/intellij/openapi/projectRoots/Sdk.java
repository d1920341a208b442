// Stand-in for the IntelliJ Platform: Sdk, written from the plug-in's call sites.
package com.intellij.openapi.projectRoots;

public interface Sdk {
    SdkTypeId getSdkType();

    String getName();

    String getVersionString();

    String getHomePath();
}
