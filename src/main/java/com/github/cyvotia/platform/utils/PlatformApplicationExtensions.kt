/*
 * Gives implementing types a shared logger through the companion object; the interface declares no
 * methods.
 */
package com.github.cyvotia.platform.utils

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger

interface PlatformApplicationExtensions {
    companion object {
        val log: Logger = GitHubLogger(PlatformApplicationExtensions::class.java)
    }
}
