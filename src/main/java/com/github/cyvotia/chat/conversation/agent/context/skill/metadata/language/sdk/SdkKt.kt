package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk
