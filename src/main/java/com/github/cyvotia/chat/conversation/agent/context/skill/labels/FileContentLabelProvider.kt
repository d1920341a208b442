package com.github.cyvotia.chat.conversation.agent.context.skill.labels

/**
 * Provides skill labels for a project file by inspecting its content.
 *
 * Implementations receive a [ProjectFile] and may use its [ProjectFile.read] to
 * analyze the file's content, returning any skill labels that apply to it.
 *
 * Register implementations in [ProjectLabelsIndicators.addFileContentIndicator]
 * to associate them with specific file names.
 */
fun interface FileContentLabelProvider {
    /**
     * Exceptions thrown here are caught by ProjectLabelsIndicators.getLabelsForFile, which then
     * uses its Labels() fallback for content labels.
     */
    fun getLabelsForFile(file: ProjectFile): List<String>
}
