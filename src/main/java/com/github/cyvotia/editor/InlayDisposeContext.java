package com.github.cyvotia.editor;

/**
 * Why the inlays of a suggestion were removed from an editor.
 */
public enum InlayDisposeContext {
  /**
   * An explicit dismissal (Escape, an action, or the plugin unloading).
   */
  UserAction,
  /**
   * The user typed something that does not match the suggestion.
   */
  Typing,
  /**
   * The user typed exactly what the suggestion proposed, so the rest stays.
   */
  TypingAsSuggested,
  CaretChange,
  SelectionChange,
  SettingsChange,
  /**
   * Another alternative is shown instead.
   */
  Cycling,
  /**
   * The IDE's own completion popup appeared.
   */
  IdeCompletion,
  /**
   * The suggestion was inserted.
   */
  Applied
}
