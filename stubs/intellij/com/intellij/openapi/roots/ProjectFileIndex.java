// Stand-in for the IntelliJ Platform: ProjectFileIndex, written from the plug-in's call sites.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileFilter;

public interface ProjectFileIndex {
    static ProjectFileIndex getInstance(Project project) {
        return project.getService(ProjectFileIndex.class);
    }

    /** Walks the content roots; directories are always descended into, the filter decides which files reach the iterator. */
    boolean iterateContent(ContentIterator processor, VirtualFileFilter filter);

    boolean iterateContent(ContentIterator processor);

    boolean iterateContentUnderDirectory(VirtualFile dir, ContentIterator processor);

    boolean isInContent(VirtualFile file);

    boolean isInSourceContent(VirtualFile file);

    boolean isInTestSourceContent(VirtualFile file);

    boolean isInLibrary(VirtualFile file);

    boolean isInLibraryClasses(VirtualFile file);

    boolean isInLibrarySource(VirtualFile file);

    boolean isExcluded(VirtualFile file);

    boolean isUnderIgnored(VirtualFile file);

    Module getModuleForFile(VirtualFile file);

    VirtualFile getContentRootForFile(VirtualFile file);
}
