/*
 * Holds one stack frame in the Gson-serialized shape that AgentErrorDetail produces; there, lineno
 * is never negative.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class AgentStackframe {

  @SerializedName("filename")
  String filename;

  @SerializedName("lineno")
  int lineno;

  @SerializedName("function")
  String function;

  @SerializedName("in_app")
  boolean inApp;
}
