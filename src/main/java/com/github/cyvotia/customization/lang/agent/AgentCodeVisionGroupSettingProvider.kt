/*
 * Defines a code vision settings group for agent customization. It reuses the platform's default
 * settings model and changes only the language and the preview, which becomes a sample Markdown
 * file with YAML front matter listing a description and tools.
 */
package com.github.cyvotia.customization.lang.agent

import com.intellij.codeInsight.codeVision.CodeVisionProvider
import com.intellij.codeInsight.codeVision.settings.CodeVisionGroupDefaultSettingModel
import com.intellij.codeInsight.codeVision.settings.CodeVisionGroupSettingModel
import com.intellij.codeInsight.codeVision.settings.CodeVisionGroupSettingProvider
import com.intellij.lang.Language

class AgentCodeVisionGroupSettingProvider : CodeVisionGroupSettingProvider {
  override val groupId: String = "copilot.customization.agent"
  override val groupName: String = "Copilot Agent"
  override val description: String =
    "Display inline hints for Copilot Agent customization.\n- Configure available tools for the agent."

  override fun createSettingsModel(
    isEnabled: Boolean,
    providers: List<CodeVisionProvider<*>>
  ): CodeVisionGroupSettingModel {
    // The default model supplies the name, id, description and enabled state carried over below.
    // findLanguageByID returns null if no language with the "Markdown" ID is registered.
    val defaultModel = super.createSettingsModel(isEnabled, providers)

    // Override the preview text to show our agent frontmatter example
    return object : CodeVisionGroupDefaultSettingModel(
      defaultModel.name,
      defaultModel.id,
      defaultModel.description,
      Language.findLanguageByID("Markdown"),
      defaultModel.isEnabled,
      providers
    ) {
      // The preview starts with "---" and has a description and a tools key, so it matches the
      // front matter shape the providers scan.
      override val previewText: String = """---
description: 'Description of the custom chat mode.'
tools: []
---
Define the purpose of this chat mode and how AI should behave: response style, available tools, focus areas, and any mode-specific instructions or constraints."""
    }
  }
}
