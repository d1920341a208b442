package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager

/**
 * Base of the serializers for one [MessageContent] type.
 *
 * Stored form is an envelope `{"type": messageTypeName, "content": <serializeTyped result or null>}`,
 * so reading can tell which serializer wrote a string: [deserialize] returns null for envelopes of
 * other types, which lets [MessageContentSerializer.deserialize] try the serializers in order.
 */
abstract class TypedMessageContentSerializer<T : MessageContent> : MessageContentSerializer {

    protected val gson: Gson = GsonBuilder()
        .registerTypeHierarchyAdapter(VirtualFile::class.java, VirtualFileUrlAdapter.nullSafe())
        .create()

    abstract val messageType: Class<T>

    abstract val messageTypeName: String

    abstract fun serializeTyped(message: T): String?

    abstract fun deserializeTyped(serialized: String?): T

    override fun serialize(message: MessageContent): String {
        require(messageType.isInstance(message)) {
            "Serializer $messageTypeName cannot write ${message.javaClass.name}"
        }
        val envelope = JsonObject().apply {
            addProperty(TYPE_KEY, messageTypeName)
            addProperty(CONTENT_KEY, serializeTyped(messageType.cast(message)))
        }
        return gson.toJson(envelope)
    }

    override fun deserialize(serialized: String): MessageContent? {
        val envelope = try {
            JsonParser.parseString(serialized).takeIf { it.isJsonObject }?.asJsonObject
        } catch (e: Exception) {
            null
        } ?: return null

        val type = envelope.get(TYPE_KEY)?.takeIf { it.isJsonPrimitive }?.asString
        if (type != messageTypeName) {
            return null
        }

        val content = envelope.get(CONTENT_KEY)?.takeIf { !it.isJsonNull }?.asString
        return try {
            deserializeTyped(content)
        } catch (e: Exception) {
            LOG.warn("Failed to deserialize message content of type $messageTypeName", e)
            null
        }
    }

    /** Keeps a file (e.g. of WorkingSetData) as its URL, by which it is found again. */
    private object VirtualFileUrlAdapter : TypeAdapter<VirtualFile>() {
        override fun write(out: JsonWriter, value: VirtualFile) {
            out.value(value.url)
        }

        override fun read(reader: JsonReader): VirtualFile? = VirtualFileManager.getInstance().findFileByUrl(reader.nextString())
    }

    companion object {
        private const val TYPE_KEY = "type"
        private const val CONTENT_KEY = "content"
        private val LOG = logger<TypedMessageContentSerializer<*>>()
    }
}
