// Stand-in for the IntelliJ Platform: Kotlin helpers of com.intellij.openapi.util (Pair destructuring, removeUserData), written from the plug-in's call sites.
@file:JvmName("UserDataKt")
package com.intellij.openapi.util

operator fun <A> Pair<A, *>.component1(): A = first

operator fun <B> Pair<*, B>.component2(): B = second

fun <T> UserDataHolder.removeUserData(key: Key<T>): T? {
    val value = getUserData(key)
    putUserData(key, null)
    return value
}
