// Stand-in for the IntelliJ Platform: ProjectFileIndex over the project folder (VCS folders ignored; build output folders excluded; no libraries) (for the stand-in host), written from the plug-in's call sites.
package com.intellij.openapi.roots.impl;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentIterator;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileFilter;

import java.util.Set;

public class ProjectFileIndexImpl implements ProjectFileIndex {
    private static final Set<String> IGNORED = Set.of(".git", ".svn", ".hg", "CVS", "__pycache__", ".DS_Store", "Thumbs.db");
    /**
     * Exclusion comes only from these fixed top-level names; the platform uses the excluded roots
     * configured for each module.
     */
    private static final Set<String> EXCLUDED_TOP_LEVEL = Set.of("out", "build", "target", ".gradle", "node_modules");

    private final Project project;

    public ProjectFileIndexImpl(Project project) {
        this.project = project;
    }

    private VirtualFile[] roots() {
        return ProjectRootManager.getInstance(project).getContentRootsFromAllModules();
    }

    @Override
    public VirtualFile getContentRootForFile(VirtualFile file) {
        if (file == null) return null;
        String path = file.getPath();
        VirtualFile best = null;
        for (VirtualFile root : roots()) {
            String rootPath = root.getPath();
            if ((path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/"))
                && (best == null || rootPath.length() > best.getPath().length())) {
                best = root;
            }
        }
        return best;
    }

    private String relativePath(VirtualFile file, VirtualFile root) {
        String path = file.getPath();
        String rootPath = root.getPath();
        if (path.length() <= rootPath.length()) return "";
        return path.substring(rootPath.length() + (rootPath.endsWith("/") ? 0 : 1));
    }

    @Override
    public boolean isUnderIgnored(VirtualFile file) {
        VirtualFile root = getContentRootForFile(file);
        String rel = root == null ? file.getPath() : relativePath(file, root);
        for (String part : rel.split("/")) {
            if (IGNORED.contains(part)) return true;
        }
        return false;
    }

    @Override
    public boolean isExcluded(VirtualFile file) {
        if (isUnderIgnored(file)) return true;
        VirtualFile root = getContentRootForFile(file);
        if (root == null) return false;
        String rel = relativePath(file, root);
        if (rel.isEmpty()) return false;
        String first = rel.contains("/") ? rel.substring(0, rel.indexOf('/')) : rel;
        return EXCLUDED_TOP_LEVEL.contains(first);
    }

    @Override
    public boolean isInContent(VirtualFile file) {
        return file != null && getContentRootForFile(file) != null && !isExcluded(file);
    }

    @Override
    public boolean isInSourceContent(VirtualFile file) {
        // Every content file counts as source here; the platform answers true only under a
        // configured source root.
        return isInContent(file);
    }

    @Override
    public boolean isInTestSourceContent(VirtualFile file) {
        if (!isInContent(file)) return false;
        String path = file.getPath();
        // Test sources are guessed from folder names; the platform uses the test source roots
        // marked in the module.
        return path.contains("/test/") || path.contains("/tests/") || path.contains("/__tests__/");
    }

    @Override
    public boolean isInLibrary(VirtualFile file) {
        return false;
    }

    @Override
    public boolean isInLibraryClasses(VirtualFile file) {
        return false;
    }

    @Override
    public boolean isInLibrarySource(VirtualFile file) {
        return false;
    }

    @Override
    public Module getModuleForFile(VirtualFile file) {
        if (!isInContent(file)) return null;
        Module[] modules = ModuleManager.getInstance(project).getModules();
        // Any content file maps to the first module here; the platform gives the module whose
        // content root holds it.
        return modules.length == 0 ? null : modules[0];
    }

    @Override
    public boolean iterateContent(ContentIterator processor, VirtualFileFilter filter) {
        for (VirtualFile root : roots()) {
            if (!walk(root, processor, filter, true)) return false;
        }
        return true;
    }

    @Override
    public boolean iterateContent(ContentIterator processor) {
        return iterateContent(processor, null);
    }

    @Override
    public boolean iterateContentUnderDirectory(VirtualFile dir, ContentIterator processor) {
        return walk(dir, processor, null, true);
    }

    private boolean walk(VirtualFile file, ContentIterator processor, VirtualFileFilter filter, boolean isRoot) {
        if (!isRoot && (IGNORED.contains(file.getName()) || isExcluded(file))) return true;
        if (filter == null || filter.accept(file)) {
            if (!processor.processFile(file)) return false;
        }
        if (file.isDirectory()) {
            VirtualFile[] children = file.getChildren();
            if (children != null) {
                for (VirtualFile child : children) {
                    if (!walk(child, processor, filter, false)) return false;
                }
            }
        }
        return true;
    }
}
