/*
 * At project startup, once per application run, this maps the exact file name mcp.json to the type
 * registered for the json5 extension. An atomic flag in the companion object lets only the first
 * project do the work; later projects and unit-test runs return early. The association runs inside
 * a write action and is skipped when no JSON5 type is known or mcp.json already resolves to it.
 */
package com.github.cyvotia.mcp

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.fileTypes.ExactFileNameMatcher
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 将 mcp.json 文件的文件类型关联为 JSON5
 * 在整个应用运行期间只执行一次
 */

class McpJsonFileTypeDetector : ProjectActivity {
    companion object {
        private val hasRun = AtomicBoolean(false)
    }

    override suspend fun execute(project: Project) {
        // 在单元测试模式下跳过执行
        val isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode
        // Test mode is checked before the flag, so a test run never marks the work as done.
        if (isUnitTestMode) {
            return
        }
        
        // 只执行一次
        if (!hasRun.compareAndSet(false, true)) {
            return
        }

        // 使用 WriteAction 包裹文件类型注册操作
        WriteAction.runAndWait<RuntimeException> {
            registerMcpJsonFileType()
        }
    }

    /**
     * 注册 mcp.json 文件类型映射
     */
    private fun registerMcpJsonFileType() {
        val fileTypeRegistry = FileTypeRegistry.getInstance()
        val json5FileType = fileTypeRegistry.getFileTypeByExtension("json5")
        
        // 检查 JSON5 文件类型是否存在
        if (json5FileType.name == "UNKNOWN") {
            return
        }
        
        val fileTypeManager = FileTypeManager.getInstance()
        val mcpJsonMatcher = ExactFileNameMatcher("mcp.json")
        
        // 检查是否需要关联
        val existingFileType = fileTypeRegistry.getFileTypeByFileName("mcp.json")
        if (existingFileType.name == "UNKNOWN" || existingFileType.name != json5FileType.name) {
            fileTypeManager.associate(json5FileType, mcpJsonMatcher)
        }
    }
}
