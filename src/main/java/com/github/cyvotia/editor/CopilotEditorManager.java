package com.github.cyvotia.editor;

import com.github.cyvotia.completions.CopilotCompletionService;
import com.github.cyvotia.completions.CopilotInlayList;
import com.github.cyvotia.lang.agent.commands.GetCompletionsResult;
import com.github.cyvotia.lsp.LSPUtil;
import com.github.cyvotia.nes.controller.NextEditSuggestionsManager;
import com.github.cyvotia.nes.handlers.NextEditSuggestionsKeyboardHandler;
import com.github.cyvotia.request.CompletionType;
import com.github.cyvotia.request.EditorRequest;
import com.github.cyvotia.settings.CopilotApplicationSettings;
import com.github.cyvotia.util.ApplicationUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ghost-text completions in editors. A document edit in the selected editor (reported by
 * {@link CopilotEditorDocumentListener}) drops the shown suggestion, unless the user typed what it
 * proposed, and after a short pause asks the language server for a new one; the answer is shown
 * as grey inlays at the caret. The suggestion can be accepted whole, by word or by line, cycled
 * through its alternatives, and is dropped on Escape or when the caret moves elsewhere. All state
 * lives in the editor's user data and is touched on the EDT only.
 */
@Service(Service.Level.APP)
public final class CopilotEditorManager implements Disposable {
    private static final Logger LOG = Logger.getInstance(CopilotEditorManager.class);
    private static final Key<EditorState> KEY_STATE = Key.create("copilot.completionState");
    private static final Key<Long> KEY_PENDING = Key.create("copilot.pendingCompletionRequest");
    /** Pause after typing before a request is sent, so fast typing sends one request. */
    private static final long AUTOMATIC_DELAY_MS = 75;

    private final AtomicLong requestCounter = new AtomicLong();
    /** True while this manager edits the document itself (acceptance). */
    private boolean applying;
    /** True while a document change is being handled; inlays are then removed afterwards. */
    private boolean inDocumentChange;

    public CopilotEditorManager() {
        EditorFactory.getInstance().getEventMulticaster().addCaretListener(new CaretListener() {
            @Override
            public void caretPositionChanged(@NotNull CaretEvent event) {
                caretMoved(event.getEditor());
            }
        }, this);
    }

    @NotNull
    public static CopilotEditorManager getInstance() {
        return ApplicationManager.getApplication().getService(CopilotEditorManager.class);
    }

    @Override
    public void dispose() {
    }

    /** Whether completions can be shown in this editor at all: a writable file editor of an open project. */
    public boolean isAvailable(@NotNull Editor editor) {
        Project project = editor.getProject();
        return !editor.isDisposed()
            && project != null && !project.isDisposed()
            && !editor.isViewer() && !editor.isOneLineMode()
            && editor.getDocument().isWritable()
            && FileDocumentManager.getInstance().getFile(editor.getDocument()) != null;
    }

    /** Whether a suggestion is shown in the editor (what Tab, cycling and Escape act on). */
    public boolean hasCompletionInlays(@NotNull Editor editor) {
        EditorState state = editor.getUserData(KEY_STATE);
        return state != null && state.current() != null && !state.inlays.isEmpty();
    }

    /**
     * The editor changed or the user asked for completions: drop what is shown and request a new
     * suggestion for the caret (at once when Manual, after a pause when Automatic). Automatic
     * requests also fetch next edit suggestions.
     */
    public void editorModified(@NotNull Editor editor, @NotNull CompletionRequestType type) {
        if (!isAvailable(editor)) {
            return;
        }
        boolean manual = type == CompletionRequestType.Manual;
        disposeInlays(editor, manual ? InlayDisposeContext.UserAction : InlayDisposeContext.Typing);
        long id = requestCounter.incrementAndGet();
        editor.putUserData(KEY_PENDING, id);
        Runnable start = () -> startRequest(editor, type, id);
        if (manual) {
            start.run();
        } else {
            AppExecutorUtil.getAppScheduledExecutorService().schedule(
                () -> ApplicationManager.getApplication().invokeLater(start),
                AUTOMATIC_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** A document edit, from {@link CopilotEditorDocumentListener}. */
    public void documentChanged(@NotNull DocumentEvent event) {
        if (applying || inDocumentChange) {
            return;
        }
        Document document = event.getDocument();
        inDocumentChange = true;
        try {
            for (Project project : ApplicationUtil.findValidProjects()) {
                Editor editor = CopilotEditorUtil.getSelectedEditorSafely(project);
                if (editor == null || editor.isDisposed() || editor.getDocument() != document) {
                    continue;
                }
                // Typing dismisses a next edit suggestion popup but keeps the edit.
                NextEditSuggestionsKeyboardHandler.Companion.getInstance().handleUserTyping(editor);
                if (!typedAsSuggested(editor, event)) {
                    editorModified(editor, CompletionRequestType.Automatic);
                }
            }
        } finally {
            inDocumentChange = false;
        }
    }

    /** Removes the suggestion from the editor and cancels its requests. */
    public void disposeInlays(@NotNull Editor editor, @NotNull InlayDisposeContext context) {
        EditorState state = detach(editor, context);
        if (state == null) {
            return;
        }
        if (inDocumentChange) {
            // The inlay model is not changed while the document change is still being delivered.
            ApplicationManager.getApplication().invokeLater(() -> removeInlays(state));
        } else {
            removeInlays(state);
        }
    }

    /** Accepts the shown suggestion, or the part of it the strategy names. */
    public void applyCompletion(@NotNull Editor editor, @NotNull CopilotApplyInlayStrategy strategy) {
        EditorState state = editor.getUserData(KEY_STATE);
        CopilotInlayList list = state == null ? null : state.current();
        Project project = editor.getProject();
        if (list == null || list.isEmpty() || project == null || editor.getCaretModel().getOffset() != list.getOffset()) {
            return;
        }
        String text = list.getCompletionText();
        int firstLine = list.getFirstLineLength();
        int overwritten = list.getReplaceLength();
        int length = switch (strategy) {
            case WHOLE -> text.length();
            case NEXT_WORD -> nextWordLength(text);
            case NEXT_LINE -> nextLineLength(text);
        };
        int replaced = 0;
        CopilotInlayList rest;
        if (length >= text.length()) {
            length = text.length();
            replaced = overwritten;
            rest = null;
        } else if (overwritten > 0 && length >= firstLine - overwritten) {
            // The part reaches the characters the first line overwrites: take the whole first line.
            length = firstLine;
            replaced = overwritten;
            rest = list.afterFirstLineReplaced();
        } else {
            rest = list.afterInserted(text.substring(0, length));
            if (rest == null) {
                return;
            }
        }

        int offset = list.getOffset();
        String insert = text.substring(0, length);
        int deleteEnd = offset + replaced;
        applying = true;
        try {
            WriteCommandAction.runWriteCommandAction(project, () -> {
                editor.getDocument().replaceString(offset, deleteEnd, insert);
                editor.getCaretModel().moveToOffset(offset + insert.length());
            });
        } finally {
            applying = false;
        }

        CopilotCompletionService service = CopilotCompletionService.getInstance();
        if (rest == null || rest.isEmpty()) {
            Integer accepted = list.getAcceptedLength() == 0 ? null : list.getAcceptedLength() + length;
            disposeInlays(editor, InlayDisposeContext.Applied);
            service.notifyAccepted(list.getUuid(), accepted);
        } else {
            // The other alternatives no longer fit the text; only the rest of this one stays.
            state.lists = new ArrayList<>(List.of(rest));
            state.index = 0;
            state.cyclingRequested = true;
            render(editor, state, InlayDisposeContext.Applied);
            service.notifyAccepted(list.getUuid(), rest.getAcceptedLength());
        }
    }

    public boolean hasNextInlaySet(@NotNull Editor editor) {
        return canCycle(editor);
    }

    public boolean hasPreviousInlaySet(@NotNull Editor editor) {
        return canCycle(editor);
    }

    public void showNextInlaySet(@NotNull Editor editor) {
        cycle(editor, 1);
    }

    public void showPreviousInlaySet(@NotNull Editor editor) {
        cycle(editor, -1);
    }

    private boolean canCycle(@NotNull Editor editor) {
        EditorState state = editor.getUserData(KEY_STATE);
        return state != null && state.current() != null && (state.lists.size() > 1 || !state.cyclingRequested);
    }

    /**
     * Shows the next (1) or previous (-1) alternative, wrapping around. The first cycle asks the
     * server for more alternatives (getCompletionsCycling); when only one was known, the step is
     * taken once they arrive.
     */
    private void cycle(@NotNull Editor editor, int direction) {
        EditorState state = editor.getUserData(KEY_STATE);
        if (state == null || state.current() == null) {
            return;
        }
        if (state.lists.size() > 1) {
            state.index = Math.floorMod(state.index + direction, state.lists.size());
            render(editor, state, InlayDisposeContext.Cycling);
        }
        if (state.cyclingRequested) {
            return;
        }
        state.cyclingRequested = true;
        int pendingDirection = state.lists.size() > 1 ? 0 : direction;
        int offset = editor.getCaretModel().getOffset();
        CopilotCompletionService service = CopilotCompletionService.getInstance();
        EditorRequest request = ReadAction.compute(() -> service.createRequest(editor, offset, CompletionType.GhostText));
        if (request == null) {
            return;
        }
        state.cyclingRequest = request;
        service.fetchCompletions(request, true)
            .onSuccess(result -> ApplicationManager.getApplication().invokeLater(
                () -> completionsReceived(editor, state, request, result, true, pendingDirection)))
            .onError(e -> logFailure(request, e));
    }

    private void startRequest(@NotNull Editor editor, @NotNull CompletionRequestType type, long id) {
        if (editor.isDisposed() || !Objects.equals(editor.getUserData(KEY_PENDING), id)) {
            return;
        }
        editor.putUserData(KEY_PENDING, null);
        boolean automatic = type == CompletionRequestType.Automatic;
        if (!isAvailable(editor) || (automatic && !CopilotEditorUtil.isSelectedEditor(editor))) {
            return;
        }
        int offset = editor.getCaretModel().getOffset();
        if (automatic) {
            // Checks its own setting.
            NextEditSuggestionsManager.Companion.getInstance().fetchAndShowNextEditSuggestions(editor, offset);
            if (!isAutomaticEnabled(editor)) {
                return;
            }
        }
        CopilotCompletionService service = CopilotCompletionService.getInstance();
        EditorRequest request = ReadAction.compute(() -> service.createRequest(editor, offset, CompletionType.GhostText));
        if (request == null) {
            return;
        }
        EditorState state = new EditorState(request, type);
        editor.putUserData(KEY_STATE, state);
        service.fetchCompletions(request, false)
            .onSuccess(result -> ApplicationManager.getApplication().invokeLater(
                () -> completionsReceived(editor, state, request, result, false, 0)))
            .onError(e -> logFailure(request, e));
    }

    private void completionsReceived(@NotNull Editor editor, @NotNull EditorState state, @NotNull EditorRequest request,
                                     @Nullable GetCompletionsResult result, boolean cycling, int direction) {
        if (editor.isDisposed() || request.isCancelled() || editor.getUserData(KEY_STATE) != state
            || (cycling && state.cyclingRequest != request)) {
            return;
        }
        // An answer for an older text or caret is useless.
        if (LSPUtil.version(editor.getDocument()) != request.getDocumentVersion()
            || editor.getCaretModel().getOffset() != request.getOffset()) {
            return;
        }
        List<CopilotInlayList> lists = ReadAction.compute(
            () -> CopilotCompletionService.getInstance().toInlayLists(request, result));
        publishSafely(() -> ApplicationManager.getApplication().getMessageBus()
            .syncPublisher(InlaysReceivedMessage.TOPIC).inlaysReceived(request, lists));
        if (!cycling) {
            state.lists = new ArrayList<>(lists);
            state.index = 0;
            render(editor, state, state.type == CompletionRequestType.Manual
                ? InlayDisposeContext.UserAction : InlayDisposeContext.Typing);
            return;
        }
        Set<String> known = new LinkedHashSet<>();
        state.lists.forEach(list -> known.add(list.getCompletionText()));
        for (CopilotInlayList list : lists) {
            if (known.add(list.getCompletionText())) {
                state.lists.add(list);
            }
        }
        if (direction != 0 && state.lists.size() > 1) {
            state.index = Math.floorMod(state.index + direction, state.lists.size());
            render(editor, state, InlayDisposeContext.Cycling);
        }
    }

    /**
     * When the edit inserted at the caret exactly what the suggestion starts with, the suggestion
     * stays with that part removed; returns false when the edit does not match.
     */
    private boolean typedAsSuggested(@NotNull Editor editor, @NotNull DocumentEvent event) {
        EditorState state = editor.getUserData(KEY_STATE);
        CopilotInlayList current = state == null ? null : state.current();
        if (current == null || event.getOldLength() != 0 || event.getOffset() != current.getOffset()) {
            return false;
        }
        CharSequence typed = event.getNewFragment();
        CopilotInlayList rest = current.afterInserted(typed);
        if (rest == null) {
            return false;
        }
        if (rest.isEmpty()) {
            // Typed to the end: nothing is left to show, and nothing was rejected.
            disposeInlays(editor, InlayDisposeContext.TypingAsSuggested);
            return false;
        }
        List<CopilotInlayList> remaining = new ArrayList<>();
        for (CopilotInlayList list : state.lists) {
            CopilotInlayList after = list == current ? rest : list.afterInserted(typed);
            if (after != null && !after.isEmpty()) {
                remaining.add(after);
            }
        }
        state.lists = remaining;
        state.index = remaining.indexOf(rest);
        ApplicationManager.getApplication().invokeLater(() -> render(editor, state, InlayDisposeContext.TypingAsSuggested));
        return true;
    }

    /** A caret move away from the suggestion (checked once the current edit is done) drops it. */
    private void caretMoved(@NotNull Editor editor) {
        if (applying || editor.getUserData(KEY_STATE) == null) {
            return;
        }
        ApplicationManager.getApplication().invokeLater(() -> {
            EditorState state = editor.getUserData(KEY_STATE);
            if (state == null || editor.isDisposed()) {
                return;
            }
            CopilotInlayList current = state.current();
            int expected = current != null ? current.getOffset() : state.request.getOffset();
            if (editor.getCaretModel().getOffset() != expected) {
                disposeInlays(editor, InlayDisposeContext.CaretChange);
            }
        });
    }

    /** Shows the current alternative of the state as inlays, replacing those shown before. */
    private void render(@NotNull Editor editor, @NotNull EditorState state, @NotNull InlayDisposeContext context) {
        if (editor.isDisposed() || editor.getUserData(KEY_STATE) != state) {
            return;
        }
        removeInlays(state);
        CopilotInlayList list = state.current();
        if (list == null || list.isEmpty() || editor.getCaretModel().getOffset() != list.getOffset()) {
            return;
        }
        InlayModel inlayModel = editor.getInlayModel();
        String inlineText = list.getInlineText();
        if (!inlineText.isEmpty()) {
            Inlay<CopilotInlayRenderer> inlay = inlayModel.addInlineElement(list.getOffset(), true,
                new CopilotInlayRenderer(editor, List.of(inlineText), false));
            if (inlay != null) {
                state.inlays.add(inlay);
            }
        }
        List<String> blockLines = list.getBlockLines();
        if (!blockLines.isEmpty()) {
            Inlay<CopilotInlayRenderer> inlay = inlayModel.addBlockElement(list.getOffset(), true, false, 0,
                new CopilotInlayRenderer(editor, blockLines, true));
            if (inlay != null) {
                state.inlays.add(inlay);
            }
        }
        if (state.inlays.isEmpty()) {
            return;
        }
        if (!list.getUuid().isEmpty() && state.shownUuids.add(list.getUuid())) {
            CopilotCompletionService.getInstance().notifyShown(list.getUuid());
        }
        List<Inlay<CopilotInlayRenderer>> inserted = List.copyOf(state.inlays);
        publishSafely(() -> ApplicationManager.getApplication().getMessageBus()
            .syncPublisher(CopilotInlayListener.TOPIC).inlaysUpdated(state.request, context, editor, inserted));
    }

    /** Takes the state off the editor, cancels its requests and reports a rejection. */
    @Nullable
    private EditorState detach(@NotNull Editor editor, @NotNull InlayDisposeContext context) {
        editor.putUserData(KEY_PENDING, null);
        EditorState state = editor.getUserData(KEY_STATE);
        if (state == null) {
            return null;
        }
        editor.putUserData(KEY_STATE, null);
        int cancelled = state.request.cancel() ? 1 : 0;
        if (state.cyclingRequest != null && state.cyclingRequest.cancel()) {
            cancelled++;
        }
        if (cancelled > 0) {
            int count = cancelled;
            publishSafely(() -> ApplicationManager.getApplication().getMessageBus()
                .syncPublisher(EditorRequestsCancelledMessage.TOPIC).requestsCancelled(count));
        }
        if (isRejection(context) && !state.shownUuids.isEmpty()) {
            CopilotCompletionService.getInstance().notifyRejected(new ArrayList<>(state.shownUuids));
        }
        return state;
    }

    private static void removeInlays(@NotNull EditorState state) {
        for (Inlay<CopilotInlayRenderer> inlay : state.inlays) {
            if (inlay.isValid()) {
                Disposer.dispose(inlay);
            }
        }
        state.inlays.clear();
    }

    private static boolean isRejection(@NotNull InlayDisposeContext context) {
        return switch (context) {
            case Cycling, TypingAsSuggested, Applied -> false;
            default -> true;
        };
    }

    /** Automatic completions are on globally and for the file's language. */
    private static boolean isAutomaticEnabled(@NotNull Editor editor) {
        if (!CopilotApplicationSettings.settings().enableCompletions) {
            return false;
        }
        Project project = editor.getProject();
        VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
        if (project == null || file == null) {
            return false;
        }
        PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(file));
        return psiFile == null || CopilotApplicationSettings.isCopilotEnabled(psiFile.getLanguage());
    }

    /** Leading blanks and a word, or a run of other characters; at a line end the break and the next indentation. */
    static int nextWordLength(@NotNull String text) {
        int n = text.length();
        int i = 0;
        if (text.charAt(0) == '\n') {
            i = 1;
            while (i < n && isBlank(text.charAt(i))) {
                i++;
            }
            return i;
        }
        while (i < n && isBlank(text.charAt(i))) {
            i++;
        }
        if (i < n && text.charAt(i) != '\n') {
            boolean word = isWordChar(text.charAt(i));
            while (i < n && !Character.isWhitespace(text.charAt(i)) && isWordChar(text.charAt(i)) == word) {
                i++;
            }
        }
        return Math.max(1, i);
    }

    /** The rest of the current line, or at a line end the break and the next line. */
    static int nextLineLength(@NotNull String text) {
        int start = text.charAt(0) == '\n' ? 1 : 0;
        int newline = text.indexOf('\n', start);
        return newline < 0 ? text.length() : newline;
    }

    private static boolean isBlank(char c) {
        return c == ' ' || c == '\t';
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static void logFailure(@NotNull EditorRequest request, @Nullable Throwable error) {
        if (!request.isCancelled()) {
            LOG.debug("Copilot completion request failed: " + request, error);
        }
    }

    private static void publishSafely(@NotNull Runnable publish) {
        try {
            publish.run();
        } catch (RuntimeException e) {
            LOG.warn("Copilot inlay listener failed", e);
        }
    }

    /** The suggestion of one editor: its request, the alternatives, the shown one and its inlays. */
    private static final class EditorState {
        final @NotNull EditorRequest request;
        final @NotNull CompletionRequestType type;
        @NotNull List<CopilotInlayList> lists = new ArrayList<>();
        int index;
        boolean cyclingRequested;
        @Nullable EditorRequest cyclingRequest;
        final List<Inlay<CopilotInlayRenderer>> inlays = new ArrayList<>();
        final Set<String> shownUuids = new LinkedHashSet<>();

        EditorState(@NotNull EditorRequest request, @NotNull CompletionRequestType type) {
            this.request = request;
            this.type = type;
        }

        @Nullable
        CopilotInlayList current() {
            return index >= 0 && index < lists.size() ? lists.get(index) : null;
        }
    }
}
