/*
 * Editor formatting options, the tab size and whether to indent with spaces, serialized as tabSize
 * and insertSpaces.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class FormattingOptions {

    @SerializedName("tabSize")
    int tabSize;

    @SerializedName("insertSpaces")
    boolean insertSpaces;

}
