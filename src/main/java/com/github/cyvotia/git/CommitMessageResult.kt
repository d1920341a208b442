package com.github.cyvotia.git

// Result types for background operation
sealed class CommitMessageResult {
    /**
     * Message is the generated commit text, written directly into the commit message field.
     */
    data class Success(val message: String) : CommitMessageResult()
    /**
     * Holds a bundle key, resolved with CopilotBundle.get on the EDT.
     */
    data class Error(val errorMessageKey: String) : CommitMessageResult()
}
