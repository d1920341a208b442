/*
 * Describes a customization file by its scope and by one of three descriptor kinds, and offers
 * ready-made presets in the companion object. Path queries branch on the descriptor kind. Static
 * and Legacy files give a relative path. Only Legacy files can enumerate paths under a base
 * directory. Customization files expose their path descriptor instead. Asking for a path that a
 * kind does not support throws IllegalStateException. Default content comes from a getter that
 * runs only when first read, so presets do not load resources until needed.
 */
package com.github.cyvotia.customization

import com.github.cyvotia.CopilotBundle
import java.nio.file.Path

class CustomizationFile(
    val scope: CustomizationFileScope,
    private val descriptor: CustomizationFileDescriptor,
    defaultContentGetter: () -> String = { "" },
) {
    // The getter runs at most once, on first read, and the result is cached. Files built without a
    // getter fall back to the empty-string lambda.
    val defaultContent: String by lazy(defaultContentGetter)

    // Static files return their stored path, and Legacy files ask their descriptor. Reading this
    // on a Customization file throws, so check customizationDescriptor before reading it.
    val relativeFilePath: Path?
        get() = when (descriptor) {
            is CustomizationFileDescriptor.Static -> descriptor.descriptor.relativePath
            is CustomizationFileDescriptor.Legacy -> descriptor.descriptor.getRelativeFilePath()
            is CustomizationFileDescriptor.Customization -> throw IllegalStateException(
                "Customization descriptor does not have a relative file path",
            )
        }

    // Only Legacy descriptors can list candidate paths under basePath. Static and Customization
    // files throw rather than returning an empty sequence.
    fun enumerateAllFilePaths(basePath: Path): Sequence<Path> {
        return when (descriptor) {
            is CustomizationFileDescriptor.Legacy -> descriptor.descriptor.enumerateAllFilePaths(basePath)
            is CustomizationFileDescriptor.Static -> throw IllegalStateException(
                "Static descriptor does not support enumerating file paths",
            )

            is CustomizationFileDescriptor.Customization -> throw IllegalStateException(
                "Customization descriptor does not support enumerating file paths",
            )
        }
    }

    // A safe cast that never throws. It returns null for Static and Legacy files, so it doubles as
    // a test for the Customization kind.
    val customizationDescriptor: CustomizationFilePathDescriptor?
        get() = (descriptor as? CustomizationFileDescriptor.Customization)?.descriptor

    // Keeps the scope but fixes the path. The new getter reads this instance's lazy
    // defaultContent, so a copy of prompt still yields the default.prompt.md text, and that text
    // is loaded at most once for the original.
    fun withRelativePath(relativePath: Path) = CustomizationFile(
        scope = scope,
        descriptor = CustomizationFileDescriptor.Static(
            StaticFilePathDescriptor(relativePath),
        ),
        defaultContentGetter = { defaultContent },
    )

    // Bundle strings are read eagerly when the presets are built, but every resource read waits
    // for the first defaultContent access.
    companion object {
        // Apart from scope, prompt and globalPrompt use identical bundle keys and the same default
        // resource.
        val prompt = CustomizationFile(
            CustomizationFileScope.Workspace,
            CustomizationFileDescriptor.Customization(
                CustomizationFilePathDescriptor(
                    fileExtension = CopilotBundle.get("copilot.customization.prompt.fileExtension"),
                    dialogMessage = CopilotBundle.get("copilot.customization.prompt.dialog.message"),
                    dialogTitle = CopilotBundle.get("copilot.customization.prompt.dialog.title"),
                ),
            ),
            { customizationResource("default.prompt.md") },
        )

        val globalPrompt = CustomizationFile(
            CustomizationFileScope.Global,
            CustomizationFileDescriptor.Customization(
                CustomizationFilePathDescriptor(
                    fileExtension = CopilotBundle.get("copilot.customization.prompt.fileExtension"),
                    dialogMessage = CopilotBundle.get("copilot.customization.prompt.dialog.message"),
                    dialogTitle = CopilotBundle.get("copilot.customization.prompt.dialog.title"),
                ),
            ),
            { customizationResource("default.prompt.md") },
        )

        // Follows the prompt pattern with instruction keys and default.instructions.md.
        // globalCustomInstruction differs from it only by the Global scope.
        val customInstruction = CustomizationFile(
            CustomizationFileScope.Workspace,
            CustomizationFileDescriptor.Customization(
                CustomizationFilePathDescriptor(
                    fileExtension = CopilotBundle.get("copilot.customization.instruction.fileExtension"),
                    dialogMessage = CopilotBundle.get("copilot.customization.instruction.dialog.message"),
                    dialogTitle = CopilotBundle.get("copilot.customization.instruction.dialog.title"),
                ),
            ),
            { customizationResource("default.instructions.md") },
        )

        val globalCustomInstruction = CustomizationFile(
            CustomizationFileScope.Global,
            CustomizationFileDescriptor.Customization(
                CustomizationFilePathDescriptor(
                    fileExtension = CopilotBundle.get("copilot.customization.instruction.fileExtension"),
                    dialogMessage = CopilotBundle.get("copilot.customization.instruction.dialog.message"),
                    dialogTitle = CopilotBundle.get("copilot.customization.instruction.dialog.title"),
                ),
            ),
            { customizationResource("default.instructions.md") },
        )

        // This is the only Legacy preset, so it is the only one on which enumerateAllFilePaths
        // works. Its character class admits letters, digits, dot, underscore, hyphen and space, so
        // "my agent.v2" fits and "a/b" does not.
        val agent = CustomizationFile(
            CustomizationFileScope.Workspace,
            CustomizationFileDescriptor.Legacy(
                LegacyCustomizationFilePathDescriptor.UserProvideFileNameViaDialog(
                    subDir = CopilotBundle.get("copilot.customization.agent.subdir"),
                    fileExtension = CopilotBundle.get("copilot.customization.agent.fileExtension"),
                    dialogMessage = CopilotBundle.get("copilot.customization.agent.dialog.message"),
                    dialogTitle = CopilotBundle.get("copilot.customization.agent.dialog.title"),
                    fileNamePattern = """[a-zA-Z0-9._\- ]+""".toRegex(),
                ),
            ),
            { customizationResource("default.agent.md") },
        )

        // The Static presets pass no getter, so their defaultContent is the empty string.
        val copilotInstruction = CustomizationFile(
            CustomizationFileScope.Workspace,
            CustomizationFileDescriptor.Static(
                StaticFilePathDescriptor("copilot-instructions.md"),
            ),
        )

        // The Global variant uses its own file name rather than reusing the workspace one.
        val globalCopilotInstruction = CustomizationFile(
            CustomizationFileScope.Global,
            CustomizationFileDescriptor.Static(
                StaticFilePathDescriptor("global-copilot-instructions.md"),
            ),
        )

        // Follows the same Static pattern for commit-message instructions, with a separate Global
        // counterpart below.
        val gitCommitInstruction = CustomizationFile(
            CustomizationFileScope.Workspace,
            CustomizationFileDescriptor.Static(
                StaticFilePathDescriptor("git-commit-instructions.md"),
            ),
        )

        val globalGitCommitInstruction = CustomizationFile(
            CustomizationFileScope.Global,
            CustomizationFileDescriptor.Static(
                StaticFilePathDescriptor("global-git-commit-instructions.md"),
            ),
        )
    }
}
