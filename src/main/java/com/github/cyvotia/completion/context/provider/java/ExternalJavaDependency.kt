/*
 * Holds the group, artifact and version coordinates of an external Java dependency.
 */
package com.github.cyvotia.completion.context.provider.java

data class ExternalJavaDependency(
    val groupId: String,
    val artifactId: String,
    val version: String
)
