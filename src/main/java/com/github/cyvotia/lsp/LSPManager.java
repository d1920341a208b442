package com.github.cyvotia.lsp;

import com.github.cyvotia.lang.LanguageInfo;
import com.github.cyvotia.lang.LanguageInfoManager;
import com.github.cyvotia.lang.agent.CopilotAgent;
import com.github.cyvotia.lang.agent.CopilotAgentProcessService;
import com.github.cyvotia.lang.agent.commands.ConfigurationChangeCommand;
import com.github.cyvotia.lang.agent.commands.EditorSettings;
import com.github.cyvotia.lang.agent.lsp.Position;
import com.github.cyvotia.lang.agent.lsp.Range;
import com.github.cyvotia.lang.agent.lsp.VirtualFileUri;
import com.github.cyvotia.lang.agent.lsp.textDocument.DidChangeCommand;
import com.github.cyvotia.lang.agent.lsp.textDocument.DidCloseCommand;
import com.github.cyvotia.lang.agent.lsp.textDocument.DidFocusCommand;
import com.github.cyvotia.lang.agent.lsp.textDocument.DidOpenCommand;
import com.github.cyvotia.lang.agent.lsp.textDocument.TextDocumentContentChangeEvent;
import com.github.cyvotia.lang.agent.lsp.textDocument.TextDocumentItem;
import com.github.cyvotia.lang.agent.lsp.textDocument.VersionedTextDocumentIdentifier;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.github.cyvotia.util.FileSizeUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LSPManager {

    private static final Logger LOG = Logger.getInstance(LSPManager.class);
    /**
     * Holds the agentProcessId under which DidOpen was sent for the file. Null means no open is
     * recorded.
     */
    private static final Key<Integer> KEY_FILE_OPENED = Key.create("copilot.lspOpen");

    // starts from 0, and incremented once we restart the agent. That ensures that
    // we do notify the agent only for files that were originally open on the
    // current Agent instance
    private final AtomicInteger agentProcessId = new AtomicInteger(0);

    @NotNull
    public static LSPManager getInstance() {
        return ApplicationManager.getApplication().getService(LSPManager.class);
    }

    public void notifyDidOpen(@NotNull Project project, @NotNull VirtualFile file) {
        if (FileSizeUtil.isTooLarge(file)) {
            return; // do not notify about large files.
        }

        LanguageInfo language = findLanguageInfo(project, file);
        if (language == null) {
            return;
        }
        doNotifyDidOpen(file, language);
    }

    public void notifyDidClose(@NotNull VirtualFile file) {
        notifyDidClose(file, null);
    }

    public void notifyDidClose(@NotNull VirtualFile file, @Nullable String pathOverride) {
        if (isDisabled()) {
            return;
        }

        Integer storedId = KEY_FILE_OPENED.get(file);
        // Unboxes storedId. Null is checked first, so the comparison never throws.
        if (storedId == null || storedId != agentProcessId.get()) {
            // either we didn't notify about opening that file,
            // or Agent notification was about another agent process.
            // in all cases, do not notify about closing
            return;
        }

        // Cleared before sending, so later edits are dropped and a later open sends DidOpen again.
        KEY_FILE_OPENED.set(file, null); // sign that we closed that file
        if (pathOverride != null) {
            // Moves and renames pass the old path, because the file already reports its new
            // location.
            notify(new DidCloseCommand(LSPUtil.identifier(file.getFileSystem(), pathOverride)));
        } else {
            notify(new DidCloseCommand(LSPUtil.identifier(file)));
        }
    }

    public void notifyDidFocus(@NotNull Project project, @NotNull VirtualFile file) {
        if (FileSizeUtil.isTooLarge(file)) {
            return; // do not notify about large files.
        }

        LanguageInfo language = findLanguageInfo(project, file);
        if (language == null) {
            return;
        }
        // Opens first, so the agent knows the document before it receives DidFocus. With no
        // language found, neither message is sent.
        doNotifyDidOpen(file, language);
        notify(new DidFocusCommand(VirtualFileUri.from(file)));
    }

    public void notifyDidChange(@NotNull DocumentEvent event) {
        if (isDisabled()) {
            return;
        }

        Document doc = event.getDocument();
        VirtualFile file = FileDocumentManager.getInstance().getFile(doc);
        if (file == null || !file.isValid()) {
            return; // do not notify about closed files
        }

        if (!checkFileStatus(file)) {
            return; // do not notify about modifications to files that were not opened on current Agent process.
        }

        // A whole-text replacement is sent as the full content. Anything else is sent as a ranged
        // edit.
        if (event.isWholeTextReplaced()) {
            doNotifyDidChangeComplete(doc);
        } else {
            doNotifyDidChangePartial(doc, event);
        }
    }

    /**
     * Should be called by changes in VFS that aren't covered by document changes.
     */
    public void notifyDidChange(@NotNull VirtualFile file) {
        if (isDisabled()) {
            return;
        }

        if (!file.isValid()) {
            return; // do not notify about closed files
        }

        if (!checkFileStatus(file)) {
            return; // do not notify about modifications to files that were not opened on current Agent process.
        }

        // Reads the current document, which includes the content just reloaded from disk.
        Document doc = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(file));
        if (doc == null) {
            return; // nothing to notify about
        }
        doNotifyDidChangeComplete(doc);
    }

    public void notifyConfigurationChanged(EditorSettings settings) {
        if (isDisabled()) {
            return;
        }
        notify(new ConfigurationChangeCommand(settings));
    }

    public void notify(@NotNull JsonRpcNotification notification) {
        if (isDisabled()) {
            return;
        }
        CopilotAgentProcessService.getInstance().executeNotification(notification);
    }

    /**
     * Must be called after {@link CopilotAgent} successfully restarts.
     * Notifies Agent about all opened documents.
     */
    @RequiresBackgroundThread
    void afterAgentRestart() {
        if (isDisabled()) {
            return;
        }

        // Incremented before reopening, so every stored id becomes stale and each open file gets
        // DidOpen again. Files not open in an editor are reopened by checkFileStatus on their next
        // change.
        agentProcessId.incrementAndGet(); // we notify about each file once *per agent process*

        // Only files open in editors of undisposed projects are reopened here.
        for (@NotNull Project project : ProjectManager.getInstance().getOpenProjects()) {
            if (project.isDisposed()) {
                continue;
            }
            for (VirtualFile file : FileEditorManager.getInstance(project).getOpenFiles()) {
                notifyDidOpen(project, file);
            }
        }
    }

    private void doNotifyDidOpen(@NotNull VirtualFile file, @NotNull LanguageInfo language) {
        // We notify only about files that we didn't notify agent from current agent
        // process
        // Otherwise we keep Agent up-to-date by different Document events.
        int currentId = agentProcessId.get();
        Integer storedId = KEY_FILE_OPENED.get(file);
        // Each file is opened at most once per agent process. After that, edits keep the agent up
        // to date.
        if (storedId != null && storedId == currentId) {
            return;
        }
        KEY_FILE_OPENED.set(file, currentId);

        TextDocumentItem textDocument = ReadAction.compute(() -> LSPUtil.createTextDocument(file, language));
        if (textDocument == null) {
            LOG.warn("failed to create text document for newly opened file: " + file);
            return;
        }
        notify(new DidOpenCommand(textDocument));
    }

    private void doNotifyDidChangeComplete(@NotNull Document doc) {
        VersionedTextDocumentIdentifier textDocument = LSPUtil.versionedIdentifier(doc);
        if (textDocument == null) {
            return;
        }
        notify(new DidChangeCommand(textDocument, new TextDocumentContentChangeEvent(doc.getText())));
    }

    private void doNotifyDidChangePartial(@NotNull Document doc, @NotNull DocumentEvent event) {
        VersionedTextDocumentIdentifier textDocument = LSPUtil.versionedIdentifier(doc);
        if (textDocument == null) {
            return;
        }

        // The document already holds the new text, so the old end offset cannot be read from it.
        // The end is derived from the old fragment instead, e.g. replacing "ab\nc" at (2,5) ends
        // at (3,1).
        Position startPosition = LSPUtil.position(doc, event.getOffset());
        Position endPosition = LSPUtil.shiftByText(startPosition, event.getOldFragment());
        String fragment = event.getNewFragment().toString();

        Range range = Range.of(startPosition, endPosition);
        notify(new DidChangeCommand(textDocument, new TextDocumentContentChangeEvent(fragment, range)));
    }

    @Nullable
    private LanguageInfo findLanguageInfo(@NotNull Project project, @NotNull VirtualFile file) {
        // An invalid file yields null, which callers treat as "do not open".
        if (isDisabled() || !file.isValid()) {
            return null;
        }
        return ReadAction.compute(() -> LanguageInfoManager.findLanguage(project, file));
    }

    /**
     * Checks that given file was opened via the current Agent process. If it was opened
     * on an earlier Agent process, reopen it and return false.
     * 
     * @param file file to check
     * @return true if the file was open using current Agent process, so we can
     *         notify Agent about document changes.
     */
    private boolean checkFileStatus(@NotNull VirtualFile file) {
        Integer storedId = KEY_FILE_OPENED.get(file);
        if (storedId == null) {
            return false;
        }
        // A stale id means the file was opened on an earlier agent process. It is reopened with
        // its full current text, so the edit itself must not be sent and false is returned.
        if (storedId != agentProcessId.get()) {
            Project guessedProject = guessProject(file);
            if (guessedProject != null) {
                LanguageInfo languageInfo = ReadAction.compute(() -> LanguageInfoManager.findLanguage(guessedProject, file));
                if (languageInfo != null) {
                    doNotifyDidOpen(file, languageInfo);
                }
            }
            return false;
        }
        return true;
    }

    @Nullable
    private static Project guessProject(@NotNull VirtualFile file) {
        // An in-memory file may lie outside every content root, so its project is looked up
        // through cached PSI first. A disposed project is skipped in favour of the content-file
        // guess.
        if (file instanceof LightVirtualFile) {
            // an in-memory file may have cached PSI in some open project
            FileViewProvider cachedPsi = FileDocumentManager.getInstance()
                .findCachedPsiInAnyProject(file);
            if (cachedPsi != null) {
                Project project = cachedPsi.getManager().getProject();
                if (!project.isDisposed()) {
                    return project;
                }
            }
        }
        return ProjectUtil.guessProjectForContentFile(file);
    }

    public static boolean isDisabled() {
        return !CopilotAgent.isAgentSupported();
    }
}
