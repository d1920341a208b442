/*
 * Persists an elicitation request together with the answer the user submitted, as one flat JSON
 * object. Serialization writes nothing until the request has been submitted with data, so only
 * answered requests are kept. Deserialization rebuilds the MCPElicitationRequest field by field
 * and pairs it with the submitted map and flag.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.mcp.agent.lsp.MCPElicitationRequest
import com.github.cyvotia.mcp.agent.lsp.MCPElicitationSchema
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

/**
 * Serializer for ElicitationRequest messages
 */
object ElicitationRequestMessageContentSerializer : TypedMessageContentSerializer<MessageContent.ElicitationRequest>() {

    override val messageType: Class<MessageContent.ElicitationRequest> =
        MessageContent.ElicitationRequest::class.java

    override val messageTypeName: String = "ElicitationRequest"

    override fun serializeTyped(message: MessageContent.ElicitationRequest): String? {
        // Serialize the request data and submitted data (only if submitted)
        return if (message.isSubmitted && message.submittedData != null) {
            // Plain strings are added with addProperty. roundId, the schema and the submitted map
            // go through gson.toJsonTree, so nested and numeric values keep their JSON shape.
            val data = JsonObject().apply {
                addProperty("mcpServer", message.request.mcpServer)
                addProperty("message", message.request.message)
                addProperty("conversationId", message.request.conversationId)
                addProperty("turnId", message.request.turnId)
                addProperty("toolCallId", message.request.toolCallId)
                add("roundId", gson.toJsonTree(message.request.roundId))
                add("requestedSchema", gson.toJsonTree(message.request.requestedSchema))
                add("submittedData", gson.toJsonTree(message.submittedData))
                addProperty("isSubmitted", message.isSubmitted)
            }
            gson.toJson(data)
        } else {
            // A request that is not submitted, or whose submittedData is null, gives null instead
            // of JSON.
            null
        }
    }

    override fun deserializeTyped(serialized: String?): MessageContent.ElicitationRequest {
        require(!serialized.isNullOrEmpty()) { "Serialized content cannot be null or empty" }

        // The text must parse to a JSON object. If a key is missing, get returns null and the
        // chained asString or asNumber call then throws.
        val data = JsonParser.parseString(serialized).asJsonObject
        val request = MCPElicitationRequest(
            mcpServer = data.get("mcpServer").asString,
            message = data.get("message").asString,
            requestedSchema = gson.fromJson(
                data.get("requestedSchema"),
                MCPElicitationSchema::class.java
            ),
            conversationId = data.get("conversationId").asString,
            turnId = data.get("turnId").asString,
            toolCallId = data.get("toolCallId").asString,
            roundId = data.get("roundId").asNumber
        )
        // The TypeToken gives gson the parameterized Map<String, Any> type, which a plain class
        // literal cannot express because of type erasure.
        val submittedData = gson.fromJson<Map<String, Any>>(
            data.get("submittedData"),
            TypeToken.getParameterized(Map::class.java, String::class.java, Any::class.java).type
        )
        // Only submitted requests are ever written, so this flag reads true for anything this
        // serializer produced.
        val isSubmitted = data.get("isSubmitted").asBoolean

        return MessageContent.ElicitationRequest(
            request = request,
            submittedData = submittedData,
            isSubmitted = isSubmitted
        )
    }
}
