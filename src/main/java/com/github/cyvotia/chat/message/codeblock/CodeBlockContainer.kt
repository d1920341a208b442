/*
 * Wraps a CodeBlockPanel in a transparent, padded panel with a vertical strip of banners above it,
 * and shows or hides the panel's control row as this container gains and loses focus.
 * setCodeBlockBanners turns code_vulnerability annotations into a warning banner and remembers
 * which detail types it has already shown. addTopComponent and removeTopComponent keep the inner
 * code block's border in step with whether any banner is present. The border helpers replace the
 * default padding with shared styles for blocks at the start, end or middle of a run.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.codeblock.banner.BannerDetail
import com.github.cyvotia.chat.message.codeblock.banner.BannerType
import com.github.cyvotia.chat.message.codeblock.banner.CodeBlockBannerComponent
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project
import com.intellij.util.ui.UIUtil

import java.awt.BorderLayout
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel

import org.jdesktop.swingx.VerticalLayout

/**
 * This component is used to display a code block within a chat, and will contain the CodeBlockPanel.
 *
 * @param markdownPartial The content of the code block
 * @param currentProject The project that the code block is in within the Intellij context
 * @param codeBlockIndex Represents the index of the codeblock within the chat message
 * @param chatMessage The chat message that the code block is in
 * @param conversationService The conversation service to be used for the code block
 */
@Suppress("UnstableApiUsage")
class CodeBlockContainer(
  markdownPartial: Markdown.MarkdownPartial,
  currentProject: Project = project,
  codeBlockIndex: Int,
  chatMessage: ChatMessage,
  conversationService: ConversationService?,
) : JPanel(
  BorderLayout()
) {
  val codeBlockPanel = CodeBlockPanel(markdownPartial, currentProject, codeBlockIndex, chatMessage, conversationService)
  /**
   * Collects every annotation that has already produced a banner; its detail types are the
   * duplicate check in setCodeBlockBanners, and nothing here clears it.
   */
  private val currentAnnotations = mutableListOf<ChatAnnotation>()
  private val bannerComponent = JPanel(VerticalLayout())

  init {
    isOpaque = false
    this.add(this.codeBlockPanel, BorderLayout.CENTER)
    this.add(this.bannerComponent, BorderLayout.NORTH)
    // The default is 16 px above and below and 6 px at the sides; noTopBorder, noBottomBorder and
    // noVerticalBorders overwrite it.
    this.border = BorderFactory.createEmptyBorder(16, 6, 16, 6)
    this.isFocusable = true
    this.addFocusListener(object : FocusAdapter() {
      override fun focusGained(e: FocusEvent?) {
        codeBlockPanel.controlPanel.isVisible = true
        super.focusGained(e)
      }

      override fun focusLost(e: FocusEvent?) {
        // The control row stays visible only if focus moves to one of its own buttons; focus
        // moving anywhere else hides it.
        val isFromChild = UIUtil.isDescendingFrom(e?.oppositeComponent, codeBlockPanel.controlPanel)
        codeBlockPanel.controlPanel.isVisible = isFromChild
        super.focusLost(e)
      }
    })
  }

  fun addTopComponent(
    component: JComponent,
  ) {
    bannerComponent.add(component)
    // While a banner sits above, the code block drops its top border so it joins the banner.
    codeBlockPanel.codeBlock.border = Style.Borders.codeBlockOuterBorderNoTop
    revalidate()
    repaint()
  }

  fun removeTopComponent(
    component: JComponent,
  ) {
    bannerComponent.remove(component)
    // The full border comes back only when the last banner has been removed.
    if (bannerComponent.components.isEmpty()) {
      codeBlockPanel.codeBlock.border = Style.Borders.codeBlockOuterBorder
    }
    revalidate()
    repaint()
  }

  fun noTopBorder() {
    this.border = Style.Borders.codeBlockOuterBorderFirst
  }

  fun noBottomBorder() {
    this.border = Style.Borders.codeBlockOuterBorderLast
  }

  fun noVerticalBorders() {
    this.border = Style.Borders.codeBlockOuterBorderNoVerticals
  }

  fun setCodeBlockBanners(annotations: List<ChatAnnotation>) {
    // Annotations are checked only against types already stored, not against each other. For
    // example, if type A was shown before and the input holds A, B and B, both B entries pass.
    val newAnnotations =
      annotations.filter { a -> a.type == "code_vulnerability" && a.details != null && !currentAnnotations.filter { d -> d.details != null }.map { d -> d.details!!.type }.contains(a.details!!.type) }

    // Returning early stops an empty warning banner from being added.
    if (newAnnotations.isEmpty()) {
      return
    }

    currentAnnotations.addAll(newAnnotations)

    addTopComponent(
      CodeBlockBannerComponent(
        BannerType.WARNING,
        vulnerabilitiesPlurality(newAnnotations),
        vulnerabilityDetails(newAnnotations)
      )
    )
  }

  /**
   * The singular key is used only when there is exactly one annotation. For example, three
   * annotations use the plural key with the count 3.
   */
  private fun vulnerabilitiesPlurality(annotations: List<ChatAnnotation>): String {
    return if (annotations.size == 1) {
      CopilotBundleEx.get("copilot.chat.message.code.block.vulnerability.singular.text", annotations.size)
    } else {
      CopilotBundleEx.get("copilot.chat.message.code.block.vulnerability.plural.text", annotations.size)
    }
  }

  private fun vulnerabilityDetails(annotations: List<ChatAnnotation>): List<BannerDetail> {
    return annotations.filter { a -> a.details != null }.map { a -> BannerDetail(a.details!!.type!!, a.details!!.description) }
  }
}
