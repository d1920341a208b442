package com.github.cyvotia.lang.agent.rpc;

import com.github.cyvotia.chat.conversation.agent.context.skill.build.BuildLogsResponse;
import com.github.cyvotia.chat.conversation.agent.context.skill.runtime.RuntimeLogsResponse;
import com.github.cyvotia.chat.conversation.agent.rpc.Precondition;
import com.github.cyvotia.chat.conversation.agent.rpc.Reference;
import com.github.cyvotia.chat.conversation.agent.workspace.WatchedFileChangeType;
import com.github.cyvotia.lang.agent.lsp.VirtualFileUri;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JSON-RPC 2.0 (de)serialization shared by the agent connection and the notification listeners.
 * One Gson instance carries every type adapter the protocol types declare.
 */
public final class JsonRPC {
    private static final String VERSION = "2.0";

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(VirtualFileUri.class, new VirtualFileUri.TypeAdapter())
            .registerTypeAdapter(Precondition.class, Precondition.typeAdapter)
            .registerTypeAdapter(Reference.class, Reference.typeAdapter)
            .registerTypeAdapter(WatchedFileChangeType.class, WatchedFileChangeType.typeAdapter)
            .registerTypeAdapter(RuntimeLogsResponse.class, RuntimeLogsResponse.typeAdapter)
            .registerTypeAdapter(BuildLogsResponse.class, BuildLogsResponse.typeAdapter)
            .disableHtmlEscaping()
            .create();

    private JsonRPC() {
    }

    @NotNull
    public static Gson getGson() {
        return GSON;
    }

    /**
     * Converts a "result" or "params" element into the given class. A JSON null (or no element)
     * gives null; kotlin.Unit results give Unit whatever the server sent.
     */
    @SuppressWarnings("unchecked")
    public static <T> T parseResponse(@Nullable JsonElement element, @NotNull Class<T> type) {
        return (T) parseResponse(element, (Type) type);
    }

    @SuppressWarnings("unchecked")
    public static <T> T parseResponse(@Nullable JsonElement element, @NotNull Type type) {
        if (type == Unit.class) {
            return (T) Unit.INSTANCE;
        }
        if (type == Void.class || type == void.class || element == null || element.isJsonNull()) {
            return null;
        }
        if (type == JsonElement.class) {
            return (T) element;
        }
        return GSON.fromJson(element, type);
    }

    @NotNull
    public static JsonElement parseMessage(@NotNull String json) {
        return JsonParser.parseString(json);
    }

    @NotNull
    public static JsonElement toJsonTree(@Nullable Object value) {
        return value == null ? JsonNull.INSTANCE : GSON.toJsonTree(value);
    }

    /**
     * {@code {"jsonrpc":"2.0","id":id,"method":name,"params":command}}
     */
    @NotNull
    public static String serializeCommand(int id, @NotNull String name, @NotNull JsonRpcCommand<?> command) {
        JsonObject message = new JsonObject();
        message.addProperty("jsonrpc", VERSION);
        message.addProperty("id", id);
        message.addProperty("method", name);
        message.add("params", GSON.toJsonTree(command));
        return write(message);
    }

    /**
     * {@code {"jsonrpc":"2.0","method":name,"params":notification}}
     */
    @NotNull
    public static String serializeNotification(@NotNull String name, @NotNull JsonRpcNotification notification) {
        JsonObject message = new JsonObject();
        message.addProperty("jsonrpc", VERSION);
        message.addProperty("method", name);
        message.add("params", GSON.toJsonTree(notification));
        return write(message);
    }

    /**
     * {@code {"jsonrpc":"2.0","id":id,"result":result}} or {@code {"jsonrpc":"2.0","id":id,"error":{...}}}.
     * The result member is written even when it is null, as JSON-RPC requires.
     */
    @NotNull
    public static String serializeResponse(@NotNull JsonRpcClientResponse response) {
        JsonObject message = new JsonObject();
        message.addProperty("jsonrpc", VERSION);
        message.add("id", response.getId());
        if (response.getError() != null) {
            message.add("error", GSON.toJsonTree(response.getError()));
        } else {
            message.add("result", toJsonTree(response.getResult()));
        }
        return write(message);
    }

    /**
     * Nulls inside params and results were already dropped by the tree conversion. JsonElement's
     * own writer keeps null members, so the explicit top-level null result survives.
     */
    @NotNull
    private static String write(@NotNull JsonObject message) {
        return message.toString();
    }
}
