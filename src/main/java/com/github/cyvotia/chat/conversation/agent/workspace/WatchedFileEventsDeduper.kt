package com.github.cyvotia.chat.conversation.agent.workspace

class WatchedFileEventsDeduper {
    var createdEvent: WatchedFileEvent? = null
    var changedEvent: WatchedFileEvent? = null
    var deletedEvent: WatchedFileEvent? = null
    private var deletedLast = false

    /**
     * Only the latest event of each type is kept, and arrival order across types is lost,
     * except whether a delete event arrived last.
     */
    fun add(event: WatchedFileEvent) {
        when (event.type) {
            WatchedFileChangeType.CREATED -> createdEvent = event
            WatchedFileChangeType.CHANGED -> changedEvent = event
            WatchedFileChangeType.DELETED -> deletedEvent = event
        }
        deletedLast = event.type == WatchedFileChangeType.DELETED
    }

    fun dedupe(): List<WatchedFileEvent> {
        val deduped = mutableListOf<WatchedFileEvent>()

        // A delete event is reported first, unless it arrived last.
        if (!deletedLast) deletedEvent?.let { deduped.add(it) }

        // If it is created and changed, return the create event
        val createdOrChangedEvent = createdEvent ?: changedEvent
        createdOrChangedEvent?.let { deduped.add(it) }

        if (deletedLast) deletedEvent?.let { deduped.add(it) }

        return deduped
    }
}
