package com.github.cyvotia.editor;

/**
 * Why completions are requested: the user asked for them (an action), or the editor changed.
 */
public enum CompletionRequestType {
    /** Explicit request; shown even when automatic completions are turned off. */
    Manual,
    /** Triggered by typing, after a short pause. */
    Automatic
}
