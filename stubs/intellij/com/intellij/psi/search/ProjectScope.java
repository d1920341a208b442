// Stand-in for the IntelliJ Platform: the standard search scopes of a project, written from the plug-in's call sites.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class ProjectScope {
    private ProjectScope() {
    }

    public static GlobalSearchScope getProjectScope(Project project) {
        String base = project.getBasePath();
        return GlobalSearchScope.of(project, "Project Files", file -> base != null && (file.getPath().equals(base) || file.getPath().startsWith(base + "/")));
    }

    /** Library files: no libraries are indexed here, so the scope is empty. */
    public static GlobalSearchScope getLibrariesScope(Project project) {
        return GlobalSearchScope.of(project, "Libraries", file -> false);
    }

    public static GlobalSearchScope getAllScope(Project project) {
        return GlobalSearchScope.of(project, "All Places", file -> true);
    }

}
