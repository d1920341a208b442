/*
 * Gives each editor a content-exclusion action for its file, and editors without a virtual file
 * get no action.
 */
package com.github.cyvotia.status

import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.InspectionWidgetActionProvider

public class InspectionWidgetStatusProvider: InspectionWidgetActionProvider {

	override fun createAction(editor: Editor): AnAction? = editor.virtualFile?.let {
		InspectionWidgetContentExclusionAction(it.uri)
	}

}
