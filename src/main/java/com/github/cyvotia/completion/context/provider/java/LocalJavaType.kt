/*
 * The uri and definition of a local type, later added as a code snippet.
 */
package com.github.cyvotia.completion.context.provider.java

data class LocalJavaType(
    val uri: String,
    val definition: String,
)
