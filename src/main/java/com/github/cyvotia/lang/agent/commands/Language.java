/*
 * Immutable wrapper that serializes a language identifier under "languageId".
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import lombok.Value;

@Value
public class Language {
    @SerializedName("languageId")
    String languageId;
}
