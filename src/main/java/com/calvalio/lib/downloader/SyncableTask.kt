package com.calvalio.lib.downloader

/**
 * Callers tell retry from failure by the Result subtype, not by the Boolean.
 */
interface SyncableTask {

    /**
     * 执行任务
     * @return [Result.Success] 任务成功执行，[Result.Retry] 任务将重试，[Result.Failure] 任务执行失败
     */
    fun execute(): Result<Boolean>
}
