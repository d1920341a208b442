// Stand-in for the IntelliJ Platform: a filter of virtual files, written from the plug-in's call sites.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface VirtualFileFilter {
    VirtualFileFilter ALL = file -> true;
    VirtualFileFilter NONE = file -> false;

    boolean accept(VirtualFile file);
}
