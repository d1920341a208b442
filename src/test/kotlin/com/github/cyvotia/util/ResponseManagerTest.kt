package com.github.cyvotia.util

import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** The waits behind tool confirmations and elicitations: one waiter's response must not block another waiter. */
class ResponseManagerTest {
    @Test
    fun `a response sent while another waiter subscribes reaches both waiters`() = runBlocking {
        val manager = ResponseManager<Int, String>(this)
        manager.startup()
        val first = async { manager.awaitResponseOrNull(1, 2.seconds) }
        delay(100)
        launch { manager.sendResponse(1, "one") }
        val second = async { manager.awaitResponseOrNull(2, 2.seconds) }
        assertEquals("one", first.await())
        manager.sendResponse(2, "two")
        assertEquals("two", second.await())
        manager.shutdown()
    }
}
