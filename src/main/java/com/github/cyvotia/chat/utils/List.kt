/*
 * Keeps the first occurrence of each element in its original order, using a hash set to spot
 * repeats, so [a, b, a] yields [a, b].
 */
package com.github.cyvotia.chat.utils

import java.util.ArrayList
import java.util.HashSet

/**
 * Dedupe a list of elements.
 */
fun <T> List<T>.dedupe(): List<T> {
  val seen = HashSet<T>()
  val result = ArrayList<T>()

  for (element in this) {
    if (seen.add(element)) {
      result.add(element)
    }
  }

  return result
}
