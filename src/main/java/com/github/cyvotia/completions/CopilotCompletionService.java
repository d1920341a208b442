package com.github.cyvotia.completions;

import com.github.cyvotia.lang.LanguageInfo;
import com.github.cyvotia.lang.LanguageInfoManager;
import com.github.cyvotia.completion.context.provider.ContextProvider;
import com.github.cyvotia.completion.context.provider.ProvidedContexts;
import com.github.cyvotia.lang.agent.CopilotAgentProcessService;
import com.github.cyvotia.lang.agent.commands.GetCompletionsCommand;
import com.github.cyvotia.lang.agent.commands.GetCompletionsCyclingCommand;
import com.github.cyvotia.lang.agent.commands.GetCompletionsResult;
import com.github.cyvotia.lang.agent.commands.NotifyAcceptedCommand;
import com.github.cyvotia.lang.agent.commands.NotifyRejectedCommand;
import com.github.cyvotia.lang.agent.commands.NotifyShownCommand;
import com.github.cyvotia.lang.agent.lsp.Position;
import com.github.cyvotia.lang.agent.lsp.VirtualFileUri;
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.github.cyvotia.lsp.LSPManager;
import com.github.cyvotia.lsp.LSPUtil;
import com.github.cyvotia.request.CompletionType;
import com.github.cyvotia.request.EditorRequest;
import com.github.cyvotia.request.EditorRequestUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.annotations.RequiresReadLock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.CancellablePromise;

/**
 * Talks to the language server for ghost-text completions: builds requests from an editor, sends
 * getCompletions / getCompletionsCycling, turns the answer into {@link CopilotInlayList}s and
 * reports what became of a suggestion (notifyShown, notifyAccepted, notifyRejected).
 */
@Service(Service.Level.APP)
public final class CopilotCompletionService {
    private static final Logger LOG = Logger.getInstance(CopilotCompletionService.class);

    @NotNull
    public static CopilotCompletionService getInstance() {
        return ApplicationManager.getApplication().getService(CopilotCompletionService.class);
    }

    /**
     * A request for the editor's document at offset, or null when the document has no file or
     * language the server knows.
     */
    @RequiresReadLock
    @Nullable
    public EditorRequest createRequest(@NotNull Editor editor, int offset, @NotNull CompletionType type) {
        Project project = editor.getProject();
        if (project == null || project.isDisposed() || editor.isDisposed()) {
            return null;
        }
        Document document = editor.getDocument();
        VirtualFile file = FileDocumentManager.getInstance().getFile(document);
        if (file == null || !file.isValid()) {
            return null;
        }
        LanguageInfo language = LanguageInfoManager.findLanguage(project, file);
        if (language == null) {
            return null;
        }
        int safeOffset = Math.max(0, Math.min(offset, document.getTextLength()));
        int tabWidth = Math.max(1, editor.getSettings().getTabSize(project));
        boolean useTabs = editor.getSettings().isUseTabCharacter(project);
        return new EditorRequest(project, document, file, language.getId(), type, safeOffset,
            LSPUtil.version(document), useTabs, tabWidth);
    }

    /**
     * Sends getCompletions (or getCompletionsCycling for the alternatives) for the request. The
     * promise is tied to the request, so cancelling the request cancels the call.
     */
    @NotNull
    public CancellablePromise<GetCompletionsResult> fetchCompletions(@NotNull EditorRequest request, boolean cycling) {
        // The server answers only for documents it has been told about; this is a no-op when the
        // file is open already.
        LSPManager.getInstance().notifyDidOpen(request.getProject(), request.getFile());
        com.github.cyvotia.lang.agent.commands.Document doc = ReadAction.compute(() -> {
            Document document = request.getDocument();
            int line = document.getLineNumber(request.getOffset());
            int character = request.getOffset() - document.getLineStartOffset(line);
            return com.github.cyvotia.lang.agent.commands.Document.builder()
                .uri(VirtualFileUri.from(request.getFile()))
                .version(request.getDocumentVersion())
                .position(Position.of(line, character))
                .languageId(request.getLanguageId())
                .relativePath(relativePath(request))
                .insertSpaces(!request.isUseTabIndents())
                .tabSize(request.getTabWidth())
                .indentSize(request.getTabWidth())
                .build();
        });
        // What the registered context providers know of the file (e.g. a Java file's imports and types).
        ProvidedContexts context = ContextProvider.contextForFile(request.getFile());
        JsonRpcCommand<GetCompletionsResult> command = cycling
            ? new GetCompletionsCyclingCommand(doc, null, context)
            : new GetCompletionsCommand(doc, null, context);
        CancellablePromise<GetCompletionsResult> promise = CopilotAgentProcessService.getInstance().executeCommand(command);
        request.setPendingPromise(promise);
        return promise;
    }

    /**
     * The server's completions as suggestions at the request's caret, without duplicates and
     * blank ones. The document must still be at the request's version.
     */
    @RequiresReadLock
    @NotNull
    public List<CopilotInlayList> toInlayLists(@NotNull EditorRequest request, @Nullable GetCompletionsResult result) {
        if (result == null || result.getCompletions() == null) {
            return List.of();
        }
        Document document = request.getDocument();
        int caret = request.getOffset();
        if (caret > document.getTextLength()) {
            return List.of();
        }
        int caretLine = document.getLineNumber(caret);
        String restOfLine = document.getCharsSequence().subSequence(caret, document.getLineEndOffset(caretLine)).toString();

        Map<String, CopilotInlayList> byText = new LinkedHashMap<>();
        for (GetCompletionsResult.Completion completion : result.getCompletions()) {
            if (completion == null || completion.getText() == null) {
                continue;
            }
            String insert = textAfterCaret(document, caret, completion);
            if (insert == null) {
                continue;
            }
            insert = fixIndentation(insert, request);
            if (insert.isBlank() || byText.containsKey(insert)) {
                continue;
            }
            int newline = insert.indexOf('\n');
            String firstLine = newline < 0 ? insert : insert.substring(0, newline);
            // The rest of the caret line is overwritten only when the suggestion's first line ends
            // with it; otherwise the suggestion is inserted before it and nothing is deleted.
            int replaceLength = !restOfLine.isEmpty() && firstLine.endsWith(restOfLine) ? restOfLine.length() : 0;
            String uuid = completion.getUuid() != null ? completion.getUuid() : "";
            byText.put(insert, new CopilotInlayList(uuid, caret, insert, replaceLength));
        }
        return new ArrayList<>(byText.values());
    }

    public void notifyShown(@NotNull String uuid) {
        send(new NotifyShownCommand(uuid));
    }

    /** acceptedLength is null for the whole suggestion. */
    public void notifyAccepted(@NotNull String uuid, @Nullable Integer acceptedLength) {
        send(new NotifyAcceptedCommand(uuid, acceptedLength));
    }

    public void notifyRejected(@NotNull List<String> uuids) {
        if (!uuids.isEmpty()) {
            send(new NotifyRejectedCommand(uuids));
        }
    }

    /**
     * The part of the completion after the caret. The server's text covers its range, which
     * starts at or before the caret; the document text between range start and caret must be its
     * prefix. Falls back to displayText when it is not.
     */
    @Nullable
    private static String textAfterCaret(@NotNull Document document, int caret, @NotNull GetCompletionsResult.Completion completion) {
        String text = completion.getText();
        if (completion.getRange() != null) {
            int start = offsetOf(document, completion.getRange().getStart());
            if (start <= caret) {
                String prefix = document.getCharsSequence().subSequence(start, caret).toString();
                if (text.startsWith(prefix)) {
                    return text.substring(prefix.length());
                }
            }
        }
        String display = completion.getDisplayText();
        return display == null || display.isEmpty() ? null : display;
    }

    private static int offsetOf(@NotNull Document document, @Nullable Position position) {
        if (position == null) {
            return 0;
        }
        if (position.getLine() >= document.getLineCount()) {
            return document.getTextLength();
        }
        int line = Math.max(0, position.getLine());
        int start = document.getLineStartOffset(line);
        int end = document.getLineEndOffset(line);
        return Math.min(end, start + Math.max(0, position.getCharacter()));
    }

    /** Later lines get the editor's indentation style (tabs or spaces); the first line is left as is. */
    @NotNull
    private static String fixIndentation(@NotNull String text, @NotNull EditorRequest request) {
        int newline = text.indexOf('\n');
        if (newline < 0) {
            return text;
        }
        List<String> rest = Arrays.asList(text.substring(newline + 1).split("\n", -1));
        List<String> fixed = EditorRequestUtil.fixIndentation(rest, request.isUseTabIndents(), request.getTabWidth());
        return text.substring(0, newline + 1) + String.join("\n", fixed);
    }

    @Nullable
    private static String relativePath(@NotNull EditorRequest request) {
        String basePath = request.getProject().getBasePath();
        String path = request.getFile().getPath();
        if (basePath != null && path.startsWith(basePath + "/")) {
            return path.substring(basePath.length() + 1);
        }
        return null;
    }

    private static void send(@NotNull JsonRpcCommand<?> command) {
        try {
            CopilotAgentProcessService.getInstance().executeCommand(command)
                .onError(e -> LOG.debug("Copilot " + command.getCommandName() + " failed", e));
        } catch (RuntimeException e) {
            LOG.debug("Copilot " + command.getCommandName() + " not sent", e);
        }
    }
}
