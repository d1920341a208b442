/*
 * Provides project lookup and open/close notifications for a project representation T.
 */
package com.github.cyvotia.platform.utils

interface ProjectService<T> {
    fun getCurrentProject(): T
    fun getAllProjects(): List<T>
    fun onProjectOpened(handler: (T) -> Unit)
    fun onProjectClosed(handler: (T) -> Unit)
}
