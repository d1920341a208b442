/*
 * Recognizes prompt tokens written as a leading slash plus name: parseToken extracts the name, and
 * containsToken tests whether text begins with a given prompt.
 */
package com.github.cyvotia.agent.tokens

object PromptInputTokenSupport : InputTokenSupport(
    name = "promptToken",
    tokenPattern = """^/(?<name>[A-Za-z0-9._/\\-]+)""".toRegex()
) {
    override fun parseToken(tokenText: String): InputToken? {
        val promptName = tokenPattern.find(tokenText)?.groups?.get("name")?.value
            ?: return null
        return InputToken.Prompt(promptName)
    }

    override fun containsToken(
        text: String,
        inputToken: InputToken
    ): Boolean {
        if (inputToken !is InputToken.Prompt) return false

        val escapedPromptName = Regex.escape(inputToken.promptName)
        // The lookahead needs whitespace or end after the name, so /fix never matches text
        // starting /fixup.
        val tokenRegex = "^/($escapedPromptName)(?=\\s|\$)".toRegex()
        return tokenRegex.containsMatchIn(text)
    }
}
