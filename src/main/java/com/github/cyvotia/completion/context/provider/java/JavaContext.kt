package com.github.cyvotia.completion.context.provider.java

/**
 * Data class representing the context of a Java file.
 * 
 * @param file The file.
 * @param javaVersion The Java version.
 * @param imports The imports.
 * @param dependencies The dependencies.
 * @param localTypes The local Java types.
 */
data class JavaContext(
    val file: String,
    val javaVersion: String?,
    val imports: String?,
    val dependencies: String?,
    val localTypes: Set<LocalJavaType>,
)
