package com.github.cyvotia.services

import com.github.cyvotia.platform.utils.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.MessageBusConnection

import java.util.concurrent.atomic.AtomicBoolean

@Service(Service.Level.PROJECT)
class RecentFilesService(private val project: Project) {
	/**
	 * Ordered oldest to newest and holds at most 50 entries; changes happen only while this list
	 * is locked.
	 */
	private val recentFilesList = mutableListOf<VirtualFile>()
	private val recentFilesMaxLength = 50
	private val initialized = AtomicBoolean(false)
	private var connection: MessageBusConnection? = null

	init {
		// The flag makes sure the listener is subscribed at most once per instance.
		if (!initialized.getAndSet(true)) {
			connection = project.messageBus.connect()
			connection?.subscribe(
				FileEditorManagerListener.FILE_EDITOR_MANAGER,
				createListener()
			)
		}
	}

	private fun createListener() = object : FileEditorManagerListener {
		override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
			addToRecentFiles(file)
		}

		override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
			// ignore
		}

		// Switching tabs also counts as use, so an already open file moves to the newest position.
		override fun selectionChanged(event: FileEditorManagerEvent) {
			val newFile = event.newFile ?: return // ignore
			addToRecentFiles(newFile)
		}
	}

	private fun addToRecentFiles(file: VirtualFile) {
		if (!runReadAction { file.isValid }) {
			return
		}
		synchronized(recentFilesList) {
			recentFilesList.remove(file) // ensure newest files at the end
			recentFilesList.add(file)

			// drop invalid files
			recentFilesList.removeAll(::isFileInvalid)

			// trim list to max length
			while (recentFilesList.size > recentFilesMaxLength) {
				// Index 0 is the oldest entry, so a list that reaches 51 entries loses its first
				// one.
				recentFilesList.removeAt(0)
			}
		}
	}

	/**
	 * Returns a list of the most recently opened files.
	 * @param count The maximum number of files to return.
	 * @return A list of the most recently opened files, newest first.
	 */
	fun getRecentFiles(count: Int): List<VirtualFile> {
		if (recentFilesList.isEmpty()) {
			return emptyList()
		}

		// list of valid files
		val validFiles = synchronized(recentFilesList) { recentFilesList.filterNot(::isFileInvalid) }
		// newest first
		return if (count >= validFiles.size) {
			validFiles.asReversed()
		} else {
			// With 10 valid files and a count of 3, the last three are returned in reverse order.
			// A negative count throws.
			validFiles.takeLast(count).asReversed()
		}
	}

	/**
	 * After this call, no further editor events are recorded.
	 */
	fun dispose() {
		connection?.disconnect()
		connection = null
	}

	private fun isFileInvalid(file: VirtualFile) = runReadAction { !file.isValid }
}
