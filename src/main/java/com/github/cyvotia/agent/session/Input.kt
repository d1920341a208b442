/*
 * Holds a query string and a caller-chosen extra value as one Pair, read back through query and
 * extra.
 */
package com.github.cyvotia.agent.session

import kotlin.jvm.JvmInline

@JvmInline
value class Input<TExtra>(val input: Pair<String, TExtra>) {
    constructor(query: String, extra: TExtra) : this(query to extra)

    val query: String
        get() = input.first

    val extra: TExtra
        get() = input.second
}
