/*
 * Immutable Gson-mapped set of the text-document sync flags a client advertises; each flag is a
 * nullable Boolean, so an absent key stays null rather than becoming false.
 */
package com.github.cyvotia.lang.agent.lsp.textDocument;

import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.Nullable;

@Value
public class TextDocumentSyncClientCapabilities {
    @SerializedName(value = "dynamicRegistration") @Nullable Boolean dynamicRegistration;
    @SerializedName(value = "willSave") @Nullable Boolean willSave;
    @SerializedName(value = "willSaveWaitUntil") @Nullable Boolean willSaveWaitUntil;
    @SerializedName(value = "didSave") @Nullable Boolean didSave; //client supports sending didSave notifications
}
