package com.github.cyvotia.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Removes personal data from text sent with error reports and telemetry: GitHub tokens, e-mail
 * addresses, the user's home folder and user names in paths.
 */
public final class AnonymizeUtils {
  private static final Pattern GITHUB_TOKEN = Pattern.compile("\\b(gh[pousr]_[A-Za-z0-9]{20,}|github_pat_[A-Za-z0-9_]{20,})\\b");
  private static final Pattern BEARER = Pattern.compile("(?i)(authorization:\\s*(bearer|token)\\s+)\\S+");
  private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
  /**
   * /home/name, /Users/name and C:\Users\name (either slash).
   */
  private static final Pattern USER_DIR = Pattern.compile("(?i)([/\\\\](?:home|users)[/\\\\])[^/\\\\\\s\"']+");

  private AnonymizeUtils() {
  }

  @Contract("null -> null; !null -> !null")
  @Nullable
  public static String redactPii(@Nullable String text) {
    if (text == null || text.isEmpty()) {
      return text;
    }
    String result = text;
    String home = System.getProperty("user.home");
    if (home != null && home.length() > 1) {
      result = result.replace(home, "~");
    }
    result = GITHUB_TOKEN.matcher(result).replaceAll("<token>");
    result = BEARER.matcher(result).replaceAll("$1<token>");
    result = EMAIL.matcher(result).replaceAll("<email>");
    result = USER_DIR.matcher(result).replaceAll("$1<user>");
    return result;
  }

  /**
   * A copy with every value redacted; keys are kept.
   */
  @NotNull
  public static Map<String, String> redactPii(@NotNull Map<String, String> properties) {
    Map<String, String> result = new LinkedHashMap<>();
    properties.forEach((key, value) -> result.put(key, redactPii(value)));
    return result;
  }
}
