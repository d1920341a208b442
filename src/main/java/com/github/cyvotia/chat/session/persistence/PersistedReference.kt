/*
 * As a sealed interface, its implementations must sit in this module and package, which lets when
 * checks over references be exhaustive.
 */
package com.github.cyvotia.chat.session.persistence

sealed interface PersistedReference
