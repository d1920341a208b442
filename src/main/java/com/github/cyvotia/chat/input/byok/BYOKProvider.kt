/*
 * Lists the selectable providers and decides, by exact name match, which of them count as
 * OpenAI-compatible.
 */
package com.github.cyvotia.chat.input.byok

enum class BYOKProvider {
    Azure,
    Anthropic,
    OpenAI,
    Gemini,
    Groq,
    OpenRouter;

    companion object {
        fun getSupportedProviders(): List<BYOKProvider> = listOf(
            Azure,
            Anthropic,
            OpenAI,
            Gemini,
            Groq,
            OpenRouter
        )

        /**
         * Compares against the enum constant names. The match is case-sensitive, so "Groq" gives
         * true and "groq" gives false, and Azure is the only constant that gives false.
         */
        fun isOpenAICompatible(providerName: String) = (
            providerName == Anthropic.toString() ||
            providerName == OpenAI.toString() ||
            providerName == Gemini.toString() ||
            providerName == Groq.toString() ||
            providerName == OpenRouter.toString()
        )
    }
}
