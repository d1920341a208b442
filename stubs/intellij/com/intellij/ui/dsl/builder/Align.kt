// Stand-in for the IntelliJ Platform: alignment of a UI DSL cell within its grid slot (Align, AlignX, AlignY), written from the plug-in's call sites.
package com.intellij.ui.dsl.builder

/** Horizontal and/or vertical placement of a cell's component. */
sealed interface Align {
    companion object {
        /** Fill the slot in both directions. */
        @JvmField
        val FILL: Align = AlignBoth(AlignX.FILL, AlignY.FILL)

        /** Centre in both directions. */
        @JvmField
        val CENTER: Align = AlignBoth(AlignX.CENTER, AlignY.CENTER)
    }
}

sealed class AlignX : Align {
    object LEFT : AlignX()
    object CENTER : AlignX()
    object RIGHT : AlignX()
    object FILL : AlignX()
}

sealed class AlignY : Align {
    object TOP : AlignY()
    object CENTER : AlignY()
    object BOTTOM : AlignY()
    object FILL : AlignY()
}

internal class AlignBoth(val x: AlignX, val y: AlignY) : Align
