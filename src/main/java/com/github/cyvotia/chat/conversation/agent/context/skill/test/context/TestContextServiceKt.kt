/*
 * Builds the default editor and test context services. EditorService fetches the current editor's
 * PSI file through runOnEdtAndWait and wraps it, and TestContextService uses that file to fill the
 * source and test URIs.
 */
@file:JvmName("TestContextServiceKt")

package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

import com.github.cyvotia.platform.utils.currentEditor
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.platform.utils.psiFile
import com.github.cyvotia.platform.utils.runOnEdtAndWait

fun EditorService(): EditorService {
    return object : EditorService {
        override fun getCurrentFile(): EditorFile? {
            return runOnEdtAndWait {
                project.currentEditor
                    ?.psiFile
            }?.let { PlatformEditorFileWrapper(it) }
        }
    }
}

fun TestContextService(editorService: EditorService = EditorService()): TestContextService {
    return object : TestContextService {
        override fun getContext(): TestContext? {
            // No open editor file means no context at all.
            val currentFile = editorService.getCurrentFile() ?: return null
            val uri = currentFile.uri
            var sourceFileUri: String? = null
            var testFileUri: String? = null
            // isTest is read once here. One of the two fields always equals the current URI, and
            // only the other can be null when no counterpart is found.
            if (currentFile.isTest) {
                testFileUri = uri
                sourceFileUri = currentFile.findSourceFileUri(testFileUri)
            } else {
                sourceFileUri = uri
                testFileUri = currentFile.findTestFileUri(sourceFileUri)
            }
            return TestContext(uri, sourceFileUri, testFileUri)
        }
    }
}
