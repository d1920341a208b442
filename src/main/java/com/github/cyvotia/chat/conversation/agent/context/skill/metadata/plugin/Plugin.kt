/*
 * Maps each plugin the code checks for to its IntelliJ plugin id, which is private and read
 * through getId by the PluginService extensions.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin

enum class Plugin(private val id: String) {

    // Languages
    GO("org.jetbrains.plugins.go"),
    JAVA("com.intellij.java"),
    KOTLIN("org.jetbrains.kotlin"),
    /**
     * Python has two separate ids, which isAnyPythonPluginEnabled checks together.
     */
    PYTHON("Pythonid"),
    PYTHON_COMMUNITY("PythonCore"),

    // Tools
    TERMINAL("org.jetbrains.plugins.terminal"),
    GIT("Git4Idea"),

    // Documents
    MARKDOWN("org.intellij.plugins.markdown"),
    YAML("org.jetbrains.plugins.yaml"),
    ;

    fun getId() = id
}
