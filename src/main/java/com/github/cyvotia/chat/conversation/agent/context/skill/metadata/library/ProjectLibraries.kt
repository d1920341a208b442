package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library

/**
 * Ordered collection of unique project libraries.
 */
class ProjectLibraries : Iterable<ProjectLibrary> {
    /** Internal ordered backing collection of libraries. */
    private val projectLibraries: MutableList<ProjectLibrary> = mutableListOf()

    /** Number of unique libraries in the collection. */
    val size: Int get() = projectLibraries.size

    /** Whether the collection contains any libraries. */
    fun isEmpty() = projectLibraries.isEmpty()

    /** Whether the collection contains at least one library. */
    val isNotEmpty get() = projectLibraries.isNotEmpty()

    /** Adds [library] if it is not already present, preserving insertion order. */
    fun add(library: ProjectLibrary): ProjectLibraries {
        // Duplicates are judged by data-class equality, so the same name with different versions
        // gives two entries.
        if (library !in projectLibraries) projectLibraries.add(library)
        return this
    }

    /** Adds every library from [libraries], respecting the uniqueness constraint. */
    fun addAll(libraries: ProjectLibraries): ProjectLibraries = apply { libraries.forEach { add(it) } }

    override fun hashCode() = projectLibraries.toSet().hashCode()
    override fun equals(other: Any?) = when {
        this === other -> true
        other?.javaClass != javaClass -> false
        else -> {
            other as ProjectLibraries

            // Order is ignored, so the same libraries added in a different order still compare
            // equal.
            projectLibraries.toSet() == other.projectLibraries.toSet()
        }
    }

    /**
     * Iteration follows insertion order.
     */
    override fun iterator(): Iterator<ProjectLibrary> = projectLibraries.iterator()
}
