// Stand-in for the IntelliJ Platform: the PSI of a file without a parser: its text split into plain tokens, written from the plug-in's call sites.
package com.intellij.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.*;
import com.intellij.psi.tree.IElementType;
import org.intellij.plugins.markdown.lang.MarkdownElementTypes;
import org.intellij.plugins.markdown.lang.MarkdownLanguage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PsiPlainFileImpl extends PsiElementBase implements PsiFile {
    private static final Pattern FRONT_MATTER = Pattern.compile("\\A---\\r?\\n(?:[\\s\\S]*?\\r?\\n)?---(?=\\r?\\n|\\z)");
    private final PsiManager manager;
    private final FileViewProvider viewProvider;
    private final String fixedText;
    private List<PsiElement> children;
    private long childrenStamp = -1;
    private String childrenText;

    PsiPlainFileImpl(PsiManager manager, FileViewProvider viewProvider) {
        this(manager, viewProvider, null);
    }

    /** A file whose text is given, e.g. a copy with the completion placeholder inserted. */
    public PsiPlainFileImpl(PsiManager manager, FileViewProvider viewProvider, String fixedText) {
        this.manager = manager;
        this.viewProvider = viewProvider;
        this.fixedText = fixedText;
    }

    @Override
    public PsiManager getManager() {
        return manager;
    }

    @Override
    public FileViewProvider getViewProvider() {
        return viewProvider;
    }

    @Override
    public VirtualFile getVirtualFile() {
        return viewProvider.getVirtualFile();
    }

    @Override
    public String getName() {
        return getVirtualFile().getName();
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public FileType getFileType() {
        return getVirtualFile().getFileType();
    }

    @Override
    public Language getLanguage() {
        VirtualFile file = getVirtualFile();
        try {
            // in-memory files may carry their own language
            Method getLanguage = file.getClass().getMethod("getLanguage");
            Object language = getLanguage.invoke(file);
            if (language instanceof Language) return (Language) language;
        } catch (ReflectiveOperationException ignored) {
        }
        FileType type = getFileType();
        return type instanceof LanguageFileType ? ((LanguageFileType) type).getLanguage() : PlainTextLanguage.INSTANCE;
    }

    @Override
    public PsiFile getOriginalFile() {
        return this;
    }

    @Override
    public long getModificationStamp() {
        Document document = viewProvider.getDocument();
        return document != null ? document.getModificationStamp() : getVirtualFile().getModificationStamp();
    }

    @Override
    public String getText() {
        if (fixedText != null) return fixedText;
        Document document = viewProvider.getDocument();
        if (document != null) return document.getText();
        try {
            return new String(getVirtualFile().contentsToByteArray(), getVirtualFile().getCharset());
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    public TextRange getTextRange() {
        return new TextRange(0, getText().length());
    }

    @Override
    public PsiElement getParent() {
        return null;
    }

    @Override
    public PsiFile getContainingFile() {
        return this;
    }

    @Override
    public boolean isValid() {
        return getVirtualFile().isValid();
    }

    @Override
    public void accept(PsiElementVisitor visitor) {
        visitor.visitFile(this);
    }

    @Override
    public Icon getIcon(int flags) {
        return getFileType().getIcon();
    }

    @Override
    public synchronized PsiElement [] getChildren() {
        String text = getText();
        // Children are a flat list of tokens, split again whenever the text changes, not a parse
        // tree from the file's language parser, so Java, Markdown and every other file look alike
        // apart from Markdown front matter.
        if (children == null || !text.equals(childrenText)) {
            children = tokenize(text);
            childrenText = text;
        }
        return children.toArray(PsiElement.EMPTY_ARRAY);
    }

    /** Splits text into whitespace, words, double-quoted string literals and single punctuation characters. */
    private List<PsiElement> tokenize(String text) {
        List<PsiElement> result = new ArrayList<>();
        int i = 0;
        // a Markdown file's front matter (from its first line "---" to the next) is one header element
        Matcher frontMatter = FRONT_MATTER.matcher(text);
        if (getLanguage() == MarkdownLanguage.INSTANCE && frontMatter.find()) {
            i = frontMatter.end();
            result.add(new PsiPlainElement(this, this, PsiPlainElement.Kind.LITERAL, new TextRange(0, i), text.substring(0, i)) {
                @Override
                public ASTNode getNode() {
                    return new ASTNode() {
                        @Override public IElementType getElementType() { return MarkdownElementTypes.FRONT_MATTER_HEADER; }
                        @Override public String getText() { return text.substring(0, frontMatter.end()); }
                        @Override public TextRange getTextRange() { return new TextRange(0, frontMatter.end()); }
                        @Override public PsiElement getPsi() { return null; }
                    };
                }
            });
        }
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            int start = i;
            PsiPlainElement.Kind kind;
            if (Character.isWhitespace(c)) {
                while (i < n && Character.isWhitespace(text.charAt(i))) i++;
                kind = PsiPlainElement.Kind.WHITESPACE;
            } else if (c == '"') {
                i++;
                while (i < n && text.charAt(i) != '"' && text.charAt(i) != '\n') {
                    if (text.charAt(i) == '\\') i++;
                    i++;
                }
                if (i < n && text.charAt(i) == '"') i++;
                i = Math.min(i, n);
                kind = PsiPlainElement.Kind.LITERAL;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '$' || text.charAt(i) == '-')) i++;
                kind = PsiPlainElement.Kind.WORD;
            } else {
                i++;
                kind = PsiPlainElement.Kind.PUNCTUATION;
            }
            TextRange range = new TextRange(start, i);
            String part = text.substring(start, i);
            PsiPlainElement element = new PsiPlainElement(this, this, kind, range, part);
            if (kind == PsiPlainElement.Kind.LITERAL) {
                // a string literal holds one string token with the same text, as a parsed literal does
                element.addChild(new PsiPlainElement(this, element, PsiPlainElement.Kind.STRING, range, part));
            }
            result.add(element);
        }
        return result;
    }

    @Override
    public String toString() {
        return "PsiFile:" + getName();
    }
}
