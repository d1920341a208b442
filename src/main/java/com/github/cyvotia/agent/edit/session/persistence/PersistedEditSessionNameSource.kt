/*
 * Defines the stored form of a name's source, each constant carrying its string value, and
 * translates it to and from the in-memory source enum.
 */
package com.github.cyvotia.agent.edit.session.persistence

import com.github.cyvotia.agent.edit.session.EditSessionNameSource

@Suppress("unused")
enum class PersistedEditSessionNameSource(val value: String)
{
    USER("user"),

    COPILOT("copilot");

    companion object
    {
        // The input is lowercased before matching, so "User" and "USER" both give USER; any other
        // text gives null rather than an exception.
        fun fromString(str: String): PersistedEditSessionNameSource?
        {
            return when (str.lowercase())
            {
                USER.value -> USER
                COPILOT.value -> COPILOT
                else -> null
            }
        }
    }
}

/**
 * The `when` has no else branch, so adding a constant to either enum stops compilation until both
 * mapping functions handle it.
 */
fun PersistedEditSessionNameSource.toEditSessionNameSource(): EditSessionNameSource
{
    return when (this)
    {
        PersistedEditSessionNameSource.USER -> EditSessionNameSource.USER
        PersistedEditSessionNameSource.COPILOT -> EditSessionNameSource.COPILOT
    }
}

fun EditSessionNameSource.toPersistedEditSessionNameSource(): PersistedEditSessionNameSource
{
    return when (this)
    {
        EditSessionNameSource.USER -> PersistedEditSessionNameSource.USER
        EditSessionNameSource.COPILOT -> PersistedEditSessionNameSource.COPILOT
    }
}
