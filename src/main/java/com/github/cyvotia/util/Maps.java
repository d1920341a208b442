package com.github.cyvotia.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class Maps {
  private Maps() {
  }

  /**
   * A new unmodifiable map with the entries of both; on equal keys the second map wins.
   */
  @NotNull
  public static <K, V> Map<K, V> merge(@NotNull Map<? extends K, ? extends V> first,
      @NotNull Map<? extends K, ? extends V> second) {
    Map<K, V> result = new HashMap<>(first.size() + second.size());
    result.putAll(first);
    result.putAll(second);
    return Collections.unmodifiableMap(result);
  }
}
