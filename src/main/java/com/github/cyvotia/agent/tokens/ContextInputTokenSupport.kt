/*
 * Recognises #file: and #tool: references in text. A name is either braced as {name}, which allows
 * any characters except '}', or bare, which allows only letters, digits, dot, underscore, slash,
 * backslash and hyphen. parseToken turns the first match into a File or Tool token, and
 * containsToken checks whether a given token still appears in a text.
 */
package com.github.cyvotia.agent.tokens

object ContextInputTokenSupport : InputTokenSupport(
    name = "fileToken",
    tokenPattern = Regex("""#(?<type>file|tool):(\{(?<name1>[^}]+)}|(?<name2>[A-Za-z0-9._/\\-]+))""")
) {
    override fun parseToken(tokenText: String): InputToken? {
        val parts = extractToken(tokenText) ?: return null
        return when (parts.type) {
            "file" -> InputToken.File(parts.name)
            "tool" -> InputToken.Tool(parts.name)
            else -> null
        }
    }

    override fun containsToken(text: String, inputToken: InputToken): Boolean {
        return when (inputToken) {
            is InputToken.File -> containsToken(text, "file", inputToken.fileName)
            is InputToken.Tool -> containsToken(text, "tool", inputToken.toolName)
            else -> false
        }
    }

    private fun containsToken(text: String, type: String, name: String): Boolean {
        val escaped = Regex.escape(name)
        // The name is escaped so characters such as dots match literally. The lookahead requires
        // whitespace or the end of the text after the name, so checking for a.kt does not match
        // #file:a.kt2.
        val pattern = Regex("""#$type:(\{$escaped}|$escaped)(?=\s|$)""")
        return pattern.containsMatchIn(text)
    }

    private data class ContextTokenParts(val type: String, val name: String)

    private fun extractToken(tokenText: String): ContextTokenParts? {
        /**
         * find is not anchored, so the first token anywhere in tokenText is used.
         */
        val m = tokenPattern.find(tokenText) ?: return null
        /**
         * name1 is filled by the braced form and name2 by the bare form.
         */
        val name = m.groups["name1"]?.value ?: m.groups["name2"]?.value ?: return null
        val type = m.groups["type"]?.value ?: return null
        return ContextTokenParts(type, name)
    }
}
