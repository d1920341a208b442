/*
 * Groups two string lists, named repository and user, in one value.
 */
package com.github.cyvotia.git

data class RecentCommitMessages(
    val repository: List<String>,
    val user: List<String>,
)
