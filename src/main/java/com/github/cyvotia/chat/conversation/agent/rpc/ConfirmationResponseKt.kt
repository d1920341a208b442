@file:JvmName("ConfirmationResponseKt")

package com.github.cyvotia.chat.conversation.agent.rpc
