/*
 * Builds the settings page for Copilot customization files, where each button opens one
 * instruction, prompt or agent file for editing. createComponent lays out sections in a fixed
 * order: custom instructions, instruction files, commit instructions, prompt files and, behind a
 * feature flag, chat agents. Each section pairs a heading and description with Workspace and
 * Global buttons. A click looks up CustomizationFileService and passes it the matching
 * CustomizationFile constant. The page keeps no state of its own, so edits live in the opened
 * files rather than in this configurable.
 */
package com.github.cyvotia.settings.customization

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.customization.CustomizationFile
import com.github.cyvotia.customization.CustomizationFileService
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.ui.component.panelBuilder
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.description
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.openapi.options.Configurable
import com.intellij.ui.dsl.builder.AlignX

import javax.swing.JComponent

class CustomizationConfigurable : Configurable {

    override fun getDisplayName(): String = CopilotBundleEx.CopilotInstructionsConfigurable.displayName

    /**
     * Rows appear in the order they are declared here, so moving a row block moves it on the page.
     * The feature flag below is read only while this method runs, not on every repaint.
     */
    override fun createComponent(): JComponent = panelBuilder {
        row {
            titledSeparator("Custom Instructions") {
                // The first separator drops its gaps so the page starts flush at the top, while
                // later separators add a large top gap to mark a new major section.
                noGaps()
            }
        }

        row {
            label("Copilot Instructions") {
                // A medium gap above each label separates subsections, and the small gap on the
                // following description keeps it close to its label.
                gaps { medium { top() } }
            }
        }

        row {
            description("Configure custom instructions for GitHub Copilot to follow when generating code") {
                gaps { small { top() } }
            }
        }

        row {
            button("Workspace") {
                // The service is fetched when the button is clicked rather than when the panel is
                // built, so no reference to it is held by this component.
                CustomizationFileService.getInstance()
                    .open(CustomizationFile.copilotInstruction)
            }
            button("Global") {
                CustomizationFileService.getInstance()
                    .open(CustomizationFile.globalCopilotInstruction)
            }
        }

        row {
            label("Instruction Files") {
                gaps { medium { top() } }
            }
        }

        row {
            description("Configure .instructions.md files for specific file types or tasks") {
                gaps { small { top() } }
            }
        }

        row {
            button("Workspace") {
                CustomizationFileService.getInstance()
                    .open(CustomizationFile.customInstruction)
            }
            button("Global") {
                CustomizationFileService.getInstance()
                    .open(CustomizationFile.globalCustomInstruction)
            }
        }

        row {
            label("Git Commit Instructions") {
                gaps { medium { top() } }
            }
        }

        row {
            description("Configure custom instructions for GitHub Copilot to follow when generating commit messages") {
                gaps { small { top() } }
            }
        }

        row {
            button("Workspace") {
                CustomizationFileService.getInstance()
                    .open(CustomizationFile.gitCommitInstruction)
            }
            button("Global") {
                CustomizationFileService.getInstance()
                    .open(CustomizationFile.globalGitCommitInstruction)
            }
        }

        // Prompt files section
        row {
            titledSeparator("Prompt Files") {
                gaps { large { top() } }
            }
        }

        row {
            description("Define reusable prompts for specific tasks") {
                gaps { small { top() } }
            }
        }

        row {
            button("Workspace") {
                CustomizationFileService.getInstance()
                    .open(CustomizationFile.prompt)
            }
            button("Global") {
                CustomizationFileService.getInstance()
                    .open(CustomizationFile.globalPrompt)
            }
        }

        // Agent Files
        if (FeatureFlagManager.isCustomAgentEnabled) {
            // When the flag is off, the heading, button and table below are all left out.
            row {
                titledSeparator("Chat Agents") {
                    gaps { large { top() } }
                }
            }

            row {
                description("Define custom chat agents for Copilot Chat") {
                    gaps { small { top() } }
                }
            }

            row {
                // This section has a Workspace button only, with no Global counterpart.
                button("Workspace") {
                    CustomizationFileService.getInstance()
                        .open(CustomizationFile.agent)
                }
            }

            row {
                // A fresh AgentFilesTable is created each time the component is built, and
                // AlignX.FILL stretches it to the full row width.
                cell(AgentFilesTable().getComponent())
                    .align(AlignX.FILL)
                    .gaps { small { top() } }
            }
        }
    }

    /**
     * Returning false keeps the platform's Apply button disabled, and apply does nothing, since
     * the buttons edit files directly.
     */
    override fun isModified(): Boolean = false

    override fun apply() {}
}
