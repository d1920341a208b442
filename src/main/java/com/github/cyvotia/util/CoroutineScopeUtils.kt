package com.github.cyvotia.util

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * 创建一个带有名称的协程作用域
 *
 * @param name 协程名称，用于调试和日志
 * @param dispatcher 使用的调度器，默认为 Dispatchers.Default
 * @param job 作业，默认为 SupervisorJob
 * @return 配置好的 CoroutineScope
 */
fun CoroutineScope(
    name: String,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    job: CompletableJob = SupervisorJob()
): CoroutineScope {
    // The default SupervisorJob is created on each call, so scopes never share a job. One child's
    // failure doesn't cancel its siblings.
    return CoroutineScope(dispatcher + job + CoroutineName(name))
}

/**
 * 安全取消协程作用域
 * 作用域中没有 Job 时不做任何操作
 */
fun CoroutineScope.cancelSafely() {
    // Scopes built by the function above always carry a Job.
    coroutineContext[Job]?.cancel()
}
