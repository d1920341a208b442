// Stand-in for the IntelliJ Platform: the factory of diff requests between files, written from the plug-in's call sites.
package com.intellij.diff;

import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class DiffRequestFactory {
    private static final DiffRequestFactory INSTANCE = new DiffRequestFactory();

    public static DiffRequestFactory getInstance() { return INSTANCE; }

    public SimpleDiffRequest createFromFiles(Project project, VirtualFile file1, VirtualFile file2) {
        String title = name(file1) + " vs " + name(file2);
        return new SimpleDiffRequest(title, contentOf(file1), contentOf(file2), name(file1), name(file2));
    }

    private static String name(VirtualFile file) {
        return file == null ? "" : file.getName();
    }

    /** A light file's own text; a real file's live document, or its bytes when it has none. */
    static DocumentContent contentOf(VirtualFile file) {
        if (file == null) return new DocumentContent("", null, null);
        if (file instanceof LightVirtualFile) {
            return new DocumentContent(((LightVirtualFile) file).getContent(), file.getFileType(), file);
        }
        Document document = FileDocumentManager.getInstance().getDocument(file);
        if (document != null) return new DocumentContent(document, file.getFileType(), file);
        try {
            // The bytes are always decoded as UTF-8 here, while the platform's content factory
            // uses the file's own charset.
            return new DocumentContent(new String(file.contentsToByteArray(), StandardCharsets.UTF_8), file.getFileType(), file);
        } catch (IOException e) {
            return new DocumentContent("", file.getFileType(), file);
        }
    }
}
