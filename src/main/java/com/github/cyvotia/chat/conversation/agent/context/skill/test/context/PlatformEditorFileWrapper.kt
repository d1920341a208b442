/*
 * Adapts a PSI file to EditorFile by asking TestFinderHelper about each top-level child of the
 * file under a read action. Test status is recomputed on every access, while the URI is taken once
 * at construction. Both lookups scan every child and return a URI that differs from the one passed
 * in, so the caller can exclude the file itself.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.platform.utils.virtualFile
import com.github.cyvotia.platform.utils.runReadAction
import com.intellij.psi.PsiFile
import com.intellij.testIntegration.TestFinderHelper

internal data class PlatformEditorFileWrapper(private val currentFile: PsiFile) : EditorFile {
    /**
     * The result is true as soon as any top-level child counts as a test, and a file without
     * children is never a test.
     */
    override val isTest: Boolean get() {
        var isTest = false
        runReadAction {
            for (child in currentFile.children) {
                if (TestFinderHelper.isTest(child)) {
                    isTest = true
                    break
                }
            }
        }
        return isTest
    }

    override val uri: String = currentFile.virtualFile.uri

    override fun findSourceFileUri(testFileUri: String): String? {
        var sourceFileUri: String? = null
        runReadAction {
            // The last child with a match wins: if the first child maps to A.kt and a later one to
            // B.kt, B.kt is returned.
            currentFile.children.forEach {
                val sources = TestFinderHelper.findClassesForTest(it).mapNotNull { clazz ->
                    clazz.virtualFile?.uri
                }
                // A child without a match keeps the earlier result
                sources.firstOrNull { uri -> uri != testFileUri }?.let { uri -> sourceFileUri = uri }
            }
        }
        return sourceFileUri
    }

    override fun findTestFileUri(sourceFileUri: String): String? {
        var testFileUri: String? = null
        runReadAction {
            // This is the same scan as findSourceFileUri, run over the tests found for each child.
            currentFile.children.forEach {
                val tests = TestFinderHelper.findTestsForClass(it).mapNotNull { clazz ->
                    clazz.virtualFile?.uri
                }
                // A child without a match keeps the earlier result
                tests.firstOrNull { uri -> uri != sourceFileUri }?.let { uri -> testFileUri = uri }
            }
        }
        return testFileUri
    }
}
