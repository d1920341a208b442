/*
 * Represents a rejected promise as an IllegalStateException with a fixed message.
 */
package com.github.cyvotia.platform.utils

class PromiseRejectedException  : IllegalStateException("promise was rejected")
