package com.github.cyvotia.chat.session.persistence

import java.nio.file.Path

/**
 * Project view used for persistence; id may be null while name and persistenceId never are.
 */
interface Project {
    // The ID of the Project.
    val id: String?

    // The name of the Project.
    val name: String

    // The ID used for persistence.
    val persistenceId: String

    // The previous path used for persistence.
    val oldPersistencePath: Path?

    // Get the path used for persistence.
    fun persistencePath(create: Boolean = false): Path?

    // Called when the project is closed
    fun onClose(listener: () -> Unit)
}
