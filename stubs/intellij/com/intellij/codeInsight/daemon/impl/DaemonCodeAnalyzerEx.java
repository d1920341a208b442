// Stand-in for the IntelliJ Platform: gives the highlights found in a document (those kept in its markup model), written from the plug-in's call sites.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentMarkupModel;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Predicate;

public abstract class DaemonCodeAnalyzerEx {
    /** Passes each highlight of at least {@code minSeverity} overlapping [startOffset, endOffset) to the processor until it returns false. */
    public static boolean processHighlights(Document document, Project project, HighlightSeverity minSeverity,
                                            int startOffset, int endOffset, Predicate<? super HighlightInfo> processor) {
        MarkupModel model = DocumentMarkupModel.forDocument(document, project, true);
        for (RangeHighlighter highlighter : model.getAllHighlighters()) {
            Object tooltip = highlighter.getErrorStripeTooltip();
            if (!(tooltip instanceof HighlightInfo)) continue;
            HighlightInfo info = (HighlightInfo) tooltip;
            if (minSeverity != null && info.getSeverity().compareTo(minSeverity) < 0) continue;
            if (info.getEndOffset() < startOffset || info.getStartOffset() > endOffset) continue;
            if (!processor.test(info)) return false;
        }
        return true;
    }
}
