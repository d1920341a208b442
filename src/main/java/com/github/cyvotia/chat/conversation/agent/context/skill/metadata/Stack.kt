package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

/**
 * Construct a stack from the specified elements. The last element is at the top of the stack.
 */
internal fun <T> Stack(vararg element: T): ArrayDeque<T> = ArrayDeque(element.toList())

/**
 * Pushes an item onto the top of this stack and returns this stack.
 *
 * @param element the element to push
 * @return this stack
 */
internal fun <T> ArrayDeque<T>.push(element: T): ArrayDeque<T> {
    addLast(element)
    return this
}

/**
 * Removes an item from the top of this stack and returns the item.
 *
 * @return the top element in the stack. null if the stack is empty.
 */
internal fun <T> ArrayDeque<T>.pop(): T? = removeLastOrNull()

/**
 * Iterate over the elements until the stack is empty, calling block for each popped element.
 *
 * @param block a function to invoke for each popped element.
 */
internal inline fun <T> ArrayDeque<T>.iterate(block: (ArrayDeque<T>, T) -> Unit) {
    // Block receives the stack and may push more elements, which this loop pops newest first until
    // empty. A null element of a nullable T is removed without calling block.
    while (!isEmpty()) pop()?.let { element -> block(this, element) }
}
