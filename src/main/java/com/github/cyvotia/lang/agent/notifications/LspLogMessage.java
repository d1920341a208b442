package com.github.cyvotia.lang.agent.notifications;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public abstract class LspLogMessage implements LogMessage {
    /*******
    type: integer ; The message type (1 error, 2 warning, 3 info, 4 debug).
    message: string ; The actual message.
    modal: boolean
     *******/

    @SerializedName(value = "type") int messageType;
    @SerializedName(value = "message") String message;
    @SerializedName(value = "modal") Boolean modal;

    /**
     * Codes follow the type list above; any other code makes all four checks false, so
     * outputMessage logs nothing.
     */
    @Override
    public boolean isDebug() {
        return messageType == 4;
    }

    @Override
    public boolean isInfo() {
        return messageType == 3;
    }

    @Override
    public boolean isWarn() {
        return messageType == 2;
    }

    @Override
    public boolean isError() {
        return messageType == 1;
    }
}
