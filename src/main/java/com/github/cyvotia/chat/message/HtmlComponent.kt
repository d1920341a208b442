/*
 * Read-only, transparent HTML view for static chat text, built once from the html string passed
 * in, with word-wrapping, the label font, the default horizontal border and a text direction taken
 * from the chat language locale.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotChatLocale
import com.github.cyvotia.style.Style
import com.intellij.util.ui.ExtendableHTMLViewFactory
import com.intellij.util.ui.HTMLEditorKitBuilder
import java.awt.ComponentOrientation
import java.awt.Rectangle
import java.util.Locale
import javax.swing.JEditorPane
import javax.swing.UIManager
import javax.swing.text.DefaultCaret

class HtmlComponent(
   html: String = "",
   private val log: Logger = GitHubLogger(HtmlContentComponent::class.java),
   private val locale: Locale = CopilotChatLocale.getLocaleByDisplayLanguage(CopilotApplicationSettings.settings().chatNaturalLanguage),
) : JEditorPane() {

   init {
      isOpaque = false
      isEditable = false
      contentType = "text/html"
      // The word-wrap view extension lets long lines wrap to the pane width instead of widening
      // it.
      editorKit = HTMLEditorKitBuilder().withViewFactoryExtensions(ExtendableHTMLViewFactory.Extensions.WORD_WRAP).build()
      font = UIManager.getFont("Label.font")
      text = html
      border = Style.Borders.defaultHorizontalBorder
      // An empty adjustVisibility keeps caret moves from scrolling the enclosing view.
      caret = object : DefaultCaret() {
          override fun adjustVisibility(nloc: Rectangle?) {}
      }
      componentOrientation = ComponentOrientation.getOrientation(locale)
   }
}
