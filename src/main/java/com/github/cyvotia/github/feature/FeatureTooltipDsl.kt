/*
 * Setters available inside the FeatureTooltip factory block; each one returns the receiver so
 * calls can be chained.
 */
package com.github.cyvotia.github.feature

import javax.swing.Icon

interface FeatureTooltipDsl {

    fun icon(value: Icon): FeatureTooltipDsl

    fun header(value: String): FeatureTooltipDsl

    fun link(text: String, url: String): FeatureTooltipDsl

}
