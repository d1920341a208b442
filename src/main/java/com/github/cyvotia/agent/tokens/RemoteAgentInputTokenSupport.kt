/*
 * Recognizes remote agent tokens written as a leading at sign plus name: parseToken extracts the
 * name, and containsToken tests whether text begins with a given agent.
 */
package com.github.cyvotia.agent.tokens

object RemoteAgentInputTokenSupport : InputTokenSupport(
    name = "remoteAgentToken",
    tokenPattern = """^@(?<name>[A-Za-z0-9._/\\-]+)""".toRegex()
) {
    override fun parseToken(tokenText: String): InputToken? {
        val agentName = tokenPattern.find(tokenText)?.groups?.get("name")?.value
            ?: return null
        return InputToken.RemoteAgent(agentName)
    }

    override fun containsToken(
        text: String,
        inputToken: InputToken
    ): Boolean {
        if (inputToken !is InputToken.RemoteAgent) return false

        val escapedAgentName = Regex.escape(inputToken.agentName)
        // The lookahead needs whitespace or end after the name, so @bot never matches text
        // starting @bots.
        val tokenRegex = "^@($escapedAgentName)(?=\\s|\$)".toRegex()
        return tokenRegex.containsMatchIn(text)
    }
}
