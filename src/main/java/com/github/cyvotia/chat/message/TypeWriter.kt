package com.github.cyvotia.chat.message

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.Timer

/**
 * A typewriter that can be used to display text at a set interval.
 *
 * Considerations:
 * - The typewriter will continue to display text until the queue is empty.
 * - The typewriter will stop once [TypewriterEventType.DONE] is processed and the on complete listeners have run.
 * - The typewriter is processed in the Swing event dispatch thread.
 * - The typewriter will display text in chunks.
 *
 * @property component The component to update.
 * @property interval The interval in milliseconds between each update.
 * @property chunkSize The number of characters to display at a time.
 * @property nonChunkableTokens The tokens that will not be chunked at all.
 * @property log The logger to use.
 */
class TypeWriter(
    private val component: UpdatableComponent,
    private val interval: Int = 50,
    private val chunkSize: Int = 10,
    private val nonChunkableTokens: Set<NonChunkableToken> = DEFAULT_NON_CHUNKABLE_TOKENS,
    private val log: Logger = GitHubLogger(TypeWriter::class.java)
) : ActionListener {

    /**
     * The Swing timer calls actionPerformed on the event dispatch thread once per interval and
     * consumes one queued event per tick. With the defaults, 100 characters become 10 chunks,
     * shown over about 500 ms.
     */
    private val timer = Timer(interval, this)
    /**
     * A concurrent queue lets events be offered from any thread while the timer polls it on the
     * event dispatch thread.
     */
    private val eventQueue = ConcurrentLinkedQueue<TypewriterEvent>()
    private val onCompleteListeners: MutableList<OnCompleteListener> = mutableListOf()
    /**
     * Read on the next tick, which sends all queued text at once and then resets the flag.
     */
    private var flush = false
    private var complete = false

    companion object {
        private val DEFAULT_NON_CHUNKABLE_TOKENS = NonChunkableTokens(NonChunkableToken.JSDOC_ANNOTATION)
    }

    /**
     * Add text to the typewriter.
     *
     * The timer will not be started if the queue is empty.
     *
     * @param newText The text to add.
     */
    fun addText(newText: String) {
        log.trace("Adding text to typewriter: $newText")
        // Empty text adds no events, but it still restarts a stopped timer if events remain
        // queued.
        if (newText.isNotEmpty()) {
            chunk(newText).forEach {
                log.trace("Adding chunk to typewriter queue: $it")
                eventQueue.offer(TypewriterEvent(it))
            }
        }
        log.trace("Done adding chunks to typewriter queue")
        if (eventQueue.isNotEmpty() && !timer.isRunning) {
            log.trace("Starting typewriter timer")
            timer.start()
        }
    }

    /**
     * Chunks the text into the given chunk size.
     *
     * Note that tokens that are not chunkable are also added to the chunks.
     *
     * @param text The text to chunk.
     * @return The chunks of text.
     */
    private fun chunk(text: String): List<String> {
        val chunks = mutableListOf<String>()
        // Assumes the found tokens are in start order and do not overlap, because offset only
        // moves forward.
        val findNonChunkableToken = nonChunkableTokens.find(text)
        if (findNonChunkableToken.isEmpty()) {
            chunks.addAll(text.chunked(chunkSize))
        } else {
            var str = text
            var offset = 0
            // offset is how much of the original text has been cut from str, so original indices
            // shift into str. For a token at 4..9: start is 4 chars, str begins at original 10,
            // and offset becomes 10.
            findNonChunkableToken.forEach { nonChunkableToken ->
                val start = str.substring(0, nonChunkableToken.startIndex - offset)
                chunks.addAll(start.chunked(chunkSize))
                // The token is queued as one event, so it is never split across ticks whatever its
                // length.
                chunks.add(nonChunkableToken.token)
                str = str.substring(nonChunkableToken.endIndex + 1 - offset)
                offset += start.length + nonChunkableToken.token.length
            }
            chunks.addAll(str.chunked(chunkSize))
        }
        return chunks
    }

    /**
     * Add a done event to the queue.
     *
     * It will only stop the typewriter once all events are processed but it won't delay the current thread.
     */
    fun done() {
        // Restarts the timer so a DONE queued after the timer stopped is still processed.
        startIfStopped()
        eventQueue.add(TypewriterEvent(type = TypewriterEventType.DONE))
        log.trace("Typewriter done signal received.")
    }

    /**
     * Flush the queue.
     *
     * This will add a done event to the queue; on the next tick all queued text is sent at once.
     *
     * The typewriter will stop after the queue is flushed.
     */
    fun flush() {
        log.trace("Typewriter flush signal received. Flushing the queue.")
        flush = true
        // The flag is set before done(), so the flush tick drops that DONE and queues a fresh one.
        done()
    }

    /**
     * Stop the typewriter, discarding any pending text.
     */
    fun stop() {
        log.trace("Typewriter stop signal received. Stopping the typewriter.")
        startIfStopped()
        // Pending text is dropped, but noMoreUpdates and the listeners still run on later ticks.
        eventQueue.clear()
        eventQueue.add(TypewriterEvent(type = TypewriterEventType.DONE))
    }

    private fun startIfStopped() {
        if (!timer.isRunning) {
            log.trace("The timer is not running. Starting the timer to finish processing.")
            timer.start()
        }
    }

    fun addOnCompleteListener(onCompleteListener: OnCompleteListener) {
        onCompleteListeners.add(onCompleteListener)
    }

    /**
     * Returns true if the queue is complete.
     */
    fun isComplete(): Boolean = complete

    /**
     * Every interval, the typewriter will poll the queue and process the next event.
     *
     * If the queue is empty, nothing happens.
     *
     * If the queue is flushed, the typewriter will clear the queue and send all the text at once.
     *
     * If the queue is complete, the typewriter will stop and set [complete] to true.
     *
     * If an exception is thrown, the typewriter will stop and set [complete] to true.
     *
     * This method is called on the Swing event dispatch thread.
     */
    override fun actionPerformed(e: ActionEvent?) {
        try {
            log.trace("Typewriter timer action performed")
            log.trace("Typewriter queue size: ${eventQueue.size}")
            log.trace("Typewriter flush: $flush")
            log.trace("Typewriter complete: $complete")
            log.trace("Typewriter timer running: ${timer.isRunning}")
            log.trace("Typewriter queue: ${eventQueue.joinToString { it.text }}")
            // An empty queue leaves the timer running; only the listener event stops it.
            if (eventQueue.isNotEmpty()) {
                if (!flush) { // If not flushing, poll the next event
                    val event = eventQueue.poll()
                    when (event.type) {
                        TypewriterEventType.ADD_TEXT -> component.updateContent(event.text)
                        TypewriterEventType.DONE -> {
                            component.noMoreUpdates()
                            // add an action to execute the on complete listeners once the queue is empty
                            eventQueue.add(TypewriterEvent(type = TypewriterEventType.EXECUTE_ON_COMPLETE_LISTENERS))
                        }
                        // This event is appended behind anything queued after DONE, so later text
                        // is still shown before the listeners run.
                        TypewriterEventType.EXECUTE_ON_COMPLETE_LISTENERS -> {
                            onCompleteListeners.forEach { it.onComplete() }
                            timer.stop()
                            complete = true
                        }
                    }
                } else { // Flush the queue and send all the text at once
                    // Queued "ab", "cd", DONE become one update "abcd". A new DONE follows on the
                    // next tick and the listeners on the tick after.
                    flush = false
                    val text =
                        eventQueue.filter { it.type === TypewriterEventType.ADD_TEXT }
                            .joinToString("") { it.text } // concat all the texts
                    component.updateContent(text)
                    eventQueue.clear()
                    // add the done event to trigger the on complete listeners to be executed
                    eventQueue.add(TypewriterEvent(type = TypewriterEventType.DONE))
                }
            }
        } catch (t: Throwable) {
            // A failure skips noMoreUpdates and any pending text, but complete still becomes true
            // on the next tick.
            log.error("Error in typewriter", t)
            eventQueue.clear()
            eventQueue.add(TypewriterEvent(type = TypewriterEventType.EXECUTE_ON_COMPLETE_LISTENERS))
        }
    }

    fun interface OnCompleteListener {
        fun onComplete()
    }
}
