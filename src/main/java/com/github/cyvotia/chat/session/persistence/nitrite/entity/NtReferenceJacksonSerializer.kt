/*
 * Writes a stored reference as a flat JSON object: the type field first, then the fields of the
 * concrete subclass.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer

internal class NtReferenceJacksonSerializer : StdSerializer<NtReference>(NtReference::class.java) {
    override fun serialize(value: NtReference, gen: JsonGenerator, provider: SerializerProvider) {
        gen.writeStartObject()
        gen.writeStringField("type", value.type)
        when (value) {
            is NtFileReference -> {
                gen.writeStringField("uri", value.uri)
                // The range object is passed to the generator's object serialization, and a null
                // range or uri is written as JSON null.
                gen.writeObjectField("range", value.range)
            }

            is NtWebSearchReference -> gen.writeStringField("url", value.url)
        }
        gen.writeEndObject()
    }
}
