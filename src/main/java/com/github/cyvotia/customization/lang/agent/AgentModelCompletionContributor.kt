/*
 * Registers basic completion that offers model names wherever the caret placeholder sits in an
 * element passing both the agent-file-header and top-level conditions. The provider collects
 * built-in names from the Copilot model service for the agent panel scope, then BYOK registered
 * names filtered to the same scope. Each name is added as a plain lookup element. A failure in
 * either source drops only that source's names, so completion still shows the rest.
 */
package com.github.cyvotia.customization.lang.agent

import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKModelService
import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.models.getCopilotModelsByScope
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.completion.CompletionUtil.DUMMY_IDENTIFIER_TRIMMED
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.patterns.PlatformPatterns
import com.intellij.patterns.StandardPatterns
import com.intellij.util.ProcessingContext

class AgentModelCompletionContributor : CompletionContributor() {
    init {
        // DUMMY_IDENTIFIER_TRIMMED is the placeholder the platform puts at the caret during
        // completion. Matching text that contains it offers model names only in an agent file
        // header at top level.
        val pattern = PlatformPatterns.psiElement()
            .withText(StandardPatterns.string().contains(DUMMY_IDENTIFIER_TRIMMED))
            .with(AgentFileHeaderCondition())
            .with(TopLevelElementCondition())

        extend(CompletionType.BASIC, pattern, AgentModelCompletionProvider())
    }

    /**
     * The two services are created once per provider instance, so every completion request on this
     * contributor reuses them.
     */
    private class AgentModelCompletionProvider : CompletionProvider<CompletionParameters>() {
        private val copilotModelService = CopilotModelService()
        private val byokModelService = BYOKModelService()

        override fun addCompletions(
            parameters: CompletionParameters,
            context: ProcessingContext,
            result: CompletionResultSet
        ) {
            // Built-in names are listed before BYOK names, and no deduplication happens, so
            // identical text from both sources would appear twice.
            val modelNames = mutableListOf<String>()
            modelNames.addAll(fetchBuiltInModelNames())
            modelNames.addAll(fetchBYOKModelNames())

            modelNames.forEach { modelName ->
                val lookupBuilder = LookupElementBuilder.create(modelName)
                result.addElement(lookupBuilder)
            }
        }

        private fun fetchBuiltInModelNames(): List<String> {
            return try {
                // Models whose family is "auto" are dropped; the rest get the suffix, e.g. "gpt-x"
                // becomes "gpt-x (copilot)". Any exception yields an empty list so BYOK names can
                // still be offered.
                val models = copilotModelService.getCopilotModelsByScope(ModelScope.AGENT_PANEL.toString())
                models
                    .filter { it.modelFamily != "auto" }  // exclude auto model
                    .map { "${it.modelName} $BUILT_IN_MODEL_NAME_SUFFIX" }
            } catch (e: Exception) {
                emptyList()
            }
        }

        private fun fetchBYOKModelNames(): List<String> {
            return try {
                // Keeps only models whose scopes contain the agent panel scope string; model "m1"
                // from provider "Local" becomes "m1 (Local)".
                byokModelService.getBYOKRegisteredCopilotModels()
                    .filter { it.scopes.contains(ModelScope.AGENT_PANEL.toString()) }
                    .map { "${it.modelName} (${it.providerName})" }  // append provider name
            } catch (e: Exception) {
                emptyList()
            }
        }

        companion object {
            /**
             * Appended after a space to built-in names, in the same place where BYOK entries carry
             * their provider name, so the two kinds can be told apart in the list.
             */
            const val BUILT_IN_MODEL_NAME_SUFFIX = "(copilot)"
        }
    }
}
