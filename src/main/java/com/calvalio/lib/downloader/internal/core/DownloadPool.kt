/*
 * Keeps a single process-wide pool of download tasks: waiting tasks sit in a priority queue,
 * started tasks in a map keyed by task id, and tasks parked for network reasons in a pending list,
 * with one read-write lock guarding all three plus the map of submitted runnables. enqueue rejects
 * conflicting tasks, saves main tasks to the database and asks the scheduler to move the queue
 * head into the work map and onto the single or multi-block executor for its type. finishTask,
 * pendingTask and recycleTask take a task out of these structures, may rebuild an interrupted main
 * task and then schedule again. execute instead runs a task on the caller's thread, tracked only
 * in a separate concurrent map. initialize must run first; until it does, every database step is
 * skipped through the null DAOs.
 */
package com.calvalio.lib.downloader.internal.core

import android.content.Context
import androidx.collection.ArrayMap
import com.calvalio.lib.downloader.DownloadFile
import com.calvalio.lib.downloader.Result
import com.calvalio.lib.downloader.Task
import com.calvalio.lib.downloader.TaskFactory
import com.calvalio.lib.downloader.TaskManager
import com.calvalio.lib.downloader.annotation.DownloadPriority
import com.calvalio.lib.downloader.annotation.TaskType
import com.calvalio.lib.downloader.internal.DownloadRuntime
import com.calvalio.lib.downloader.internal.Logger
import com.calvalio.lib.downloader.internal.TaskWrapper
import com.calvalio.lib.downloader.internal.db.DownloadDaoProxy
import com.calvalio.lib.downloader.internal.db.TaskRecordDaoHelper
import com.calvalio.lib.downloader.internal.db.mapTo
import com.calvalio.lib.downloader.internal.db.toSpec
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import com.calvalio.lib.downloader.internal.spec.isAllowBreakContinuing
import com.calvalio.lib.downloader.internal.spec.isDisallowPersistent
import com.calvalio.lib.downloader.internal.spec.taskId
import com.calvalio.lib.base.utils.ProcessUtils2
import com.calvalio.lib.downloader.thread.HandlerThreads
import java.util.LinkedList
import java.util.PriorityQueue
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

class DownloadPool : TaskManager {

    companion object {
        private const val TAG = "GscDownloadPool"
        private const val QUEUE_INITIAL_CAPACITY = 10
        /**
         * The instance is created inside a nested object, so construction happens once under JVM
         * class initialization.
         */
        val INSTANCE: DownloadPool = SingletonHolder.INSTANCE
    }

    private object SingletonHolder {
        val INSTANCE = DownloadPool()
    }

    /**
     * Both stay null until initialize; every use goes through a safe call, so earlier calls do
     * nothing.
     */
    private var mDownloadDao: DownloadDaoProxy? = null
    private var mTaskRecordDaoHelper: TaskRecordDaoHelper? = null

    /**
     * Executors are read from DownloadRuntime only on first use, not when the pool is constructed.
     */
    private val mSingleTaskExecutor: ThreadPoolExecutor by lazy {
        DownloadRuntime.singlePoolExecutor
    }

    private val mMultiTaskExecutor: ThreadPoolExecutor by lazy {
        DownloadRuntime.multiPoolExecutor
    }

    /**
     * The priority queue, work map, pending list and scheduler map are plain non-thread-safe
     * collections, so every read or change of them happens under this lock.
     */
    private val mQueueLock: ReentrantReadWriteLock = ReentrantReadWriteLock()
    private val mQueueWriteLock = mQueueLock.writeLock()
    private val mQueueReadLock = mQueueLock.readLock()

    /**
     * Ordering comes from the tasks' natural ordering; a change to a queued task's priority does
     * not reorder it in place, which is why lowerPriority removes and re-offers.
     */
    private val mPriorityQueue = PriorityQueue<DownloadTask<*>>(QUEUE_INITIAL_CAPACITY)

    /**
     * Holds each task after scheduleTask polls it and until it is recycled or moved to pending.
     */
    private val mWorkTaskMap = ArrayMap<String, DownloadTask<*>>()

    /**
     * Filled by pendingTask; tryResumePendingTask drains the tasks whose network policy is
     * currently allowed.
     */
    private val mPendingTaskQueue = LinkedList<DownloadTask<*>>()

    /**
     * Keeps the Runnable handed to the executor per task, so ThreadPoolExecutor.remove can drop it
     * if it has not started yet.
     */
    private val mSchedulerTaskMap = ArrayMap<DownloadTask<*>, Runnable>()

    // 立即执行的任务列表
    private val mSyncWorkingTaskMap = ConcurrentHashMap<String, Task>()

    /**
     * A copy-on-write list lets listeners be added or removed while dispatchPoolEvent is
     * iterating.
     */
    private var mPoolListeners = CopyOnWriteArrayList<TaskPoolListener>()

    /**
     * Every callback has an empty default body, so an implementer overrides only the events it
     * needs.
     */
    interface TaskPoolListener {
        fun onTaskEnqueue(task: DownloadTask<*>) {}
        fun onTaskPending(task: DownloadTask<*>) {}
        fun onTaskRecycled(task: DownloadTask<*>) {}
    }

    /**
     * The DAOs are assigned before loading because the loading block reads mDownloadDao.
     */
    fun initialize(appContext: Context, taskFactory: TaskFactory) {
        mDownloadDao = DownloadDaoProxy(appContext)
        mTaskRecordDaoHelper = TaskRecordDaoHelper(appContext)
        loadTaskAndEnqueue(taskFactory)
        clearTaskRecord()
    }

    /**
     * 清理任务处理记录
     */
    private fun clearTaskRecord() {
        // Only the main process clears records; other processes leave them alone.
        if (!ProcessUtils2.isMainProcess()) return
        HandlerThreads.runOn(HandlerThreads.DATABASE) {
            mTaskRecordDaoHelper?.clearRecord(0)
        }
    }

    /**
     * Runs on the database thread; when insert yields a non-null, non-zero id, that id is handed
     * to the error tracker of every task found under this main id at that moment.
     */
    private fun saveToDb(taskSpec: TaskSpec, taskId: String) {
        HandlerThreads.runOn(HandlerThreads.DATABASE) {
            val id = mDownloadDao?.insert(taskSpec.mapTo(taskId))
            if (null != id && 0 != id) {
                findAllTask(taskId).forEach {
                    it.errorTracker.addErrorCode(id)
                }
            }
        }
    }

    private fun removeDb(taskId: String) {
        HandlerThreads.runOn(HandlerThreads.DATABASE) {
            mDownloadDao?.deleteByTaskId(taskId)
        }
    }

    /**
     * Runs on the database thread and only in the main process: each stored record becomes a spec,
     * specs rejected by filterDisallowPersistent are dropped, and every other spec is rebuilt by
     * the factory and enqueued again.
     */
    private fun loadTaskAndEnqueue(factory: TaskFactory) {
        HandlerThreads.runOn(HandlerThreads.DATABASE) {
            if (!ProcessUtils2.isMainProcess()) return@runOn
            mDownloadDao?.queryAll()?.map {
                it.toSpec()
            }?.filter {
                filterDisallowPersistent(it)
            }?.forEach {
                val request = factory.make(it)
                request.enqueue()
            }
        }
    }

    /**
     * 过滤不允许持久化的任务，并清理其记录
     */
    private fun filterDisallowPersistent(spec: TaskSpec): Boolean {
        // Returning false drops the spec from reloading. Without break-continuing the partial file
        // is deleted first, and the record is removed only if that delete succeeds, so a failed
        // delete leaves the record for the next load; with break-continuing the file is kept and
        // just the record goes.
        if (spec.isDisallowPersistent()) {
            if (!spec.isAllowBreakContinuing()) {
                if (DownloadFile.create(
                        spec.dir,
                        spec.fileName,
                        spec.sourceFileSuffix
                    )
                        .delete()
                ) {
                    mDownloadDao?.apply {
                        deleteByTaskId(spec.taskId)
                    }
                }
            } else {
                mDownloadDao?.apply {
                    deleteByTaskId(spec.taskId)
                }
            }
            return false
        }
        return true
    }

    /**
     * Works in two phases: under the write lock, tasks whose network policy is now allowed are
     * unlinked from the pending list; after the lock is released each one is rebuilt and enqueued.
     */
    internal fun tryResumePendingTask() {
        mQueueWriteLock.withLock {
            val enqueueList = mutableListOf<DownloadTask<*>>()
            mPendingTaskQueue.listIterator().run {
                while (hasNext()) {
                    val task = next()
                    if (DownloadRuntime.networkMonitor.isNetworkAllowed(task.inputData.networkPolicy)) {
                        enqueueList.add(task)
                        remove()
                    }
                }
            }
            enqueueList
        }.forEach {
            // Only main tasks are rebuilt from their request; a subtask taken from the pending
            // list is not enqueued again. A build result that is neither a DownloadTask nor a
            // TaskWrapper around one yields null and is skipped.
            val task: DownloadTask<*>? = if (it.mainTaskId == it.taskId) {
                when (val result = it.request.build()) {
                    is DownloadTask<*> -> result
                    is TaskWrapper -> result.wrapped as? DownloadTask<*>
                    else -> null
                }
            } else {
                null
            }
            task?.enqueue()
        }
    }

    /**
     * 停止所有任务
     */
    override fun pauseAll() {
        // Queued and pending tasks are removed and paused; running tasks stay in mWorkTaskMap and
        // only get pause called. Tasks started through execute are not touched.
        mQueueWriteLock.withLock {
            val stopTaskList = mutableListOf<DownloadTask<*>>()
            stopTaskList.addAll(mPriorityQueue)
            stopTaskList.addAll(mPendingTaskQueue)
            stopTaskList.addAll(mWorkTaskMap.values)
            mPriorityQueue.clear()
            mPendingTaskQueue.clear()
            stopTaskList.forEach {
                it.pause()
            }
        }
    }

    fun addPoolListener(listener: TaskPoolListener): Boolean {
        return mPoolListeners.add(listener)
    }

    fun removePoolListener(listener: TaskPoolListener): Boolean {
        return mPoolListeners.remove(listener)
    }

    private fun dispatchPoolEvent(event: (TaskPoolListener) -> Unit) {
        mPoolListeners.forEach {
            event.invoke(it)
        }
    }

    /**
     * 中断所有非 intercept 的工作任务
     */
    private fun interceptAll() {
        // Called from enqueue under its write lock when the first intercept task arrives. Each
        // running non-intercept task is interrupted and its not-yet-started runnable pulled from
        // the executor; the task itself stays in the work map, and recycleTask later rebuilds
        // interrupted main tasks.
        val interruptArray = mWorkTaskMap.entries.mapNotNull {
            if (!it.value.intercept) it.value else null
        }
        interruptArray.forEach {
            it.interrupt()
            val runnable = mSchedulerTaskMap.remove(it)
            if (null != runnable) {
                val executor = getTaskThreadPool(it)
                executor.remove(runnable)
            }
        }
    }

    /**
     * 停止下载
     */
    override fun pause(taskId: String): Boolean {
        // Covers both the synchronous task with this id and every pooled task whose main id equals
        // it; the result is true if either matched.
        val remove = mSyncWorkingTaskMap.remove(taskId)
        (remove as? DownloadTask<*>)?.pause()
        val taskList = findAllTask(taskId)
        taskList.forEach {
            it.pause()
        }
        return (remove != null) or taskList.isNotEmpty()
    }

    override fun cancel(taskId: String): Boolean {
        val remove = mSyncWorkingTaskMap.remove(taskId)
        (remove as? DownloadTask<*>)?.cancel()
        val taskList = findAllTask(taskId)
        taskList.forEach {
            it.cancel()
        }
        return (remove != null) or taskList.isNotEmpty()
    }

    /**
     * 停止下载
     */
    override fun pauseByUrl(url: String): Boolean {
        // Only the first synchronous task with this URL is paused, while every pooled task with
        // the URL is.
        val remove = mSyncWorkingTaskMap.values.firstOrNull {
            it is DownloadTask<*> && it.inputData.url == url
        }

        if (remove != null) {
            (remove as? DownloadTask<*>)?.pause()
            mSyncWorkingTaskMap.remove(remove.taskId)
        }

        val taskList = findAllTaskByUrl(url)
        taskList.forEach {
            it.pause()
        }
        return (remove != null) or taskList.isNotEmpty()
    }

    override fun cancelByUrl(url: String): Boolean {
        // Same matching as pauseByUrl, but the tasks are cancelled instead of paused.
        val remove = mSyncWorkingTaskMap.values.firstOrNull {
            it is DownloadTask<*> && it.inputData.url == url
        }

        if (remove != null) {
            (remove as? DownloadTask<*>)?.cancel()
            mSyncWorkingTaskMap.remove(remove.taskId)
        }

        val taskList = findAllTaskByUrl(url)
        taskList.forEach {
            it.cancel()
        }
        return (remove != null) or taskList.isNotEmpty()
    }

    /**
     * Uses the main task only, preferring totalSize over contentLength. Example: currentLength 250
     * of total 1000 gives 250 * 100 / 1000 = 25; integer division truncates. Returns 0 when no
     * main task is pooled or no length is known; synchronous tasks are not searched.
     */
    override fun queryProgress(taskId: String): Int {
        return findAllTask(taskId).firstOrNull { task ->
            task.mainTaskId == task.taskId
        }?.let { downloadTask ->
            val totalLength =
                if (downloadTask.inputData.totalSize > 0) downloadTask.inputData.totalSize else downloadTask.inputData.contentLength
            if (totalLength > 0) {
                (downloadTask.inputData.currentLength * 100 / totalLength).toInt()
            } else {
                0
            }
        } ?: 0
    }

    /**
     * 根据主ID查询任务集合
     */
    private fun findTaskListByMainId(
        mainTaskId: String,
        collect: Collection<DownloadTask<*>>
    ) =
        collect.filter {
            it.mainTaskId == mainTaskId
        }

    /**
     * 根据URL查询任务集合
     */
    private fun findTaskListByUrlId(url: String, collect: Collection<DownloadTask<*>>) =
        collect.filter {
            it.inputData.url == url
        }

    /**
     * 移除符合ID条件的任务
     */
    private fun removeTaskById(taskId: String, map: ArrayMap<String, DownloadTask<*>>) {
        // Matches on each value's taskId by walking every entry, not by a key lookup.
        val it = map.iterator()
        while (it.hasNext()) {
            if (it.next().value.taskId == taskId) {
                it.remove()
            }
        }
    }

    /**
     * 移除符合ID条件的任务
     */
    private fun removeTaskById(taskId: String, collect: MutableCollection<DownloadTask<*>>) {
        // Iterator removal also works on the PriorityQueue, which has no remove-by-predicate of
        // its own.
        val it = collect.iterator()
        while (it.hasNext()) {
            if (it.next().taskId == taskId) {
                it.remove()
            }
        }
    }

    /**
     * 查询主任务及其子任务
     */
    internal fun findAllTask(taskId: String): List<DownloadTask<*>> {
        // Matches on mainTaskId, so the main task and all its subtasks in the queue, work map and
        // pending list are returned as a fresh list. recycleTask calls this while holding the
        // write lock, which a ReentrantReadWriteLock allows.
        return mQueueReadLock.withLock {
            val taskList = mutableListOf<DownloadTask<*>>()
            taskList.addAll(findTaskListByMainId(taskId, mPriorityQueue))
            taskList.addAll(findTaskListByMainId(taskId, mWorkTaskMap.values))
            taskList.addAll(findTaskListByMainId(taskId, mPendingTaskQueue))
            taskList
        }
    }

    private fun findAllTaskByUrl(url: String): List<DownloadTask<*>> {
        return mQueueReadLock.withLock {
            val taskList = mutableListOf<DownloadTask<*>>()
            taskList.addAll(findTaskListByUrlId(url, mPriorityQueue))
            taskList.addAll(findTaskListByUrlId(url, mWorkTaskMap.values))
            taskList.addAll(findTaskListByUrlId(url, mPendingTaskQueue))
            taskList
        }
    }

    /**
     * Two tasks conflict when they share a task id, or when before is a subtask and after is its
     * main task. Example: a queued subtask with main id "A" blocks a new main task "A"; a new
     * subtask of an already queued main task is not blocked unless the ids match.
     */
    private fun isExclusiveTo(before: DownloadTask<*>, after: DownloadTask<*>): Boolean {
        if (before.taskId == after.taskId) return true
        if (before.mainTaskId != before.taskId && after.mainTaskId == after.taskId) {
            if (after.taskId == before.mainTaskId) return true
        }
        return false
    }

    /**
     * Runs the same execution chain on the calling thread, outside the queue and its type limits;
     * the finally block clears the map entry even if the call throws.
     */
    fun execute(downloadTask: DownloadTask<*>): Result<Boolean> {
        Logger.get()
            .info(TAG, "execute task! tag: ${downloadTask.inputData.tag}, ${downloadTask.inputData}")
        mSyncWorkingTaskMap[downloadTask.taskId] = downloadTask
        return try {
            createExecutionTask(downloadTask).call()
        } finally {
            mSyncWorkingTaskMap.remove(downloadTask.taskId)
        }
    }

    /**
     * 入队列
     * @param downloadTask 即将入队列的任务
     */
    fun enqueue(downloadTask: DownloadTask<*>): Boolean {
        mQueueWriteLock.withLock {
            Logger.get().info(TAG, "enqueue task: ${downloadTask.inputData}")
            watchTaskPool()
            // 检查是否已在队列
            if (mPriorityQueue.any {
                    isExclusiveTo(it, downloadTask)
                }) {
                Logger.get().info(TAG, "Task ${downloadTask.taskId} already exists")
                return false
            }
            // 检查是否已在工作队列
            if (mWorkTaskMap.values.any {
                    isExclusiveTo(it, downloadTask)
                }) {
                Logger.get().info(TAG, "Task ${downloadTask.taskId} already exists")
                return false
            }
            // Pending tasks that conflict with the new one are discarded, so the new task replaces
            // them instead of being rejected.
            val pendingListIterator = mPendingTaskQueue.listIterator()
            // 清理被等待队列
            while (pendingListIterator.hasNext()) {
                val task = pendingListIterator.next()
                if (task.taskId == downloadTask.taskId) {
                    pendingListIterator.remove()
                    continue
                }
                if (isExclusiveTo(task, downloadTask)) {
                    pendingListIterator.remove()
                }
            }

            // interceptAll runs only for the first intercept task, when no other intercept task is
            // running or queued.
            if (downloadTask.intercept && mWorkTaskMap.values.none { it.intercept } &&
                mPriorityQueue.none { it.intercept }
            ) {
                interceptAll()
            }
            // 任务入队列
            mPriorityQueue.offer(downloadTask)
            onPoolTaskEnqueue(downloadTask)
            // 入库
            if (downloadTask.mainTaskId == downloadTask.taskId) {
                saveToDb(downloadTask.inputData, downloadTask.taskId)
            }
            // 尝试调度一个主任务或者多任务，取决于队列排队情况
            tryScheduleTask(downloadTask)

            return true
        }
    }

    /**
     * SINGLE, OKIO and MULTI count toward the single-pool total and MULTI_BLOCK toward the multi
     * total; other types are counted in neither.
     */
    private fun getWorkTaskCounts(): Pair<Int, Int> {
        var singleTask = 0
        var multiTask = 0
        return mQueueReadLock.withLock {
            mWorkTaskMap.values.forEach {
                when (it.taskType) {
                    TaskType.SINGLE, TaskType.OKIO, TaskType.MULTI -> {
                        singleTask++
                    }

                    TaskType.MULTI_BLOCK -> {
                        multiTask++
                    }

                    else -> Unit
                }
            }
            singleTask to multiTask
        }
    }

    /**
     * 尝试调度任务
     */
    private fun tryScheduleTask(downloadTask: DownloadTask<*>) {
        // The limit is checked for the given task's type, yet scheduleTask always polls the queue
        // head, which may be of the other type. Task types other than the four listed schedule
        // nothing here.
        val (singleTaskCount, multiTaskCount) = getWorkTaskCounts()
        when (downloadTask.taskType) {
            TaskType.SINGLE, TaskType.MULTI, TaskType.OKIO -> {
                if (singleTaskCount < DEFAULT_SINGLE_COUNT) {
                    // 可继续调度
                    scheduleTask()
                }
            }

            TaskType.MULTI_BLOCK -> {
                if (multiTaskCount < DEFAULT_MULTI_COUNT) {
                    // 可继续调度
                    scheduleTask()
                }
            }
        }
    }

    /**
     * 回收任务
     */
    internal fun recycleTask(task: DownloadTask<*>) {
        // The runnable is removed from its executor first, then every copy of the task id is
        // removed from all three structures.
        mQueueWriteLock.withLock {
            mSchedulerTaskMap.remove(task)?.also {
                getTaskThreadPool(task).remove(it)
            }
            removeTaskById(task.taskId, mWorkTaskMap)
            removeTaskById(task.taskId, mPriorityQueue)
            removeTaskById(task.taskId, mPendingTaskQueue)
            // 如果中断就重新构建任务并入队列
            if (task.isInterrupted) {
                val newTask = if (task.mainTaskId == task.taskId) {
                    when (val result = task.request.build()) {
                        is DownloadTask<*> -> result
                        is TaskWrapper -> result.wrapped as? DownloadTask<*>
                        else -> null
                    }
                } else {
                    null
                }
                if (newTask != null) {
                    mPriorityQueue.offer(newTask)
                    tryScheduleTask(newTask)
                }
            }
            // The record and the recycled event are issued only when nothing under the main id
            // remains, so a requeued rebuilt main task keeps its record.
            if (findAllTask(task.mainTaskId).isEmpty()) {
                removeDb(task.mainTaskId)
                onPoolTaskRecycled(task)
            }
        }
    }

    /**
     * 处理完成的任务
     */
    internal fun finishTask(task: DownloadTask<*>) {
        Logger.get().info(TAG, "Task ${task.taskId} finished")
        // Recycling first frees the task's slot in the work map, so scheduleTask can start the
        // next task.
        recycleTask(task)
        scheduleTask()
        watchTaskPool()
    }

    internal fun pendingTask(task: DownloadTask<*>) {
        mQueueWriteLock.withLock {
            Logger.get().info(TAG, "Task ${task.mainTaskId} finished and pending!")
            mSchedulerTaskMap.remove(task)?.also {
                getTaskThreadPool(task).remove(it)
            }
            // The task goes to the pending list only if it was in the work map; the event and the
            // scheduling run in either case.
            mWorkTaskMap.remove(task.taskId)?.run {
                mPendingTaskQueue.offer(task)
            }
            onPoolTaskPending(task)
            scheduleTask()
            watchTaskPool()
        }
    }

    private fun onPoolTaskEnqueue(task: DownloadTask<*>) = dispatchPoolEvent {
        it.onTaskEnqueue(task)
    }

    private fun onPoolTaskPending(task: DownloadTask<*>) = dispatchPoolEvent {
        it.onTaskPending(task)
    }

    private fun onPoolTaskRecycled(task: DownloadTask<*>) = dispatchPoolEvent {
        it.onTaskRecycled(task)
    }

    // 将Task映射到对应的线程池
    private fun getTaskThreadPool(task: DownloadTask<*>): ThreadPoolExecutor {
        // Any type outside the listed ones falls back to the single-task executor.
        return when (task.taskType) {
            TaskType.SINGLE, TaskType.MULTI, TaskType.OKIO -> mSingleTaskExecutor
            TaskType.MULTI_BLOCK -> mMultiTaskExecutor
            else -> mSingleTaskExecutor
        }
    }

    private fun watchTaskPool() {
    }

    /**
     * Adapts the Callable for ThreadPoolExecutor.execute; the returned Result is discarded.
     */
    private class TaskAdapter(private val callable: Callable<*>) : Runnable {
        override fun run() {
            callable.call()
        }
    }

    /**
     * While any intercept task is running or queued, only an intercept task at the head may start;
     * otherwise the head starts. The polled task enters the work map before tryScheduleTask runs
     * for the next head, so the counts include it and the recursion stops at the type limit or an
     * empty queue.
     */
    private fun scheduleTask() {
        mQueueWriteLock.withLock {
            val interceptTask = mutableListOf<DownloadTask<*>>()
            interceptTask.addAll(mWorkTaskMap.values.filter { it.intercept })
            interceptTask.addAll(mPriorityQueue.filter { it.intercept })
            val peek = mPriorityQueue.peek()
            // 取出当前优先级高的任务
            if (interceptTask.isEmpty() || peek == null || peek.intercept) {
                // 出队列进入工作队列
                val poll = mPriorityQueue.poll()
                if (null != poll) {
                    mWorkTaskMap[poll.taskId] = poll
                    val threadPoolExecutor = getTaskThreadPool(poll)
                    val runnable = TaskAdapter(createExecutionTask(poll))
                    mSchedulerTaskMap[poll] = runnable
                    threadPoolExecutor.execute(runnable)
                    mPriorityQueue.peek()?.run {
                        // 可能后续还有任务可以被立即执行
                        tryScheduleTask(this)
                    }
                }
            }
        }
    }

    /**
     * Pooled tasks and execute both use this same wrapper chain, with the record helper passed in.
     */
    private fun createExecutionTask(task: DownloadTask<*>): Callable<Result<Boolean>> {
        return SynchronousDownloadTask(CopyOnExistsDownloadTask(mTaskRecordDaoHelper, task))
    }

    /**
     * Only queued tasks whose main id is listed are affected; running and pending tasks keep their
     * priority. Matches are removed first and re-offered after the change so the queue places them
     * by the new LOW priority.
     */
    internal fun lowerPriority(taskIdList: List<String>) {
        mQueueWriteLock.withLock {
            val temp = mutableListOf<DownloadTask<*>>()
            val it = mPriorityQueue.iterator()
            while (it.hasNext()) {
                val task = it.next()

                // 把mainTaskId在列表中的任务全部调整下优先级
                if (taskIdList.contains(task.mainTaskId)) {
                    // 移除原来的同时记录下来
                    it.remove()
                    temp.add(task)
                }
            }

            temp.forEach {
                Logger.get().info(TAG, "lowerPriority taskId = ${it.taskId}")
                // 修改并重新插入队列
                it.inputData.priority = DownloadPriority.LOW
                mPriorityQueue.offer(it)
            }
        }
    }
}
