/*
 * Declares the logger that Fetcher uses for proxy setup and fetch errors.
 */
@file:JvmName("FetcherKt")

package com.github.cyvotia.fetch

import com.github.cyvotia.platform.utils.observability.GitHubLogger

internal val log = GitHubLogger(Fetcher::class.java)
