/*
 * Lets a CopilotFeatureFlagsListener subscribe through the lambda-based onFeatureFlags by passing
 * it its method reference.
 */
@file:JvmName("FeatureFlagServiceKt")

package com.github.cyvotia.github.feature

import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener

fun FeatureFlagService.onFeatureFlags(listener: CopilotFeatureFlagsListener): FeatureFlagSubscription {
    return onFeatureFlags(listener::onFeatureFlags)
}
