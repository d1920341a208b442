/*
 * Creates a BuildLogsService that reads the text anew on each access of output. It looks up the
 * Build tool window, takes its selected content tab, finds a BuildView inside that tab's component
 * and reads the view's console text.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.build

import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.ui.component.findComponent
import com.intellij.build.BuildView
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content

fun BuildLogsService() = object: BuildLogsService {
  override val output: String?
    get() {
      // Each step ends the chain with null: no Build window, no selected tab, or no usable
      // console.
      val buildWindow = project.buildWindow ?: return null
      val build = buildWindow.selectedBuild ?: return null
      val console = build.console ?: return null

      return console.text
    }

  private val Project.buildWindow: ToolWindow?
    get() = ToolWindowManager.getInstance(this).getToolWindow("Build")

  private val ToolWindow.selectedBuild: Content?
    get() = contentManager.selectedContent

  private val Content.console: ConsoleViewImpl?
    get() {
      val component = this.component
      val view = component.findComponent<BuildView>()
      val console = view?.consoleView
      // The as? cast turns a console of any other type into null, so output is null then too.
      return console as? ConsoleViewImpl
    }
}
