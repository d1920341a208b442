package com.github.cyvotia.agent.message.markdown

import com.github.cyvotia.platform.utils.toHexString
import com.github.cyvotia.style.Style

private fun getMarkdownCss(): String = """
    ol li p {
        margin-top: 0;
    }
    code {
        color: #${Style.Colors.Message.inlineCode.toHexString()};
    }
""".trimIndent()
