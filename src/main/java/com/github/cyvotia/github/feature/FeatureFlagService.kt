/*
 * Keeps a process-wide copy of the latest feature flags and lets callers follow changes published
 * on the application message bus. The companion object is the implementation. init registers a
 * single listener, guarded so it only runs once, that stores each new value. onFeatureFlags hands
 * over the current value immediately if there is one, then passes on later values that differ from
 * the last one delivered.
 */
package com.github.cyvotia.github.feature

import com.github.cyvotia.featureflags.CopilotFeatureFlags
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.platform.utils.application
import com.github.cyvotia.platform.utils.subscribe
import java.util.concurrent.atomic.AtomicBoolean

interface FeatureFlagService {

    val featureFlags: CopilotFeatureFlags?

    fun onFeatureFlags(block: (CopilotFeatureFlags) -> Unit): FeatureFlagSubscription

    companion object : FeatureFlagService {

        private val isInitialized = AtomicBoolean(false)

        private var _featureFlags: CopilotFeatureFlags? = null

        /**
         * Reads and writes lock on the companion so a value stored by the bus listener is visible
         * to other threads.
         */
        override var featureFlags: CopilotFeatureFlags?
            get() = synchronized(this) {
                _featureFlags
            }
            set(value) {
                synchronized(this) {
                    _featureFlags = value
                }
            }

        override fun onFeatureFlags(block: (CopilotFeatureFlags) -> Unit): FeatureFlagSubscription {
            // Seeds the duplicate check with the value already delivered, so the same value
            // arriving from the bus does not run block a second time.
            var previousFlags: CopilotFeatureFlags? = featureFlags?.also(block)
            val connection = application().subscribe(CopilotFeatureFlagsListener.TOPIC, CopilotFeatureFlagsListener { flags ->
                if (flags == previousFlags) return@CopilotFeatureFlagsListener
                previousFlags = flags
                block(flags)
            })
            return object : FeatureFlagSubscription {
                override fun unsubscribe() {
                    connection.disconnect()
                }
            }
        }

        fun init() {
            // compareAndSet lets only the first caller register the listener, even when several
            // threads race.
            if (isInitialized.compareAndSet(false, true)) {
                onFeatureFlags {
                    featureFlags = it
                }
            }
        }

    }

}
