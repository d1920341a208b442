/*
 * Singly linked node pairing a string id with a nullable value.
 */
package com.github.cyvotia.agent.util

internal class Node<T>(val id: String, val value: T?) {
    var next: Node<T>? = null
}
