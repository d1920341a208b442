package com.github.cyvotia.agent.edit.session

/**
 * Class representing the name of an [EditSession]. It tracks both the [value] and the [source]
 * of the last rename.
 */
class EditSessionName(
    value: String,
    source: EditSessionNameSource,
) {
    /**
     * Only renameByUser and renameByCopilot can change value and source.
     */
    var value: String = value
        private set
    var source: EditSessionNameSource = source
        private set

    /**
     * This method's intended usage is when the name of the session is edited by a user.
     * It will always succeed and update the value & source.
     *
     * @param newName The new Session name supplied by the user
     *
     * @return [EditSessionName] The name of the updated edit session.
     */
    fun renameByUser(newName: String): EditSessionName {
        // A user rename always applies. It marks the source USER, which blocks every later Copilot
        // rename.
        rename(newName, EditSessionNameSource.USER)
        // Returns the same instance, not a copy.
        return this
    }

    /**
     * This method's intended usage is when the name of the session is automatically generated.
     * It can be successful or not, depending on the last name update source.
     *
     * @param newName The new Session name supplied by copilot
     *
     * @return [EditSessionName] The name of the updated edit session.
     */
    fun renameByCopilot(newName: String): EditSessionName {
        // If the current source is user we need to do nothing since they've set it
        // Otherwise we proceed to rename.
        if (source.isNotUser) {
            // Skipped once a user has named the session, so an automatic name never overwrites a
            // user's choice.
            rename(newName, EditSessionNameSource.COPILOT)
        }
        return this
    }

    private fun rename(
        newName: String,
        source: EditSessionNameSource,
    ) {
        this.value = newName
        this.source = source
    }
}
