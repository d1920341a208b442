/*
 * A Gson-mapped flag telling whether workspace folders are supported.
 */
package com.github.cyvotia.lang.agent.lsp;

import com.google.gson.annotations.SerializedName;

import lombok.Value;

@Value
public class WorkspaceCapabilities {

    @SerializedName("workspaceFolders")
    boolean workspaceFolders;

}
