// Stand-in for the IntelliJ Platform: the YAML injected into a Markdown file's front matter (the text between its
// --- lines), parsed into a document holding a mapping of the top-level key-value pairs (a key and, when given, its
// value with the indented lines under it), written from the plug-in's call sites.
package org.jetbrains.yaml.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiElementBase;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.yaml.YAMLElementTypes;
import org.jetbrains.yaml.YAMLLanguage;
import org.jetbrains.yaml.psi.YAMLKeyValue;
import org.jetbrains.yaml.psi.YAMLMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class YAMLFrontMatter {
    /**
     * Only plain keys at the start of a line are recognised. Unlike the YAML plug-in's parser,
     * quoted keys, flow mappings and nested mappings or sequences give no elements of their own,
     * and the indented lines under a key stay inside the pair above.
     */
    private static final Pattern KEY = Pattern.compile("^([A-Za-z_][\\w-]*)\\s*:");
    private static final IElementType SCALAR_KEY = new IElementType("scalar key", YAMLLanguage.INSTANCE);
    private static final IElementType SCALAR_VALUE = new IElementType("scalar value", YAMLLanguage.INSTANCE);
    private static final IElementType COLON = new IElementType(":", YAMLLanguage.INSTANCE);

    private YAMLFrontMatter() {
    }

    /** The YAML file of a front matter's [content], injected into [host]. */
    public static PsiFile parse(PsiFile host, String content) {
        YamlFile file = new YamlFile(host, content);
        Element document = new Element(file, file, YAMLElementTypes.DOCUMENT, new TextRange(0, content.length()));
        file.children.add(document);
        List<int[]> pairs = new ArrayList<>(); // start, end, key end
        int lineStart = 0;
        while (lineStart < content.length()) {
            int lineEnd = content.indexOf('\n', lineStart);
            if (lineEnd < 0) lineEnd = content.length();
            Matcher m = KEY.matcher(content.substring(lineStart, lineEnd));
            if (m.find()) {
                pairs.add(new int[]{lineStart, lineEnd, lineStart + m.end(1)});
            } else if (!pairs.isEmpty() && (content.substring(lineStart, lineEnd).isBlank() || Character.isWhitespace(content.charAt(lineStart)) || content.charAt(lineStart) == '-')) {
                pairs.get(pairs.size() - 1)[1] = lineEnd; // a nested line belongs to the pair above
            }
            lineStart = lineEnd + 1;
        }
        if (pairs.isEmpty()) return file;
        Element mapping = new Mapping(file, document, new TextRange(pairs.get(0)[0], pairs.get(pairs.size() - 1)[1]));
        document.children.add(mapping);
        for (int[] p : pairs) {
            KeyValue pair = new KeyValue(file, mapping, new TextRange(p[0], p[1]), content.substring(p[0], p[2]));
            mapping.children.add(pair);
            pair.children.add(new Element(pair.file, pair, SCALAR_KEY, new TextRange(p[0], p[2])));
            int valueStart = content.indexOf(':', p[2]) + 1;
            while (valueStart < p[1] && content.charAt(valueStart) == ' ') valueStart++;
            pair.children.add(new Element(pair.file, pair, COLON, new TextRange(p[2], valueStart))); // the colon and the blanks after it
            int valueEnd = p[1];
            while (valueEnd > valueStart && Character.isWhitespace(content.charAt(valueEnd - 1))) valueEnd--;
            // The value, nested lines included, becomes one scalar element with a type private to
            // this stub. The YAML plug-in would build sequence or mapping elements for a nested
            // block, so code that walks into values sees only text here.
            if (valueStart < valueEnd) pair.children.add(new Element(pair.file, pair, SCALAR_VALUE, new TextRange(valueStart, valueEnd)));
        }
        return file;
    }

    /** The injected file: its language is YAML, its text the front matter's content, its host the Markdown file. */
    public static final class YamlFile extends PsiElementBase implements PsiFile {
        public final PsiFile host;
        private final String text;
        final List<PsiElement> children = new ArrayList<>();

        YamlFile(PsiFile host, String text) {
            this.host = host;
            this.text = text;
        }

        @Override public PsiManager getManager() { return host.getManager(); }
        @Override public FileViewProvider getViewProvider() { return host.getViewProvider(); }
        @Override public FileType getFileType() { return host.getFileType(); }
        @Override public PsiFile getOriginalFile() { return this; }
        @Override public long getModificationStamp() { return host.getModificationStamp(); }
        @Override public String getName() { return host.getName(); }
        @Override public VirtualFile getVirtualFile() { return host.getVirtualFile(); }
        @Override public boolean isDirectory() { return false; }
        @Override public Language getLanguage() { return YAMLLanguage.INSTANCE; }
        @Override public PsiElement[] getChildren() { return children.toArray(PsiElement.EMPTY_ARRAY); }
        @Override public PsiElement getParent() { return null; }
        @Override public PsiFile getContainingFile() { return this; }
        @Override public TextRange getTextRange() { return new TextRange(0, text.length()); }
        @Override public String getText() { return text; }
    }

    static class Element extends PsiElementBase {
        final YamlFile file;
        private final PsiElement parent;
        private final IElementType type;
        private final TextRange range;
        final List<PsiElement> children = new ArrayList<>();

        Element(YamlFile file, PsiElement parent, IElementType type, TextRange range) {
            this.file = file;
            this.parent = parent;
            this.type = type;
            this.range = range;
        }

        @Override public PsiElement[] getChildren() { return children.toArray(PsiElement.EMPTY_ARRAY); }
        @Override public PsiElement getParent() { return parent; }
        @Override public PsiFile getContainingFile() { return file; }
        @Override public TextRange getTextRange() { return range; }
        @Override public String getText() { return range.substring(file.getText()); }

        @Override
        public ASTNode getNode() {
            return new ASTNode() {
                @Override public IElementType getElementType() { return type; }
                @Override public String getText() { return Element.this.getText(); }
                @Override public TextRange getTextRange() { return range; }
                @Override public PsiElement getPsi() { return Element.this; }
            };
        }

        @Override
        public String toString() {
            return "YAML " + type + " " + range;
        }
    }

    static final class Mapping extends Element implements YAMLMapping {
        Mapping(YamlFile file, PsiElement parent, TextRange range) {
            super(file, parent, YAMLElementTypes.MAPPING, range);
        }
    }

    static final class KeyValue extends Element implements YAMLKeyValue {
        private final String key;

        KeyValue(YamlFile file, PsiElement parent, TextRange range, String key) {
            super(file, parent, YAMLElementTypes.KEY_VALUE_PAIR, range);
            this.key = key;
        }

        @Override
        public String getKeyText() {
            return key;
        }
    }
}
