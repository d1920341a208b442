package com.github.cyvotia.request;

/**
 * What a completion request is for. Ghost text is the grey inline suggestion shown at the caret;
 * next edit suggestions reuse its request.
 */
public enum CompletionType {
    GhostText
}
