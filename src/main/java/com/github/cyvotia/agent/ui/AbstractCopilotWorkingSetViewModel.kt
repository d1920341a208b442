/*
 * Keeps an ordered list of files, each with optional new content and an updated flag, and notifies
 * listeners registered per topic whenever that list or a file's state changes. Callers add files,
 * mark them updated with new text, then resolve or remove them. Subclasses provide the diff view
 * and the accept and discard actions, which the bulk methods and the delayed auto-approval run for
 * items still marked updated. Hooks let subclasses filter new files, build their own item type and
 * react to additions and removals before any listener runs.
 */
package com.github.cyvotia.agent.ui

import com.github.cyvotia.diff.BuiltInDiffService
import com.github.cyvotia.diff.DiffService
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotApplicationState
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class AbstractCopilotWorkingSetViewModel(val project: Project) {

    protected val diffService = DiffService.getInstance(project)
    protected val builtInDiffService = BuiltInDiffService.getInstance(project)
    protected val settings: CopilotApplicationState = CopilotApplicationSettings.settings()

    open class Item(val file: VirtualFile) {
        var updated: Boolean = false
        var content: String? = null
    }

    protected var items: MutableList<Item> = mutableListOf()
    /**
     * Listeners are stored untyped per topic, and each topic's type parameter is what lets
     * getListener cast them back.
     */
    protected var listeners: MutableMap<Topic<*>, MutableList<Any>> = mutableMapOf()

    sealed class Topic<Listener> {
        data object ItemAdded : Topic<(VirtualFile) -> Unit>()
        data object ItemRemoved : Topic<(VirtualFile) -> Unit>()
        data object ItemUpdated : Topic<(VirtualFile, String) -> Unit>()
        data object ItemUpdateResolved : Topic<(VirtualFile) -> Unit>()
        data object ItemCountChanged : Topic<() -> Unit>()
    }

    val workingSetFiles: List<VirtualFile>
        get() = items.map { it.file }

    val hasPendingUpdates: Boolean
        get() = items.any { it.updated }

    /**
     * Registers a listener at most once per topic; one that equals an already registered listener
     * is ignored, and registration order is kept.
     */
    fun <L> subscribe(topic: Topic<L>, listener: L) {
        val rawListener = listener as Any
        if (!listeners.containsKey(topic)) {
            listeners[topic] = mutableListOf(rawListener)
        } else if (!listeners[topic]!!.contains(rawListener)) {
            listeners[topic]!!.add(rawListener)
        }
    }

    @Suppress("UNCHECKED_CAST")
    protected fun <L> getListener(topic: Topic<L>): List<L> {
        // The unchecked cast holds because subscribe only stores listeners whose type matches
        // their topic.
        return listeners[topic]?.map { it as L } ?: emptyList()
    }

    fun addItem(file: VirtualFile) {
        // A file already in the list is ignored with no event; otherwise the item is appended and
        // onItemAdded runs before the ItemAdded and ItemCountChanged listeners.
        if (items.none { it.file == file } && shouldAddItem(file)) {
            val item = createItem(file)
            items.add(item)
            onItemAdded(file)
            for (listener in getListener(Topic.ItemAdded)) {
                listener(file)
            }
            for (listener in getListener(Topic.ItemCountChanged)) {
                listener()
            }
        }
    }

    protected open fun shouldAddItem(file: VirtualFile): Boolean {
        return true
    }

    protected open fun createItem(file: VirtualFile): Item {
        return Item(file)
    }

    protected open fun onItemAdded(file: VirtualFile) {
    }

    fun markItemUpdated(file: VirtualFile, newContent: String) {
        val item = items.firstOrNull { it.file == file } ?: return
        // A zero-length file counts as new, so it is marked updated without the content
        // comparison.
        val isNewFile = file.length == 0L
        // If the content is unchanged, the item is left as it was and no event fires.
        if (isNewFile || FileUtil.contentHasChanges(file, newContent)) {
            item.updated = true
            item.content = newContent
            for (listener in getListener(Topic.ItemUpdated)) {
                listener(file, newContent)
            }
        }
    }

    fun removeItem(file: VirtualFile) {
        val removed = items.removeIf { it.file == file }
        if (removed) {
            onItemRemoved(file)
            for (listener in getListener(Topic.ItemRemoved)) {
                listener(file)
            }
            for (listener in getListener(Topic.ItemCountChanged)) {
                listener()
            }
        }
    }

    protected open fun onItemRemoved(file: VirtualFile) {
    }

    fun clearItems() {
        if (items.isEmpty()) {
            return
        }
        // The list is copied and cleared first, so hooks and listeners already see it empty;
        // ItemCountChanged then fires once for the whole batch, not once per file.
        val snapshot = items.toList()
        items.clear()
        for (item in snapshot) {
            onItemRemoved(item.file)
            for (listener in getListener(Topic.ItemRemoved)) {
                listener(item.file)
            }
        }
        for (listener in getListener(Topic.ItemCountChanged)) {
            listener()
        }
    }

    val itemsCount: Int
        get() = items.size

    fun resolveItemUpdates(file: VirtualFile) {
        val item = items.firstOrNull { it.file == file } ?: return
        item.updated = false
        // Content is reset to the file's original content rather than null, so hasChanges later
        // compares against that text.
        item.content = FileUtil.getOriginalContent(file)
        for (listener in getListener(Topic.ItemUpdateResolved)) {
            listener(file)
        }
    }

    abstract fun showDiff(file: VirtualFile, forceNewDiffView: Boolean = false)
    abstract fun acceptChanges(file: VirtualFile)
    abstract fun discardChanges(file: VirtualFile)

    fun acceptAllChanges() {
        // The matching items are collected first, so the loop is not disturbed if the subclass
        // actions change the item list.
        val updatedItems = items.filter { it.updated }
        for (item in updatedItems) {
            acceptChanges(item.file)
        }
    }

    fun discardAllChanges() {
        val updatedItems = items.filter { it.updated }
        for (item in updatedItems) {
            discardChanges(item.file)
        }
    }

    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    protected fun scheduleAutoApproval(file: VirtualFile) {
        // The configured delay is given in seconds
        val autoAcceptDelay = settings.autoAcceptDelay
        // A delay of zero or less turns auto-approval off.
        if (autoAcceptDelay > 0) {
            coroutineScope.launch {
                // For example, a setting of 3 waits 3000 ms.
                delay(autoAcceptDelay * 1000L)
                // The check runs again after the wait, so a file that was resolved or removed in
                // the meantime is not accepted.
                if (hasChanges(file)) {
                    acceptChanges(file)
                }
            }
        }
    }

    fun hasChanges(file: VirtualFile): Boolean {
        // A file that is not in the list has no changes.
        val item = items.firstOrNull { it.file == file } ?: return false
        // With no stored content, only a pending diff in either diff service counts as a change.
        val newContent = item.content ?: return diffService.hasPendingDiff(file) || builtInDiffService.hasPendingDiff(
            file
        )
        return FileUtil.contentHasChanges(file, newContent)
            || diffService.hasPendingDiff(file)
            || builtInDiffService.hasPendingDiff(file)
    }
}
