package com.github.cyvotia.telemetry;

import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One frame of an exception's "parsedStack" in the Application Insights format.
 */
@Value
public class GitHubPanicStackFrame {
  /**
   * Position in the stack, 0 being the top.
   */
  @SerializedName("level")
  int level;

  @SerializedName("method")
  @NotNull
  String method;

  @SerializedName("assembly")
  @Nullable
  String assembly;

  @SerializedName("fileName")
  @Nullable
  String fileName;

  @SerializedName("line")
  int line;
}
