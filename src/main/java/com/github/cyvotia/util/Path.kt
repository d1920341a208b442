/*
 * Resolves the Copilot configuration folder and creates it if it is missing. An absolute
 * XDG_CONFIG_HOME wins. On Windows the folder comes from LOCALAPPDATA, then from USERPROFILE or
 * user.home. Other systems use the home .config folder.
 */
package com.github.cyvotia.util

import com.intellij.openapi.util.SystemInfo

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

internal fun getCopilotConfigPath(): Path {
    val xdgConfigHome = System.getenv("XDG_CONFIG_HOME")
    val userHome = System.getProperty("user.home")
    val xdgConfigHomePath = xdgConfigHome?.let {
        Paths.get(xdgConfigHome)
    }
    // A relative or unset XDG_CONFIG_HOME is ignored here.
    val configPath = if (xdgConfigHomePath?.isAbsolute == true) {
        xdgConfigHomePath.resolve("github-copilot")
    } else if (SystemInfo.isWindows) {
        // If LOCALAPPDATA is unset, the path is built under AppData/Local from USERPROFILE, or
        // from user.home.
        System.getenv("LOCALAPPDATA")?.let { localAppData ->
            Paths.get(localAppData, "github-copilot/intellij")
        } ?: Paths.get(System.getenv("USERPROFILE") ?: userHome, "AppData/Local/github-copilot/intellij")
    } else {
        Paths.get(userHome, ".config/github-copilot/intellij")
    }

    // Any failure from createDirectories propagates to the caller.
    if (Files.exists(configPath).not()) {
        Files.createDirectories(configPath)
    }

    return configPath
}

/**
 * The folder of the user's global Copilot configuration; created if missing on each read.
 */
internal val copilotConfigPath: Path
    @JvmName("copilotConfigPath") get() = getCopilotConfigPath()
