/*
 * Lists the workspace folders added and removed in one change. Both lists are @NotNull, so send
 * empty lists rather than null.
 */
package com.github.cyvotia.lang.agent.lsp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

@Value
public class WorkspaceFoldersChangeEvent {

    @SerializedName("added")
    @NotNull
    List<WorkspaceFolder> added;

    @SerializedName("removed")
    @NotNull
    List<WorkspaceFolder> removed;

}
