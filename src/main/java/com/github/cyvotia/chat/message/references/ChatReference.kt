/*
 * Sealed root type shared by the reference kinds used in chat messages.
 */
package com.github.cyvotia.chat.message.references

sealed interface ChatReference
