// Stand-in for the IntelliJ Platform: ContentIterator, written from the plug-in's call sites.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

@FunctionalInterface
public interface ContentIterator {
    /** Returns false to stop the iteration. */
    boolean processFile(VirtualFile fileOrDir);
}
