package com.github.cyvotia.lang;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * The language of a document as the language server knows it; id is a VS Code language
 * identifier such as "java", "kotlin" or "plaintext".
 */
@Value
public class LanguageInfo {
  @NotNull
  String id;
}
