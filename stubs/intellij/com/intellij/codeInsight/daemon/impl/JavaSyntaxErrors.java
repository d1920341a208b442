// Stand-in for the IntelliJ Platform: the highlighting pass that marks a Java file's syntax errors in its document's markup model (the errors the JDK's compiler reports parsing the text), written from the plug-in's call sites.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;
import java.awt.Color;
import java.awt.Font;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Other languages stay without analysis. */
public final class JavaSyntaxErrors {
    private static final Key<Long> STAMP = Key.create("JavaSyntaxErrors.stamp");
    private static final Key<List<RangeHighlighter>> HIGHLIGHTERS = Key.create("JavaSyntaxErrors.highlighters");
    private static final int ERROR_LAYER = 5000;
    private static final TextAttributes ERROR_ATTRIBUTES = new TextAttributes(null, null, Color.RED, EffectType.WAVE_UNDERSCORE, Font.PLAIN);

    private JavaSyntaxErrors() {
    }

    /** Brings the document's error highlighters up to date with its text, when it is a Java file's. */
    public static void update(Document document, MarkupModel model) {
        VirtualFile file = FileDocumentManager.getInstance().getFile(document);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (file == null || !"java".equalsIgnoreCase(file.getExtension()) || compiler == null) return;
        synchronized (document) {
            long stamp = document.getModificationStamp();
            if (Long.valueOf(stamp).equals(document.getUserData(STAMP))) return;
            String text = document.getText();
            JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + file.getName()), JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return text;
                }
            };
            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
            try {
                ((com.sun.source.util.JavacTask) compiler.getTask(null, null, diagnostics, List.of("-proc:none"), null, List.of(source))).parse();
            }
            catch (Exception | LinkageError e) {
                return;
            }
            List<RangeHighlighter> old = document.getUserData(HIGHLIGHTERS);
            if (old != null) old.forEach(model::removeHighlighter);
            List<RangeHighlighter> added = new ArrayList<>();
            for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
                // Only parse errors reach this point; the platform's Java highlighting also
                // reports resolve and type errors and warnings, none of which this pass produces.
                if (d.getKind() != Diagnostic.Kind.ERROR || d.getPosition() == Diagnostic.NOPOS) continue;
                int end = (int) Math.min(text.length(), Math.max(d.getEndPosition(), d.getPosition()));
                int start = (int) Math.min(end, Math.max(0, d.getStartPosition()));
                // an error at a point (such as a missing ';') marks the character before it
                if (start == end && start > 0) start--;
                RangeHighlighter highlighter = model.addRangeHighlighter(start, end, ERROR_LAYER, ERROR_ATTRIBUTES, HighlighterTargetArea.EXACT_RANGE);
                highlighter.setErrorStripeTooltip(new HighlightInfo(HighlightSeverity.ERROR, start, end, d.getMessage(Locale.ROOT)));
                added.add(highlighter);
            }
            document.putUserData(HIGHLIGHTERS, added);
            document.putUserData(STAMP, stamp);
        }
    }
}
