// Stand-in for the IntelliJ Platform: a set of files to search in, written from the plug-in's call sites.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Predicate;

/**
 * In this stub the project scope is a path-prefix test against the project's base directory, while
 * the IntelliJ Platform decides membership from the project's content roots.
 */
public abstract class GlobalSearchScope {
    private final Project project;

    protected GlobalSearchScope(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    public abstract boolean contains(VirtualFile file);

    public String getDisplayName() {
        return getClass().getSimpleName();
    }

    static GlobalSearchScope of(Project project, String name, Predicate<VirtualFile> test) {
        return new GlobalSearchScope(project) {
            @Override
            public boolean contains(VirtualFile file) {
                return test.test(file);
            }

            @Override
            public String getDisplayName() {
                return name;
            }
        };
    }

    /** Files under the project's base directory. */
    public static GlobalSearchScope projectScope(Project project) {
        return ProjectScope.getProjectScope(project);
    }

    public GlobalSearchScope union(GlobalSearchScope other) {
        GlobalSearchScope self = this;
        return of(project, getDisplayName() + " and " + other.getDisplayName(), f -> self.contains(f) || other.contains(f));
    }
}
