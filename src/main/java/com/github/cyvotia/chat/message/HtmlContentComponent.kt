/*
 * Read-only HTML pane whose content comes from a supplier function, evaluated at construction and
 * again on each refresh call, so callers can swap htmlSupplier and then refresh to re-render.
 * Clicking a link asks the user to confirm in a yes/no warning dialog, and the URL opens in the
 * browser only after they choose Continue.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotChatLocale
import com.github.cyvotia.style.Style
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.util.ui.ExtendableHTMLViewFactory
import com.intellij.util.ui.HTMLEditorKitBuilder
import java.awt.ComponentOrientation
import java.awt.Rectangle
import java.util.Locale
import javax.swing.JEditorPane
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.event.HyperlinkEvent
import javax.swing.text.DefaultCaret

class HtmlContentComponent(
   var htmlSupplier: () -> String = { "" },
   private val log: Logger = GitHubLogger(HtmlContentComponent::class.java),
   private val locale: Locale = CopilotChatLocale.getLocaleByDisplayLanguage(CopilotApplicationSettings.settings().chatNaturalLanguage),
   border: Border = Style.Borders.defaultHorizontalBorder,
) : JEditorPane() {

   init {
      isOpaque = false
      isEditable = false
      contentType = "text/html"
      editorKit = HTMLEditorKitBuilder().withViewFactoryExtensions(ExtendableHTMLViewFactory.Extensions.WORD_WRAP).build()
      font = UIManager.getFont("Label.font")
      text = htmlSupplier()
      this.border = border
      // Overriding adjustVisibility with nothing stops the caret from scrolling the parent when
      // the text is replaced.
      caret = object : DefaultCaret() {
          override fun adjustVisibility(nloc: Rectangle?) {}
      }
      componentOrientation = ComponentOrientation.getOrientation(locale)

      addHyperlinkListener { e ->
         if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
            // Dialog or browser failures are logged as warnings and swallowed, so a failed link
            // click does not escape the listener.
            try {
               if (MessageDialogBuilder.yesNo(
                     CopilotBundle.get("copilot.chat.open.url.warning.title"),
                     CopilotBundle.get("copilot.chat.open.url.warning.message", e.url),
                  ).yesText("Continue").noText("Cancel").asWarning().ask(this)
               ) BrowserUtil.browse(e.url)
            } catch (ex: Exception) {
               log.warn("Failed to open browser", ex)
            }
         }
      }
   }

   // Re-reads htmlSupplier and replaces the whole document text.
   fun refresh() {
      this.text = htmlSupplier()
   }
}
