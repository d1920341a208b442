/*
 * Collects the plugin's shared styling in one singleton: pixel margins, theme-aware colors, icon
 * sizes and prebuilt Swing borders. Borders combines values from Margins and Colors, so changing a
 * margin or color changes every border built from it. Colors mostly holds JBColor light/dark
 * pairs, which resolve against the current theme each time they are painted. forUi, by contrast,
 * picks between an old-UI and a new-UI pair only once, when the enclosing object first
 * initializes. Values read through .rgb, darkVariant, UIManager or JBUI.CurrentTheme are likewise
 * snapshots taken at that first access.
 */
package com.github.cyvotia.style

import com.github.cyvotia.platform.utils.UiVersionUtil
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.UIManager
import javax.swing.border.Border

/**
 * As a Kotlin object, Style and each nested object are created once, on first access, and all
 * their properties are computed then; the Border and Color instances are shared by every component
 * that uses them.
 */
object Style {

    // Margins: outer padding / empty-border insets
    object Margins {
        /**
         * Borders uses this value as a left-only inset in both userNameBorder and
         * toolBarActionButtonPanelBorder, so changing it shifts both.
         */
        object Avatar {
            const val horizontal = 6
        }

        /**
         * These values feed most message-level borders; for example, messageHeaderBorder gets
         * insets top 16, left 12, bottom 12, right 12, and messageBorder defaults its bottom
         * padding to 20.
         */
        object Message {
            const val horizontal = 12
            const val top = 16
            const val bottom = 20
            const val header = 12
        }

        /**
         * codeBlockOuterBorderFirst, codeBlockOuterBorderLast and codeBlockOuterBorderNoVerticals
         * all keep 6 pixels on both sides and differ only in which of top and bottom get the 16.
         */
        object CodeBlock {
            const val vertical = 16
            const val horizontal = 6
        }

        /**
         * These values become the inner padding of toolBarBorder; with its 1-pixel top and bottom
         * lines, the total insets are 8 top, 9 left, 8 bottom, 9 right.
         */
        object ToolBar {
            const val horizontal = 9
            const val vertical = 7
        }

        object ChatInputPanelBorder {
            const val horizontal = 12
            const val vertical = 12
        }

        object InputArea {
            const val horizontal = 11
            const val verticalTop = 11
            const val verticalBottom = 12
        }

        object InputControlPanel {
            const val horizontal = 9
            const val vertical = 0
        }

        object FollowUp {
            const val horizontal = 12
            const val vertical = 16
        }

        object CodeBlockControlPanel {
            const val horizontal = 5
            const val vertical = 5
        }
    }

    // Colors: centralized JetBrains/JBColor helpers
    object Colors {
        // base colors
        val BLUE = JBColor(0x4976E1, 0x4976E1)
        /**
         * In JBColor(light, dark), the first value is painted under light themes and the second
         * under dark ones, chosen each time the color is used, so plain pairs like this one follow
         * theme switches.
         */
        val GREY = JBColor(0xCACCD4, 0x4F5156)

        /**
         * Later entries read this scale through .rgb or .darkVariant, which yields a fixed int
         * taken at initialization rather than a color that tracks the theme.
         */
        val GREY_1 = JBColor(0x0, 0x1E1F22)
        val GREY_2 = JBColor(0x27282E, 0x2B2D30)
        val GREY_3 = JBColor(0x383A42, 0x393B40)
        val GREY_4 = JBColor(0x494B57, 0x43454A)
        val GREY_5 = JBColor(0x5A5D6B, 0x4E5157)
        val GREY_6 = JBColor(0x6C707E, 0x5A5D63)
        val GREY_7 = JBColor(0x818594, 0x6F737A)
        val GREY_8 = JBColor(0xA8ADBD, 0x868A91)
        val GREY_9 = JBColor(0xC9CCD6, 0x9DA0A8)
        val GREY_10 = JBColor(0xD3D5DB, 0xB4B8BF)
        val GREY_11 = JBColor(0xDFE1E5, 0xCED0D6)
        val GREY_12 = JBColor(0xEBECF0, 0xDFE1E5)
        val GREY_13 = JBColor(0xF7F8FA, 0xF0F1F2)
        val GREY_14 = JBColor(0xFFFFFF, 0xffffff)

        val YELLOW_1 = JBColor(0xA46704, 0x3D3223)
        val YELLOW_2 = JBColor(0xC27D04, 0x5E4D33)
        val YELLOW_6 = JBColor(0xFED277, 0xD6AE58)
        val YELLOW_9 = JBColor(0xFFF6DE, 0xF7DE8B)
        val MESSAGE_TOOLBAR_HOVER_BACKGROUND = JBColor(0xffffff, 0x43454A)

        // common semantic colors
        val PRIMARY_TEXT = JBColor.namedColor("Label.foreground", JBColor(0x0, 0xdfe1e5))
        /**
         * forUi keeps one of the two JBColors, decided when Colors first initializes. The old-UI
         * branch is tied to the theme key "Component.infoForeground" with a grey pair as fallback.
         * The new-UI branch uses GREY_6 in light themes and GREY_9 in dark ones.
         */
        val SECONDARY_TEXT = Style.forUi(
            JBColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78)),
            JBColor(GREY_6, GREY_9)
        )

        // current file toggle colors
        val CURRENT_FILE_TOGGLE_OFF_TEXT = JBColor(0xA8ADBD, 0x868A91)
        val CURRENT_FILE_TOGGLE_ON_BACKGROUND = JBColor(0x208A3C, 0x57965C)
        val CURRENT_FILE_TOGGLE_ON_FOREGROUND = JBColor(0xffffff, 0xffffff)
        val CURRENT_FILE_TOGGLE_OFF_BACKGROUND = JBColor(0xEBECF0, 0x4E5157)
        val CURRENT_FILE_TOGGLE_OFF_FOREGROUND = JBColor(0x6C707E, 0x9DA0A8)
        val CURRENT_FILE_TOGGLE_BUTTON_COLOR = JBColor(0xC9CCD6, 0x6F737A)
        val CURRENT_FILE_TOGGLE_BORDER_COLOR = JBColor(0xA8ADBD, 0x5A5D63)

        /**
         * In the new UI this resolves to the same pair as SECONDARY_TEXT, so disabled and
         * secondary text look alike there.
         */
        val DISABLED_TEXT = Style.forUi(JBColor(0x8C8C8C, 0xB8CFE5), JBColor(GREY_6, GREY_9))
        /**
         * namedColor looks the key up in the current look-and-feel defaults and falls back to the
         * given pair when the key is absent. InlineChat.border and ChatSessionPopupSeparatorBorder
         * both build on this value.
         */
        val SEPARATOR_COLOR = JBColor.namedColor("Component.separatorColor", JBColor(Gray.xCD, Gray.x4D))
        val SELECTED_CONVERSATION = Style.forUi(JBColor(0x2675BF, 0x2F65CA), JBColor(0x3574F0, 0x3574F0))

        val multiUIGrey3 = Style.forUi(JBColor(0xF9FAFB, 0x424548), JBColor(0xEBECF0, 0x393B40))
        val errorBackground = JBColor(0xFFF7F7, 0x3A2A2A)
        val errorBorder = JBColor(0xFAD4D8, 0x5A3A3A)
        /**
         * The dark value comes from JBColor.background().darker().rgb, evaluated once at
         * initialization against whichever theme is active then. toolBarBorder,
         * chatMessageScrollPaneBorder and messageBorder's default all paint with it.
         */
        val separators = JBColor(0xD3D5DB, JBColor.background().darker().rgb)
        val followUp = JBColor(0x315FBD, 0x6B9BFA)

        /**
         * These are built from java.awt.Color objects rather than ints, with the same
         * light-then-dark order.
         */
        val samplingModelPanelBg: JBColor = JBColor(Color(0xFFF1F0), Color(0x3B1515))
        val samplingModelPanelLine: JBColor = JBColor(Color(0xCC6666), Color(0x7F3B3B))
        val samplingModelPanelForeground: JBColor = JBColor(Color(0x5F0000), Color(0xFFB4B4))

        val inputTokenBackground: JBColor = JBColor(Color(0xA0BDF8), Color(0x25324D))
        val inputTokenColor: JBColor = JBColor(Color(0x2E55A3), Color(0x99BBFF))

        // --- Nested groups ---

        object Message {
            val userMessageBackground = Style.forUi(JBColor(0xF9FAFB, 0x424548), JBColor(0xEBECF0, 0x393B40))
            val inlineCode = JBColor(0xA31615, 0xD7BA7D)
        }

        object Terminal {
            val background = Style.forUi(JBColor(0xF9FAFB, 0x2B2D30), JBColor(0xEBECF0, 0x1E1F22))
        }

        object InlineChat {
            val background = Style.forUi(JBColor(0xF9FAFB, 0x3C3F41), JBColor(0xF9FAFB, 0x2B2D30))
            /**
             * Light themes get a darker copy of SEPARATOR_COLOR made at initialization, while dark
             * themes get SEPARATOR_COLOR itself, which still resolves per theme when painted.
             * Reading Colors.SEPARATOR_COLOR forces Colors to initialize first, so the value is
             * set before it is read.
             */
            val border = JBColor(Colors.SEPARATOR_COLOR.darker(), Colors.SEPARATOR_COLOR)
        }

        object Notification {
            /**
             * These are read from JBUI.CurrentTheme.Banner once, when Notification is first
             * accessed.
             */
            val warningBackground: Color = JBUI.CurrentTheme.Banner.WARNING_BACKGROUND
            val warningBorder: Color = JBUI.CurrentTheme.Banner.WARNING_BORDER_COLOR
            val infoBackground: Color = JBUI.CurrentTheme.Banner.INFO_BACKGROUND
            val infoBorder: Color = JBUI.CurrentTheme.Banner.INFO_BORDER_COLOR
        }

        object Elicitation {
            val submitPanelBackground = JBColor(0xEBECF0, 0x393B40)
            val showMoreOrLess = JBColor(0x3574F0, 0x3574F0)
        }

        object CodeBlock {
            /**
             * The dark value is frozen from JBColor.GRAY.darker() at initialization. The three
             * code-block line borders in Borders paint with this color.
             */
            val border = JBColor(0xD3D5DB, JBColor.GRAY.darker().rgb)

            object ControlPanel {
                val backGround = Style.forUi(JBColor(0xEBEBEB, 0x444A4D), JBColor(0xF9FAFB, 0x27282E))
            }
        }

        object Diff {
            val addedBackground = Style.forUi(JBColor(0xD3E4AE, 0x465625), JBColor(0xD3E4AE, 0x465625))
            val deletedBackground = Style.forUi(JBColor(0xFFA3A3, 0x6D1212), JBColor(0xFFA3A3, 0x6D1212))
        }

        object InputArea {
            val FocusedBorder = Colors.BLUE
            val unfocusedBorder = Colors.GREY
            /**
             * In the new UI the light value is GREY_12.rgb, which resolves under the theme active
             * at initialization. Starting in a dark theme, for example, stores 0xDFE1E5 rather
             * than 0xEBECF0. The dark value is GREY_3's dark variant, 0x393B40, whatever the
             * theme.
             */
            val toolBarBackground = Style.forUi(JBColor(0xEBEBEB, 0x43474A), JBColor(Colors.GREY_12.rgb, Colors.GREY_3.darkVariant.rgb))
            val background = Style.forUi(JBColor(0xF9FAFB, 0x3C3F41), JBColor(0xF9FAFB, 0x2B2D30))

            object References {
                // This is derived the same way: the new-UI light value comes from GREY_12.rgb at
                // initialization, and the dark value is GREY_2's dark variant, 0x2B2D30.
                val background = Style.forUi(JBColor(0xF9FAFB, 0x424548), JBColor(Colors.GREY_12.rgb, Colors.GREY_2.darkVariant.rgb))
                // The old UI reuses the top-level GREY pair.
                val border = Style.forUi(GREY, JBColor(Colors.GREY_10.rgb, Colors.GREY_5.darkVariant.rgb))
            }
        }

        object PromptTemplates {
            val Selection = Colors.BLUE
            val HoveredSelection: Color = JBColor.WHITE
        }

        object Waitlist {
            val text = JBColor(0x24292F, 0xffffff)
            val buttonForeground = JBColor(0xffffff, 0xffffff)
            val buttonBackground = JBColor(0x3574F0, 0x3574F0)
        }

        object RemoteAgentAuth {
            val background = Style.forUi(JBColor(0xffffff, 0x2B2B2B), JBColor(0xffffff, 0x1E1F22))
            val border = JBColor(0xEBEBEB, 0x444A4D)
            /**
             * This is a plain Color, so light and dark themes paint the same value.
             */
            val authorizeButtonBackground = Color(0x3574F0)
        }

        object NextEditSuggestions {
            val borderLine = JBColor(Color(0x3574F0), Color(0x3574F0))
            val LineHighlighter = JBColor(Color(0x3574F0), Color(0x3574F0))
            val GutterIconBackground = JBColor(Color(0x3574F0), Color(0x3574F0))
        }

        // Suggested changes
        object SuggestedChanges {
            /**
             * Color(r, g, b) takes three components from 0 to 255, written here as hex bytes.
             */
            val labelDisabledText = JBColor(Color(0x81, 0x85, 0x94), Color(0x9D, 0xA0, 0xA8))
            val headerBackground = JBColor(Color(0xEB, 0xEC, 0xF0), Color(0x43, 0x45, 0x4A))
            val headerForeground = JBColor(Color(0x80, 0x80, 0x80), Color(0xDF, 0xE1, 0xE5))

            val removedGutterBackground = JBColor(Color(0xE5, 0x57, 0x65), Color(0x7A, 0x43, 0x43))
            val removedGutterForeground = JBColor(Color(255, 255, 255), Color(255, 255, 255))
            val removedContentBackground = JBColor(Color(0xFA, 0xD4, 0xD8), Color(0x40, 0x29, 0x29))
            val removedContentForeground = JBColor(Color(0, 0, 0), Color(0xDF, 0xE1, 0xE5))

            val addedGutterBackground = JBColor(Color(0x20, 0x8A, 0x3C), Color(0x43, 0x68, 0x46))
            val addedGutterForeground = JBColor(Color(255, 255, 255), Color(255, 255, 255))
            val addedContentBackground = JBColor(Color(0xC5, 0xE5, 0xCC), Color(0x37, 0x52, 0x39))
            val addedContentForeground = JBColor(Color(0, 0, 0), Color(0xDF, 0xE1, 0xE5))
        }

        // Coding agent UI
        object CodingAgent {
            val panelBackground = JBColor(0xffffff, 0x1E1F22)
            val panelBorder = JBColor(0xdfe1e5, 0x43454A)
            val headerBackground = JBColor(0xEBECF0, 0x393B40)
            val titleForeground = JBColor(0x383A42, 0xdfe1e5)
            val descriptionForeground = JBColor(0x6C707E, 0x9DA0A8)
            val linkForeground = JBColor(0x315FBD, 0x6B9BFA)
        }

        object SubAgent {
            val subTurnBackground = JBColor(0xEBECF0, 0x1E1F22)
        }

        // Code vision
        object CodeVision {
            val errorForeground = JBColor(0xE53935, 0xFF6B68)
        }
    }

    // Icons
    object Icons {
        object Size {
            const val small = 24
            const val large = 48
        }
    }

    // Borders and related helpers
    object Borders {
        /**
         * createLineBorder paints the same 1-pixel line on all four sides.
         */
        val codeBlockOuterBorder: Border = BorderFactory.createLineBorder(Colors.CodeBlock.border, 1)

        /**
         * The bottom edge is left out. Stacking this directly above a border without a top edge,
         * such as codeBlockOuterBorderNoTop, gives one 1-pixel line between them instead of two.
         */
        val codeBlockDiffBannerBorder: Border = BorderFactory.createMatteBorder(1, 1, 0, 1, Colors.CodeBlock.border)

        val codeBlockOuterBorderNoTop: Border = BorderFactory.createMatteBorder(0, 1, 1, 1, Colors.CodeBlock.border)

        /**
         * createEmptyBorder takes top, left, bottom, right, so this yields insets 0, 6, 16, 6; the
         * Last variant mirrors it as 16, 6, 0, 6.
         */
        val codeBlockOuterBorderFirst: Border = BorderFactory.createEmptyBorder(0, Margins.CodeBlock.horizontal, Margins.CodeBlock.vertical, Margins.CodeBlock.horizontal)

        val codeBlockOuterBorderLast: Border = BorderFactory.createEmptyBorder(Margins.CodeBlock.vertical, Margins.CodeBlock.horizontal, 0, Margins.CodeBlock.horizontal)

        val codeBlockOuterBorderNoVerticals: Border = BorderFactory.createEmptyBorder(0, Margins.CodeBlock.horizontal, 0, Margins.CodeBlock.horizontal)

        /**
         * CodeBlockControlPanel.vertical fills both the top and the right slot, giving insets 5,
         * 0, 0, 5.
         */
        val codeBlockControlPanelBorder: Border = BorderFactory.createEmptyBorder(
            Margins.CodeBlockControlPanel.vertical,
            0,
            0,
            Margins.CodeBlockControlPanel.vertical
        )

        val defaultHorizontalBorder: Border = BorderFactory.createEmptyBorder(0, Margins.Message.horizontal, 0, Margins.Message.horizontal)

        /**
         * This gives insets 4, 12, 0, 12; notificationBelowContentBorder differs only in taking
         * Message.top, 16, for the top.
         */
        val notificationBelowEmptyMessageBorder: Border = BorderFactory.createEmptyBorder(4, Margins.Message.horizontal, 0, Margins.Message.horizontal)
        val notificationBelowContentBorder: Border = BorderFactory.createEmptyBorder(Margins.Message.top, Margins.Message.horizontal, 0, Margins.Message.horizontal)

        val messageHeaderBorder: Border = BorderFactory.createEmptyBorder(Margins.Message.top, Margins.Message.horizontal, Margins.Message.header, Margins.Message.horizontal)

        // top message border
        val topMessageBorder: Border = BorderFactory.createEmptyBorder(0, 0, Margins.Message.top, 0)

        // user name border
        val userNameBorder: Border = BorderFactory.createEmptyBorder(0, Margins.Avatar.horizontal, 0, 0)

        /**
         * The outer matte draws the separator lines and the inner empty border pads inside them,
         * so content never overlaps the lines.
         */
        val toolBarBorder: Border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 1, 0, Colors.separators),
            BorderFactory.createEmptyBorder(Margins.ToolBar.vertical, Margins.ToolBar.horizontal, Margins.ToolBar.vertical, Margins.ToolBar.horizontal)
        )

        // left padding for the toolbar's action button panel
        val toolBarActionButtonPanelBorder: Border = BorderFactory.createEmptyBorder(0, Margins.Avatar.horizontal, 0, 0)

        // chat message scrollpane: separator line at bottom
        val chatMessageScrollPaneBorder: Border = BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.separators)

        // action button padding helpers
        val actionButtonBorderRight: Border = BorderFactory.createEmptyBorder(0, 0, 0, 4)
        val actionButtonBorderLeft: Border = BorderFactory.createEmptyBorder(0, 4, 0, 0)

        // chat input panel / text area / toolbar paddings
        val ChatInputPanelOutsideBorder: Border = BorderFactory.createEmptyBorder(
            Margins.ChatInputPanelBorder.vertical,
            Margins.ChatInputPanelBorder.horizontal,
            Margins.ChatInputPanelBorder.vertical,
            Margins.ChatInputPanelBorder.horizontal
        )
        /**
         * The arguments go to createEmptyBorder(top, left, bottom, right) in the order horizontal,
         * verticalTop, verticalBottom, horizontal. Top therefore takes horizontal and left takes
         * verticalTop, giving 11, 11, 12, 11.
         */
        val chatInputTextAreaInternalBorder: Border = BorderFactory.createEmptyBorder(
            Margins.InputArea.horizontal,
            Margins.InputArea.verticalTop,
            Margins.InputArea.verticalBottom,
            Margins.InputArea.horizontal
        )
        val chatInputControlPanelBorder: Border = BorderFactory.createEmptyBorder(
            0,
            Margins.InputControlPanel.horizontal,
            0,
            Margins.InputControlPanel.horizontal
        )

        // References panel
        val referencesPanelBorder: Border = BorderFactory.createEmptyBorder(-4, 8, 8, 8)

        /**
         * The bottom inset is a fixed 5 rather than a FollowUp margin, giving 16, 12, 5, 12.
         */
        val FollowUpBorder: Border = BorderFactory.createEmptyBorder(
            Margins.FollowUp.vertical,
            Margins.FollowUp.horizontal,
            5,
            Margins.FollowUp.horizontal
        )

        /**
         * The line color is read from JBUI.CurrentTheme.Banner when Borders initializes. The
         * totals are 13 top and bottom (1 line plus 12 padding) and 12 on each side.
         */
        val infoPanelBorder: Border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 1, 0, JBUI.CurrentTheme.Banner.INFO_BORDER_COLOR),
            BorderFactory.createEmptyBorder(12, 12, 12, 12)
        )

        // ===== Collapsible panels / chat message status =====
        val referencesCollapsiblePanelBorder: Border = BorderFactory.createEmptyBorder(Margins.Message.top, Margins.Message.horizontal, 4, Margins.Message.horizontal)
        /**
         * This yields 4, 12, 12, 12, the reverse of referencesCollapsiblePanelBorder's 16 top and
         * 4 bottom.
         */
        val stepsCollapsiblePanelBorder: Border = BorderFactory.createEmptyBorder(4, Margins.Message.horizontal, 12, Margins.Message.horizontal)

        // ===== Agent UI =====
        val agentRoundPanelBorder: Border = BorderFactory.createEmptyBorder(4, 0, 4, 0)
        val agentToolCallPanelBorder: Border = BorderFactory.createEmptyBorder(4, Margins.Message.horizontal, 4, Margins.Message.horizontal)

        // ===== Banner / detail panel =====
        val bannerInformationPanelBorder: Border = BorderFactory.createEmptyBorder(2, 4, 2, 4)
        val bannerDetailItemBorder: Border = BorderFactory.createEmptyBorder(0, 0, 8, 0)
        val bannerDetailItemIconBorder: Border = BorderFactory.createEmptyBorder(2, 5, 0, 2)
        val bannerDetailItemTitleBorder: Border = BorderFactory.createEmptyBorder(0, 6, 0, 0)
        val bannerDetailItemDescriptionBorder: Border = BorderFactory.createEmptyBorder(5, 6, 0, 0)

        // ===== Conversation history popup / recent conversations =====
        val ChatSessionPopupBorder: Border = BorderFactory.createEmptyBorder(8, 0, 8, 7)
        /**
         * The matte's 1-pixel top and 7-pixel left are both painted in SEPARATOR_COLOR, so the
         * left side gets a 7-pixel strip of that color. The inner padding adds 4 top and 7 left,
         * for totals of 5 top and 14 left.
         */
        val ChatSessionPopupSeparatorBorder: Border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 7, 0, 0, Colors.SEPARATOR_COLOR), BorderFactory.createEmptyBorder(4, 7, 0, 0))
        val RecentConversationsPanelBorder: Border = BorderFactory.createEmptyBorder(4, 0, 4, 0)
        val RecentConversationsPanelTitleBorder: Border = BorderFactory.createEmptyBorder(0, 12, 4, 12)
        /**
         * The left inset follows Message.horizontal, 12, while the right stays at 6.
         */
        val chatSessionOptionIconBorder: Border = BorderFactory.createEmptyBorder(0, Margins.Message.horizontal, 0, 6)
        val chatSessionOptionSecondaryTextBorder: Border = BorderFactory.createEmptyBorder(0, 6, 0, 0)
        val chatSessionOptionBorder: Border = BorderFactory.createEmptyBorder(4, 0, 4, 4)
        val allConversationComponentBorder: Border = BorderFactory.createEmptyBorder(8, 0, 8, 7)

        // ===== Auth / misc small panels =====
        val authConfirmationButtonGroupBorder: Border = BorderFactory.createEmptyBorder(-7, 0, 5, 0)
        val AuthConfirmationTitleBorder: Border = BorderFactory.createEmptyBorder(12, 16, 12, 16)
        val AuthConfirmationMessageBorder: Border = BorderFactory.createEmptyBorder(0, 16, 12, 16)

        // ===== Working set =====
        val workingSetPathBorder: Border = BorderFactory.createEmptyBorder(1, 2, 1, 2)
        val workingSetStatusDotBorder: Border = BorderFactory.createEmptyBorder(0, 2, 0, 0)

        // Parameterized helpers
        fun messageBorder(color: JBColor = Colors.separators, bottom: Int = Margins.Message.bottom): Border =
            BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, color),
                BorderFactory.createEmptyBorder(0, 0, bottom, 0)
            )

        /**
         * Unlike the vals above, this builds a new Border on every call. The 1-pixel line on all
         * sides plus the padding gives insets 5, 6, 5, 6.
         */
        fun bannerTopPanelBorder(color: Color): Border =
            BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(color),
                BorderFactory.createEmptyBorder(4, 5, 4, 5)
            )

        /**
         * This builds a new Border on every call, with no top edge. The totals are 7 top, 8 left,
         * 11 bottom and 8 right.
         */
        fun bannerDetailPanelBorder(color: Color): Border =
            BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 1, 1, 1, color),
                BorderFactory.createEmptyBorder(7, 7, 10, 7)
            )

        /**
         * This adds 5 pixels of padding on the left and right only.
         */
        object List {
            val border: Border = BorderFactory.createEmptyBorder(0, 5, 0, 5)

            object Cell {
                val noFocusBorder: Border = BorderFactory.createEmptyBorder(1, 1, 1, 1)
                // The look-and-feel lookup happens once, when Cell is first accessed, so later
                // look-and-feel changes are not reflected here.
                val focusBorder: Border = UIManager.getBorder("List.focusCellHighlightBorder")
                // UIManager.getBorder returns null when the current look and feel defines no such
                // key, so this field can be null and callers need a fallback.
                val focusSelectedBorder: Border? = UIManager.getBorder("List.focusSelectedCellHighlightBorder")
            }
        }
    }

    // Utility: picks the color variant for the new or the old UI
    private fun forUi(oldUIColor: JBColor, newUIColor: JBColor): JBColor {
        // This is evaluated once per property, during initialization, and the chosen JBColor is
        // stored; toggling the new UI later leaves stored values on the earlier choice. Nested
        // objects can call this private function because Kotlin lets nested declarations reach
        // private members of the enclosing object.
        return if (UiVersionUtil.isNewUIEnabled()) {
            newUIColor
        } else {
            oldUIColor
        }
    }
}
