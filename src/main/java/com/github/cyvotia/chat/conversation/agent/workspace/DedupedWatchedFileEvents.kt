/*
 * Groups events by URI, lets each URI's deduper collapse its events, then flattens results in
 * first-seen URI order.
 */
package com.github.cyvotia.chat.conversation.agent.workspace

class DedupedWatchedFileEvents {
    private val fileEvents = mutableMapOf<String, WatchedFileEventsDeduper>()
    
    fun add(event: WatchedFileEvent) {
        fileEvents.getOrPut(event.uri) { WatchedFileEventsDeduper() }.add(event)
    }

    fun toList(): List<WatchedFileEvent> {
        return fileEvents.values.flatMap { it.dedupe() }
    }
}
