/*
 * Builds the language-server protocol values that LSPManager sends: document identifiers, built
 * from a file or from a file system plus a path, full text document items, versions and positions.
 * Versions come from the document modification stamp. Positions are zero-based line and column
 * pairs derived from document offsets.
 */
package com.github.cyvotia.lsp;

import com.github.cyvotia.editor.CopilotEditorUtil;
import com.github.cyvotia.lang.LanguageInfo;
import com.github.cyvotia.lang.agent.lsp.Position;
import com.github.cyvotia.lang.agent.lsp.VirtualFileUri;
import com.github.cyvotia.lang.agent.lsp.textDocument.TextDocumentIdentifier;
import com.github.cyvotia.lang.agent.lsp.textDocument.TextDocumentItem;
import com.github.cyvotia.lang.agent.lsp.textDocument.VersionedTextDocumentIdentifier;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.text.LineColumn;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.util.concurrency.annotations.RequiresReadLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LSPUtil {
    private LSPUtil() { }

    @NotNull
    static TextDocumentIdentifier identifier(@NotNull VirtualFile file) {
        return new TextDocumentIdentifier(VirtualFileUri.from(file));
    }

    @NotNull
    static TextDocumentIdentifier identifier(@NotNull VirtualFileSystem fileSystem, @NotNull String path) {
        return new TextDocumentIdentifier(VirtualFileUri.from(fileSystem, path));
    }

    @RequiresReadLock
    @Nullable
    static TextDocumentItem createTextDocument(@NotNull VirtualFile file, @NotNull LanguageInfo language) {
        Document document = FileDocumentManager.getInstance().getDocument(file);
        if (document == null) {
            return null;
        }
        return new TextDocumentItem(
            VirtualFileUri.from(file),
            language.getId(),
            version(document),
            document.getText()
        );
    }

    public static int version(@NotNull Document document) {
        return (int)CopilotEditorUtil.getDocumentModificationStamp(document);
    }

    @Nullable
    static VersionedTextDocumentIdentifier versionedIdentifier(@NotNull Document doc) {
        // Returns null when the document is not tied to a file, so callers send no change
        // notification.
        VirtualFile file = FileDocumentManager.getInstance().getFile(doc);
        if (file == null) {
            return null;
        }
        return new VersionedTextDocumentIdentifier(VirtualFileUri.from(file), version(doc));
    }

    @NotNull
    static Position position(@NotNull Document document, int offset) {
        int line = document.getLineNumber(offset);
        int lineStart = document.getLineStartOffset(line);
        // The column counts characters from the line start. Example: offset 15 on a line that
        // starts at offset 10 gives column 5.
        int column = offset - lineStart;
        assert column >= 0;
        return new Position(line, column);
    }

    @NotNull
    static Position shiftByText(@NotNull Position position, @NotNull CharSequence text) {
        // An empty old fragment, as in a pure insertion, makes the replaced range end where it
        // starts.
        if (text.length() == 0) {
            return position;
        }
        // Asking for the line and column at the text's length gives the number of line breaks in
        // the text and the column after its last break.
        LineColumn offset = StringUtil.offsetToLineColumn(text, text.length());
        int line = offset.line;
        int column = line == 0
            ? (position.getCharacter() + offset.column)
            : offset.column;
        return Position.of(
            position.getLine() + line,
            column
        );
    }
}
