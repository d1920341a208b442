/*
 * Holds regex sources matching a name, braced or bare, and #file or #tool references.
 */
package com.github.cyvotia.agent.tokens

internal object Pattern {
    const val NAME = """(\{(?<name1>[^}]+)}|(?<name2>[A-Za-z0-9._/\\-]+))"""
    const val FILE_OR_TOOL = """#(?<type>file|tool):(\{(?<name1>[^}]+)}|(?<name2>[A-Za-z0-9._/\\-]+))"""
}
