/*
 * Extension shortcuts let a DirectoryMetadata build its own directory-wide or project-scoped
 * aggregate metadata.
 */
@file:JvmName("AggregateMetadataKt")

package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

fun DirectoryMetadata.aggregateDirectory(): AggregateMetadata {
    return AggregateMetadata.forDirectory(this)
}

fun DirectoryMetadata.aggregateProject(): AggregateMetadata {
    return AggregateMetadata.forProject(this)
}
