/*
 * Holds one log line's four text fields and decides whether it passes the server and search
 * filters.
 */
package com.github.cyvotia.mcp.tools.toolWindow

// Data class for log entries
data class LogEntry(
    val timestamp: String,
    val level: String,
    val server: String,
    val message: String
) {
    /**
     * A null serverFilter passes any server; empty searchText passes everything, otherwise it must
     * appear case-insensitively in message, server or level, never timestamp, e.g. "ERR" matches
     * level "error".
     */
    fun matchesFilter(searchText: String, serverFilter: String?): Boolean {
        // Server filter
        val serverMatch = serverFilter == null || server == serverFilter

        // Search filter
        val searchMatch = searchText.isEmpty() ||
            message.contains(searchText, ignoreCase = true) ||
            server.contains(searchText, ignoreCase = true) ||
            level.contains(searchText, ignoreCase = true)

        return serverMatch && searchMatch
    }

    override fun toString(): String {
        return "[$timestamp] [$level] [$server] $message"
    }
}
