// Stand-in for the IntelliJ Platform: JavaSdkType, written from the plug-in's call sites.
package com.intellij.openapi.projectRoots;

public interface JavaSdkType {
    String getBinPath(Sdk sdk);
}
