/*
 * Base for String steps; the default transform returns its input as it came.
 */
package com.github.cyvotia.chat.renderer.steps.html

import com.github.cyvotia.chat.renderer.steps.TransformationStep

abstract class HtmlStringTransformerStep : TransformationStep<String> {
    override fun transform(original: String): String {
        return original
    }
}
