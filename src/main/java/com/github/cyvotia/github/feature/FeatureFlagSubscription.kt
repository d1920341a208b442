/*
 * Handle returned by onFeatureFlags; unsubscribe disconnects that subscription's bus connection.
 */
package com.github.cyvotia.github.feature

interface FeatureFlagSubscription {

    fun unsubscribe()

}
