/*
 * Declares a chat query configured through a QueryOptionBuilder lambda.
 */
package com.github.cyvotia.api

import com.intellij.openapi.actionSystem.DataContext

interface CopilotChatService {
  fun query(dataContext: DataContext, options: QueryOptionBuilder.() -> Unit): Unit
}
