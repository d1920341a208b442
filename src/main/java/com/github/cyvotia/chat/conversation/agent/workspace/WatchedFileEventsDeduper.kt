package com.github.cyvotia.chat.conversation.agent.workspace

class WatchedFileEventsDeduper {
    var createdEvent: WatchedFileEvent? = null
    var changedEvent: WatchedFileEvent? = null
    var deletedEvent: WatchedFileEvent? = null

    /**
     * Only the latest event of each type is kept, and arrival order across types is lost.
     */
    fun add(event: WatchedFileEvent) {
        when (event.type) {
            WatchedFileChangeType.CREATED -> createdEvent = event
            WatchedFileChangeType.CHANGED -> changedEvent = event
            WatchedFileChangeType.DELETED -> deletedEvent = event
        }
    }

    fun dedupe(): List<WatchedFileEvent> {
        val deduped = mutableListOf<WatchedFileEvent>()

        // A delete event is reported first.
        deletedEvent?.let { deduped.add(it) }

        // If it is created and changed, return the create event
        val createdOrChangedEvent = createdEvent ?: changedEvent
        createdOrChangedEvent?.let { deduped.add(it) }

        return deduped
    }
}
