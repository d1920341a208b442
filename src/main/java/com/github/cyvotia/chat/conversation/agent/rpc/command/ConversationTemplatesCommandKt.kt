package com.github.cyvotia.chat.conversation.agent.rpc.command
