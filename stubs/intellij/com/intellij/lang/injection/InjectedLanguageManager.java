// Stand-in for the IntelliJ Platform: injected-language fragments (the one injection here: YAML into a Markdown front matter), written from the plug-in's call sites.
package com.intellij.lang.injection;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import kotlin.Pair;
import org.intellij.plugins.markdown.lang.MarkdownElementTypes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.yaml.psi.impl.YAMLFrontMatter;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class InjectedLanguageManager {
    private static final Map<Project, InjectedLanguageManager> INSTANCES = new WeakHashMap<>();

    public static synchronized InjectedLanguageManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, p -> new InjectedLanguageManager());
    }

    /** The file the element belongs to, outside any injection. */
    public PsiFile getTopLevelFile(PsiElement element) {
        PsiFile file = element.getContainingFile();
        return file instanceof YAMLFrontMatter.YamlFile yaml ? yaml.host : file;
    }

    /** The files injected into the element, each with its range in the host; null when there are none. */
    public List<Pair<PsiElement, TextRange>> getInjectedPsiFiles(PsiElement host) {
        if (host.getNode() == null || host.getNode().getElementType() != MarkdownElementTypes.FRONT_MATTER_HEADER) return null;
        String text = host.getText();
        int start = text.indexOf('\n') + 1;
        int end = Math.max(start, text.lastIndexOf('\n', text.length() - 1));
        TextRange range = new TextRange(start, end).shiftRight(host.getTextRange().getStartOffset());
        return List.of(new Pair<>(YAMLFrontMatter.parse(host.getContainingFile(), text.substring(start, end)), range));
    }

}
