/*
 * Gives one handler per virtual file system event type, each an empty default, so a subclass
 * overrides only the kinds of change it reacts to.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent

/**
 * Listener for virtual file related events
 */
abstract class FileEventListener {

    /**
     * A rename is a VFilePropertyChangeEvent, not a content change, so it fits onPropertyChange's
     * parameter instead.
     */
    open fun onEdit(event: VFileContentChangeEvent) {}

    open fun onMove(event: VFileMoveEvent) {}

    open fun onCopy(event: VFileCopyEvent) {}

    open fun onDelete(event: VFileDeleteEvent) {}

    open fun onCreate(event: VFileCreateEvent) {}

    open fun onPropertyChange(event: VFilePropertyChangeEvent) {}
}
