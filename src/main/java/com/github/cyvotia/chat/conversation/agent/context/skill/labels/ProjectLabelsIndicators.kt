package com.github.cyvotia.chat.conversation.agent.context.skill.labels

/**
 * Keys are stored lowercased and lookups lowercase the file name or extension, so matching ignores
 * case.
 */
internal class ProjectLabelsIndicators {

    private val fileNameIndicators = mutableMapOf<String, List<String>>()

    private val fileExtensionIndicators = mutableMapOf<String, List<String>>()

    private val fileContentIndicators = mutableMapOf<String, FileContentLabelProvider>()

    fun addFileNameIndicator(fileName: String, labels: List<String>): ProjectLabelsIndicators {
        // Registering the same key again replaces the earlier labels.
        fileNameIndicators[fileName.lowercase()] = labels
        return this
    }

    fun addFileExtensionIndicator(fileExtension: String, labels: List<String>): ProjectLabelsIndicators {
        fileExtensionIndicators[fileExtension.lowercase()] = labels
        return this
    }

    fun addFileContentIndicator(fileName: String, labelProvider: FileContentLabelProvider): ProjectLabelsIndicators {
        fileContentIndicators[fileName.lowercase()] = labelProvider
        return this
    }

    /**
     * Name, extension and content labels are concatenated in that order, and duplicates are kept.
     */
    fun getLabelsForFile(file: ProjectFile): List<String> {
        val fileNameLabels = fileNameIndicators[file.name.lowercase()] ?: Labels()

        val fileExtensionLabels = file.extension
            ?.let { fileExtensionIndicators[it.lowercase()] }
            ?: Labels()

        // A throwing content provider falls back to Labels() instead of failing the whole lookup.
        val fileContentLabels = runCatching {
            fileContentIndicators[file.name.lowercase()]?.getLabelsForFile(file) ?: Labels()
        }.getOrElse { Labels() }

        return fileNameLabels + fileExtensionLabels + fileContentLabels
    }

    companion object {
        fun init(init: ProjectLabelsIndicators.() -> Unit): ProjectLabelsIndicators =
            ProjectLabelsIndicators().also(init)
    }
}
