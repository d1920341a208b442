/*
 * Separates project aggregates from directory aggregates; isProject compares against PROJECT by
 * identity.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

enum class AggregateMetadataType {
    PROJECT,
    DIRECTORY;

    val isProject get() = this === PROJECT
}
