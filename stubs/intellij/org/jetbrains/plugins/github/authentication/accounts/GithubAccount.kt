// Stand-in for the IntelliJ Platform's GitHub plug-in: a GitHub account the IDE knows, written from the plug-in's call sites.
package org.jetbrains.plugins.github.authentication.accounts

import org.jetbrains.plugins.github.api.GithubServerPath

data class GithubAccount(val id: String, val name: String, val server: GithubServerPath)
