/*
 * Declares the editor user-data key that marks an editor as a code vision preview.
 */
package com.github.cyvotia.customization.lang.agent

import com.intellij.openapi.util.Key

internal val IS_PREVIEW: Key<Boolean> = Key.create("copilot.customization.agent.codevision.isPreview")
