/*
 * Adds a clickable "Configure Tools…" code vision lens on the tools key of agent files, and opens
 * the tools popup for the chat mode whose URI matches the edited file. An editor qualifies if
 * IS_PREVIEW marks it as a preview or if its file already matches a cached chat mode. Clicks in
 * previews do nothing. Real clicks refresh the chat-mode list before looking the mode up again.
 */
package com.github.cyvotia.customization.lang.agent

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.chat.conversation.agent.tool.dialog.ToolsPopupController
import com.github.cyvotia.customization.lang.CustomizationCodeVisionProvider
import com.github.cyvotia.platform.utils.uri
import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.ui.model.ClickableTextCodeVisionEntry
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import org.jetbrains.yaml.psi.YAMLKeyValue
import java.awt.event.MouseEvent
import java.net.URLDecoder
import kotlin.text.Charsets
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch

class AgentCodeVisionProvider : CustomizationCodeVisionProvider() {
  companion object {
    const val ID = "copilot.customization.agent"
    const val GROUP_ID = ID
    const val NAME = "Copilot Agent"
  }

  override val id: String
    get() = ID

  override val name: String
    get() = NAME

  /**
   * Uses only the cached chat-mode list, so an agent file not yet in that list gets no lens unless
   * the editor is a preview.
   */
  override fun isApplicable(editor: Editor): Boolean {
    return editor.isPreview() || editor.getCorrelatedChatMode() != null
  }

  override fun preparePreview(editor: Editor, file: PsiFile) {
    super.preparePreview(editor, file)
    // Set after the base preparation so that preview editors pass isApplicable without a matching
    // chat mode, and so that handleClick ignores them.
    editor.putUserData(IS_PREVIEW, true)
  }

  private fun Editor.isPreview(): Boolean {
    return this.getUserData(IS_PREVIEW) == true
  }

  override fun generateLensesForTopLevelKeyPair(
    key: String,
    pair: YAMLKeyValue,
    offset: Int,
    lenses: MutableList<Pair<TextRange, CodeVisionEntry>>
  ) {
    // Only the tools key produces a lens. Its range is the whole key-value pair shifted right by
    // offset, and other keys add nothing.
    when (key) {
      "tools" -> {
        val range = pair.textRange.shiftRight(offset)
        lenses.add(range to ClickableTextCodeVisionEntry("Configure Tools…", this.id, ::handleClick))
      }
    }
  }

  private fun Editor.getCorrelatedChatMode(): ChatMode? {
    val project = project ?: return null
    val file = virtualFile ?: return null
    if (!file.isAgentFile()) return null
    val chatModeService = project.service<ChatModeService>()
    return chatModeService.chatModes.value.firstOrNull { it.uri.areSameUri(file.uri) }
  }

  private suspend fun Editor.refreshAndGetCorrelatedChatMode(): ChatMode? {
    val project = project ?: return null
    val file = virtualFile ?: return null
    if (!file.isAgentFile()) return null
    val chatModeService = project.service<ChatModeService>()
    // Unlike getCorrelatedChatMode, this asks the service to refresh first, passing a one-second
    // limit, so that a mode for a recently added file can still be found.
    chatModeService.refreshChatModesAndWait(1.seconds)
    return chatModeService.chatModes.value.firstOrNull { it.uri.areSameUri(file.uri) }
  }

  private fun String.decodeUri(): String {
    return URLDecoder.decode(this, Charsets.UTF_8.name())
  }

  /**
   * Null on either side never matches. Tries the decoded form of this and then the raw form, both
   * ignoring case, so "a%20b.agent.md" equals "A B.agent.md". Only the receiver is decoded.
   */
  private fun String?.areSameUri(other: String?): Boolean {
    if (this == null || other == null) return false
    val decoded = this.decodeUri()
    return decoded.equals(other, ignoreCase = true) || this.equals(other, ignoreCase = true)
  }

  @Suppress("UnusedParameter")
  private fun handleClick(event: MouseEvent?, editor: Editor) {
    if (editor.isPreview()) return
    val project = editor.project ?: return
    // Launched in the plugin service's coroutine scope because the lookup and showSuspend suspend.
    // A missing chat mode ends the click silently.
    CopilotPluginService.getInstance(project).coroutineScope.launch {
      val chatMode = editor.refreshAndGetCorrelatedChatMode() ?: return@launch
      ToolsPopupController(project).showSuspend(chatMode)
      // Refresh the agent file once the popup has closed
      editor.virtualFile?.refresh(false, false)
    }
  }
}
