package com.github.cyvotia.mcp.service

/**
 * Model identifier used as the default for sampling configuration.
 */
private const val DEFAULT_MODEL = "gpt-4.1"
