/*
 * Sends bring-your-own-key model and API key commands to the agent process and waits for each
 * reply. Write calls block the caller for up to 15 or 30 seconds. Only when a reply reports
 * success do they launch a background refresh of the model and key lists held by the local model
 * service, using the class's own coroutine scope. Model lookup reads those local lists for Azure
 * and queries the agent for every other provider.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.github.cyvotia.chat.conversation.agent.rpc.command.BYOKModelCapabilities
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.platform.utils.isSuccess
import com.github.cyvotia.util.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.CancellablePromise
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class BYOKService {

    private val agentService = CopilotAgentProcessService.getInstance()
    private val scope = CoroutineScope("BYOKService")
    
    /**
     * Holds the model and key lists that successful writes refresh.
     */
    private val modelService = BYOKModelService()

    companion object {
        // Builds a new instance on every call, so callers share no scope or model service.
        fun getInstance(): BYOKService {
            return BYOKService()
        }
    }

    fun getModelsForProvider(providerName: String): List<BYOKModel> {
        // Azure models come from the locally known BYOK models instead of the agent.
        return if(providerName == "Azure") {
            modelService
                .getBYOKModels()
                .filter { it.providerName == providerName }
        } else {
            // Waits up to 30 seconds, which converts to 30000 ms, and always asks the agent with
            // enableFetchUrl set to true.
            val response = listModels(providerName, true)
                .blockingGet(30.toDuration(DurationUnit.SECONDS).inWholeMilliseconds.toInt())
            // A null response gives an empty list rather than null.
            response?.models ?: emptyList()
        }
    }

    fun listModels(
        providerName: String? = null,
        enableFetchUrl: Boolean? = null
    ): CancellablePromise<BYOKListModelsResponse> {
        // Null arguments reach the command unchanged.
        val command = BYOKListModelsCommand(providerName, enableFetchUrl)
        return agentService.executeCommand(command) 
    }

    fun saveModel(
        providerName: String,
        modelId: String,
        isRegistered: Boolean,
        isCustomModel: Boolean,
        deploymentUrl: String? = null,
        apiKey: String? = null,
        modelCapabilities: BYOKModelCapabilities? = null
    ): CancellablePromise<BYOKSaveModelResponse> {
        val command = BYOKSaveModelCommand(
            providerName = providerName,
            modelId = modelId,
            isRegistered = isRegistered,
            isCustomModel = isCustomModel,
            deploymentUrl = deploymentUrl,
            apiKey = apiKey,
            modelCapabilities = modelCapabilities
        )
        val promise = agentService.executeCommand(command)
        // The 15-second limit becomes 15000 ms as an Int, and the caller's thread is held for that
        // long at most.
        val result = promise.blockingGet(15.toDuration(DurationUnit.SECONDS).inWholeMilliseconds.toInt())

        // Both checks must pass: the promise must have succeeded and the reply's success flag must
        // be true. A null result or a false flag skips the refresh.
        if(promise.isSuccess() && result?.success == true) {
            // Refreshing on Default keeps the caller from waiting; models are refreshed before
            // keys here.
            scope.launch(Dispatchers.Default) {
                modelService.refreshBYOKModels(true)
                modelService.refreshBYOKApiKeys()
            }
        }
        
        // The same promise is returned, so callers can read the result or failure themselves.
        return promise
    }

    fun deleteModel(providerName: String, modelId: String): CancellablePromise<BYOKDeleteModelResponse> {
        val command = BYOKDeleteModelCommand(providerName, modelId)
        val promise = agentService.executeCommand(command)
        val result = promise.blockingGet(15.toDuration(DurationUnit.SECONDS).inWholeMilliseconds.toInt())

        // Same success rule as saveModel: a null or failed reply leaves the local lists as they
        // were.
        if(promise.isSuccess() && result?.success == true) {
            scope.launch(Dispatchers.Default) {
                modelService.refreshBYOKModels(true)
                modelService.refreshBYOKApiKeys()
            }
        }

        return promise
    }

    fun saveApiKey(
        providerName: String,
        apiKey: String,
        modelId: String? = null
    ): CancellablePromise<BYOKSaveApiKeyResponse> {
        val command = BYOKSaveApiKeyCommand(
            providerName = providerName,
            apiKey = apiKey,
            modelId = modelId
        )
        val promise = agentService.executeCommand(command)
        val result = promise.blockingGet(15.toDuration(DurationUnit.SECONDS).inWholeMilliseconds.toInt())

        if(promise.isSuccess() && result?.success == true) {
            // Keys are refreshed before models here, the reverse of the model write calls.
            scope.launch(Dispatchers.Default) {
                modelService.refreshBYOKApiKeys()
                modelService.refreshBYOKModels(true)
            }
        }

        return promise
    }

    fun deleteApiKey(providerName: String): CancellablePromise<BYOKDeleteApiKeyResponse> {
        val command = BYOKDeleteApiKeyCommand(providerName)
        val promise = agentService.executeCommand(command)
        // The wait here is 30 seconds, twice that of the other writes.
        val result = promise.blockingGet(30.toDuration(DurationUnit.SECONDS).inWholeMilliseconds.toInt())

        if(promise.isSuccess() && result?.success == true) {
            scope.launch(Dispatchers.Default) {
                modelService.refreshBYOKApiKeys()
                modelService.refreshBYOKModels(true)
            }
        }

        return promise
    }
}
