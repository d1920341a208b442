// Stand-in for the IntelliJ Platform: PSI files of a project, one per file, kept while the file lives, written from the plug-in's call sites.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class PsiManagerImpl extends PsiManager {
    private static final Map<Project, PsiManagerImpl> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    private final Project project;
    private final Map<VirtualFile, FileViewProviderImpl> providers = Collections.synchronizedMap(new WeakHashMap<>());

    public PsiManagerImpl(Project project) {
        this.project = project;
    }

    public static PsiManagerImpl forProject(Project project) {
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(project, PsiManagerImpl::new);
        }
    }

    public static FileViewProvider findCachedViewProviderInAnyProject(VirtualFile file) {
        for (PsiManagerImpl manager : new ArrayList<>(INSTANCES.values())) {
            FileViewProvider provider = manager.providers.get(file);
            if (provider != null) return provider;
        }
        return null;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public FileViewProvider findViewProvider(VirtualFile file) {
        if (file.isDirectory() || !file.isValid()) return null;
        synchronized (providers) {
            return providers.computeIfAbsent(file, f -> new FileViewProviderImpl(this, f));
        }
    }

    @Override
    public PsiFile findFile(VirtualFile file) {
        FileViewProvider provider = findViewProvider(file);
        return provider == null ? null : ((FileViewProviderImpl) provider).getPsi0();
    }

    @Override
    public boolean isInProject(PsiElement element) {
        PsiFile file = element.getContainingFile();
        String base = project.getBasePath();
        // Any file whose path starts with the project base path counts, where the platform
        // consults the project's content roots.
        return file != null && base != null && file.getVirtualFile() != null && file.getVirtualFile().getPath().startsWith(base);
    }
}
