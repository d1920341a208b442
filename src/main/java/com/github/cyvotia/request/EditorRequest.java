package com.github.cyvotia.request;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.CancellablePromise;

/**
 * One completion request for a document at a caret offset, as it was when the request was made:
 * the offset and the document version (the modification stamp the language server knows the text
 * by). Cancelling it cancels the pending server call and disposes its disposable, which things
 * shown for the request (Got-it tooltips) hang on.
 */
public final class EditorRequest {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int requestId = NEXT_ID.getAndIncrement();
    private final @NotNull Project project;
    private final @NotNull Document document;
    private final @NotNull VirtualFile file;
    private final @NotNull String languageId;
    private final @NotNull CompletionType completionType;
    private final int offset;
    private final int documentVersion;
    private final boolean useTabIndents;
    private final int tabWidth;
    private final @NotNull Disposable disposable = Disposer.newDisposable("copilot.editorRequest");
    private volatile boolean cancelled;
    private volatile @Nullable CancellablePromise<?> pendingPromise;

    public EditorRequest(@NotNull Project project,
                         @NotNull Document document,
                         @NotNull VirtualFile file,
                         @NotNull String languageId,
                         @NotNull CompletionType completionType,
                         int offset,
                         int documentVersion,
                         boolean useTabIndents,
                         int tabWidth) {
        this.project = project;
        this.document = document;
        this.file = file;
        this.languageId = languageId;
        this.completionType = completionType;
        this.offset = offset;
        this.documentVersion = documentVersion;
        this.useTabIndents = useTabIndents;
        this.tabWidth = tabWidth;
    }

    public int getRequestId() {
        return requestId;
    }

    public @NotNull Project getProject() {
        return project;
    }

    public @NotNull Document getDocument() {
        return document;
    }

    public @NotNull VirtualFile getFile() {
        return file;
    }

    public @NotNull String getLanguageId() {
        return languageId;
    }

    public @NotNull CompletionType getCompletionType() {
        return completionType;
    }

    /** The caret offset the request was made for. */
    public int getOffset() {
        return offset;
    }

    public int getDocumentVersion() {
        return documentVersion;
    }

    public boolean isUseTabIndents() {
        return useTabIndents;
    }

    public int getTabWidth() {
        return tabWidth;
    }

    /** Lives until the request is cancelled. */
    public @NotNull Disposable getDisposable() {
        return disposable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** The server call in flight for this request; a later cancel() cancels it too. */
    public void setPendingPromise(@Nullable CancellablePromise<?> promise) {
        this.pendingPromise = promise;
        if (cancelled && promise != null && !promise.isDone()) {
            promise.cancel();
        }
    }

    /**
     * Marks the request cancelled; returns true if a server call was still pending (its cancel
     * sends $/cancelRequest).
     */
    public boolean cancel() {
        if (cancelled) {
            return false;
        }
        cancelled = true;
        boolean wasPending = false;
        CancellablePromise<?> promise = pendingPromise;
        if (promise != null && !promise.isDone()) {
            promise.cancel();
            wasPending = true;
        }
        Disposer.dispose(disposable);
        return wasPending;
    }

    @Override
    public String toString() {
        return "EditorRequest#" + requestId + "(" + file.getName() + "@" + offset + ", v" + documentVersion + ")";
    }
}
