/*
 * Locates a per-user configuration directory and reads instruction text from it: two fixed-name
 * markdown files plus any files ending in .instructions.md or .prompt.md. Every read resolves the
 * directory through getConfigPath, which creates it when absent. The fixed-name readers also go
 * through getConfigFile, which creates an empty file when missing. Read failures are logged and
 * turned into a disabled InstructionsConfiguration, or into an empty or shortened list, instead of
 * being thrown.
 */
package com.github.cyvotia.copilotInstructions.service

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import java.io.File

@Service
class CopilotInstructionsConfigurationService {

    private val LOG = Logger.getInstance(CopilotInstructionsConfigurationService::class.java)

    companion object {
        // Both names are resolved directly inside the directory returned by getConfigPath.
        const val COPILOT_FILENAME = "global-copilot-instructions.md"
        const val GIT_COMMIT_FILENAME = "global-git-commit-instructions.md"

        fun getInstance(): CopilotInstructionsConfigurationService =
            ApplicationManager.getApplication()
                .getService(CopilotInstructionsConfigurationService::class.java)
    }

    /**
     * getConfigFile creates the file when it is missing, so the false branch below is reached only
     * when that creation failed; a present but empty file yields InstructionsConfiguration(true,
     * "").
     */
    fun getCopilotInstructionsFromFile(): InstructionsConfiguration {
        val configFile = getConfigFile(COPILOT_FILENAME)

        if (!configFile.exists()) {
            return InstructionsConfiguration(false, "")
        }

        return try {
            val text = configFile.readText()
            InstructionsConfiguration(true, text)
        } catch (e: Exception) {
            // The read error is logged and the result marks the file as unavailable with empty
            // text.
            LOG.error("Failed to read $COPILOT_FILENAME for Copilot Instructions", e)
            InstructionsConfiguration(false, "")
        }
    }

    /**
     * Same flow as getCopilotInstructionsFromFile, applied to the git commit instructions file.
     */
    fun getGitCommitInstructionsFromFile(): InstructionsConfiguration {
        val configFile = getConfigFile(GIT_COMMIT_FILENAME)

        if (!configFile.exists()) {
            return InstructionsConfiguration(false, "")
        }

        return try {
            val text = configFile.readText()
            InstructionsConfiguration(true, text)
        } catch (e: Exception) {
            LOG.error("Failed to read $GIT_COMMIT_FILENAME for Git Commit Instructions", e)
            InstructionsConfiguration(false, "")
        }
    }

    /**
     * Returns one entry for each non-blank *.instructions.md file directly inside the config
     * directory, in the order listFiles gives them, keyed by bare file name. For example, three
     * matching files of which one holds only whitespace yield two entries.
     */
    fun getAllGlobalInstructionFiles(): List<GlobalInstructionFile> {
        val configPath = getConfigPath()

        if (!configPath.exists()) {
            return emptyList()
        }

        return try {
            // listFiles returns null on an I/O error or when the path is not a directory; the
            // trailing elvis turns that into an empty list.
            configPath.listFiles()
                ?.filter { it.name.endsWith(".instructions.md") }
                ?.mapNotNull { file ->
                    try {
                        val text = file.readText()
                        if (text.isNotBlank()) {
                            GlobalInstructionFile(file.name, text)
                        } else {
                            null
                        }
                    } catch (e: Exception) {
                        LOG.error("Failed to read ${file.name} for Global Instruction Files", e)
                        null
                    }
                } ?: emptyList()
        } catch (e: Exception) {
            LOG.error("Failed to list global instruction files", e)
            emptyList()
        }
    }

    /**
     * Same scan as getAllGlobalInstructionFiles, but it matches *.prompt.md names and builds
     * GlobalPromptFile entries.
     */
    fun getAllGlobalPromptFiles(): List<GlobalPromptFile> {
        val configPath = getConfigPath()

        if (!configPath.exists()) {
            return emptyList()
        }

        return try {
            configPath.listFiles()
                ?.filter { it.name.endsWith(".prompt.md") }
                ?.mapNotNull { file ->
                    try {
                        val text = file.readText()
                        if (text.isNotBlank()) {
                            GlobalPromptFile(file.name, text)
                        } else {
                            null
                        }
                    } catch (e: Exception) {
                        LOG.error("Failed to read ${file.name} for Global Prompt Files", e)
                        null
                    }
                } ?: emptyList()
        } catch (e: Exception) {
            LOG.error("Failed to list global prompt files", e)
            emptyList()
        }
    }

    /**
     * Creation errors are only logged and the File is returned regardless, so callers must still
     * check exists(); defaultContent is written only to a newly created file, never to an existing
     * one.
     */
    fun getConfigFile(filename: String, defaultContent: String = ""): File {
        val configFile = File(getConfigPath(), filename)

        if (!configFile.exists()) {
            try {
                configFile.createNewFile()
                if (defaultContent.isNotEmpty()) {
                    configFile.writeText(defaultContent)
                }
            } catch (e: Exception) {
                LOG.error("Failed to create or initialize $filename", e)
            }
        }

        return configFile
    }

    /**
     * Picks the directory in priority order: an absolute XDG_CONFIG_HOME, then on Windows
     * LOCALAPPDATA, then USERPROFILE or user.home under AppData/Local, and elsewhere ~/.config.
     * For example, XDG_CONFIG_HOME=/home/u/.cfg gives /home/u/.cfg/github-copilot, without the
     * intellij subfolder that the other branches add.
     */
    private fun getConfigPath(): File {
        val xdgConfigHome = System.getenv("XDG_CONFIG_HOME")
        val userHome = System.getProperty("user.home")

        val configPath = when {
            // A relative XDG_CONFIG_HOME is ignored and falls through to the platform branches.
            xdgConfigHome != null && File(xdgConfigHome).isAbsolute -> File(xdgConfigHome, "github-copilot")
            SystemInfo.isWindows -> {

                val localAppData = System.getenv("LOCALAPPDATA")
                if (localAppData != null) {
                    File(localAppData, "github-copilot/intellij")
                } else {

                    val appData = System.getenv("USERPROFILE") ?: userHome
                    File(appData, "AppData/Local/github-copilot/intellij")
                }
            }
            else -> File(userHome, ".config/github-copilot/intellij")
        }

        // The result of mkdirs is not checked; if it fails, callers see a missing path and return
        // their empty results.
        if (!configPath.exists()) {
            configPath.mkdirs()
        }

        return configPath
    }
}
