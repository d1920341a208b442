package com.github.cyvotia.completions;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One alternative of a ghost-text suggestion, relative to the caret it is shown at: the text that
 * whole acceptance inserts at the caret, and how many characters after the caret it overwrites.
 * Those characters are the rest of the caret line when the suggestion's first line ends with them
 * (auto-inserted brackets, for example); they stay visible after the grey text, so they are cut
 * from its first line. Instances are immutable; typing or partial acceptance makes a shorter one.
 */
public final class CopilotInlayList {
    private final @NotNull String uuid;
    private final int offset;
    private final @NotNull String completionText;
    private final int replaceLength;
    private final int acceptedLength;

    public CopilotInlayList(@NotNull String uuid, int offset, @NotNull String completionText, int replaceLength) {
        this(uuid, offset, completionText, replaceLength, 0);
    }

    private CopilotInlayList(@NotNull String uuid, int offset, @NotNull String completionText, int replaceLength,
                             int acceptedLength) {
        this.uuid = uuid;
        this.offset = offset;
        this.completionText = completionText;
        this.replaceLength = Math.max(0, Math.min(replaceLength, firstLineLength(completionText)));
        this.acceptedLength = acceptedLength;
    }

    /** The server's id of the suggestion, sent back with notifyShown/Accepted/Rejected. */
    public @NotNull String getUuid() {
        return uuid;
    }

    /** The caret offset the suggestion is shown at. */
    public int getOffset() {
        return offset;
    }

    /** The text inserted at the caret on whole acceptance. */
    public @NotNull String getCompletionText() {
        return completionText;
    }

    /** Characters after the caret that whole acceptance replaces. */
    public int getReplaceLength() {
        return replaceLength;
    }

    /** Characters of the original suggestion taken so far by typing or partial acceptance. */
    public int getAcceptedLength() {
        return acceptedLength;
    }

    public boolean isEmpty() {
        return completionText.isEmpty();
    }

    /** Length of the first line of the completion text (up to its first line break). */
    public int getFirstLineLength() {
        return firstLineLength(completionText);
    }

    /** The grey text shown inline at the caret: the first line without the overwritten characters. */
    public @NotNull String getInlineText() {
        return completionText.substring(0, getFirstLineLength() - replaceLength);
    }

    /** The grey lines shown below the caret line. */
    public @NotNull List<String> getBlockLines() {
        int firstLine = getFirstLineLength();
        if (firstLine >= completionText.length()) {
            return List.of();
        }
        return Arrays.asList(completionText.substring(firstLine + 1).split("\n", -1));
    }

    /**
     * The suggestion after the first length characters were inserted at the caret (typed, or
     * accepted in part), or null when the inserted text is not what the suggestion proposed or
     * it runs into the overwritten characters.
     */
    public @Nullable CopilotInlayList afterInserted(@NotNull CharSequence inserted) {
        String text = inserted.toString();
        if (text.isEmpty() || !completionText.startsWith(text)) {
            return null;
        }
        if (replaceLength > 0 && text.length() > getFirstLineLength() - replaceLength) {
            return null;
        }
        return new CopilotInlayList(uuid, offset + text.length(), completionText.substring(text.length()),
            replaceLength, acceptedLength + text.length());
    }

    /**
     * The suggestion after its whole first line replaced the overwritten characters; the caret is
     * then at the end of that line.
     */
    public @NotNull CopilotInlayList afterFirstLineReplaced() {
        int firstLine = getFirstLineLength();
        return new CopilotInlayList(uuid, offset + firstLine, completionText.substring(firstLine), 0,
            acceptedLength + firstLine);
    }

    private static int firstLineLength(@NotNull String text) {
        int newline = text.indexOf('\n');
        return newline < 0 ? text.length() : newline;
    }

    @Override
    public String toString() {
        return "CopilotInlayList(" + uuid + "@" + offset + ": " + completionText + ")";
    }
}
