// Stand-in for the IntelliJ Platform: injected-language fragments (none here: no language is injected into another), written from the plug-in's call sites.
package com.intellij.lang.injection;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import kotlin.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class InjectedLanguageManager {
    private static final Map<Project, InjectedLanguageManager> INSTANCES = new WeakHashMap<>();

    public static synchronized InjectedLanguageManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, p -> new InjectedLanguageManager());
    }

    /** The file the element belongs to, outside any injection (there are none, so its own file). */
    public PsiFile getTopLevelFile(PsiElement element) {
        return element.getContainingFile();
    }

    /** The files injected into the element, each with its range in the host; null when there are none. */
    public List<Pair<PsiElement, TextRange>> getInjectedPsiFiles(PsiElement host) {
        return null;
    }

}
