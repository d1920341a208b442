/*
 * Joins a dependency's coordinates with colons, so group "g", artifact "a" and version "1.0"
 * become "g:a:1.0".
 */
@file:JvmName("JavaContextKt")

package com.github.cyvotia.completion.context.provider.java

fun ExternalJavaDependency.toMavenCoordinate(): String = "$groupId:$artifactId:$version"
