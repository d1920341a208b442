package com.github.cyvotia.api

/**
 * Whether to show the welcome message on the UI when starting a query.
 */
sealed interface WelcomeMessageOption {
    /**
     * This is the default when no welcome message option is set.
     */
    object Show : WelcomeMessageOption
    object Hide : WelcomeMessageOption
}
