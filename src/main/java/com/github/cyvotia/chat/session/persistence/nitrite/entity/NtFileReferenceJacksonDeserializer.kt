/*
 * Reads the whole JSON object into a tree, then switches on its "type" text to fill an
 * NtFileReference (uri, range) or an NtWebSearchReference (url). A missing or unrecognised type
 * gives null rather than an error.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

/**
 * Jackson deserialiser for the [NtReference] hierarchy.
 * Reads the `"type"` discriminator and builds the matching subclass.
 */
class NtFileReferenceJacksonDeserializer : StdDeserializer<NtReference>(NtReference::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): NtReference? {
        val codec = p.codec
        // With the full tree in hand, fields can be looked up by name in any order in the input.
        val node = codec.readTree<JsonNode>(p)
        val type = node.get("type")?.asText() ?: return null

        return when (type) {
            "file" -> {
                val uri = node.get("uri")?.asText()
                // The same codec decodes the range into the nested NtFileReferenceRange data
                // class.
                val range = codec.treeToValue(node.get("range"), NtFileReferenceRange::class.java)

                NtFileReference().also {
                    it.uri = uri; it.range = range
                }
            }

            "web_search" -> {
                val url = node.get("url")?.asText()
                NtWebSearchReference().also {
                    it.url = url
                }
            }

            // Unknown discriminators return null.
            else -> null
        }
    }
}
