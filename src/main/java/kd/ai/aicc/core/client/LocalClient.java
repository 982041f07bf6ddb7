/*
 * Submits a request as a task and returns its result, either after waiting (syncService) or right
 * after queueing (asyncService). Both paths first create the DataManager and Dispatcher
 * singletons, pick a task id, and persist the request through TaskDao together with the
 * dispatcher's queue. If the save marked the task OUTLIMIT, checkTaskNum turns that into a
 * queue-limit error and the task is never dispatched. The sync path registers a latch in
 * SyncTaskLockManager under the task id, waits up to SYNC_TASK_WAIT_TIMEOUT seconds, and then
 * reads the stored result back from TaskDao.
 */
package kd.ai.aicc.core.client;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.DataManager;
import kd.ai.aicc.core.Dispatcher;
import kd.ai.aicc.core.IClient;
import kd.ai.aicc.core.RequestParameter;
import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.TaskStatusEnum;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Task;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 本地调用接口（同步/异步）
 */
public class LocalClient implements IClient {

    private static final Log log = LogFactory.getLog(LocalClient.class);
    /**
     * Upper bound in seconds on how long syncService blocks; once it passes, the task is written
     * back with TIMEOUT status.
     */
    public static final int SYNC_TASK_WAIT_TIMEOUT = 600;// 600s

    @Override
    public TaskResult syncService(RequestParameter requestParameter) {
        // The returned instance is not used; the call only makes sure the configuration exists
        // before the task is saved.
        DataManager.getInstance();// 初始化配置
        Dispatcher dispatcher = Dispatcher.getInstance();// 初始化线程池

        long taskId = getTaskId(requestParameter);
        Task task = TaskDao.saveRequestAsTask(taskId, requestParameter, false, dispatcher.getQueue());

        // checkTaskNum sets errCode only for an OUTLIMIT task, so a non-null code here means the
        // queue was full and nothing is dispatched.
        TaskResult taskResult = checkTaskNum(task);
        if (taskResult.getErrCode() != null) {
            return taskResult;
        }

        // The latch exists before the task is queued, so a task that completes at once still
        // releases it.
        CountDownLatch latch = SyncTaskLockManager.genTaskLatch(task.getId());
        dispatcher.newSyncTask(task);
        // This id is only returned when no stored result is read; on success the object is
        // replaced by the row loaded from TaskDao.
        taskResult.setId(taskId);

        try {
            // wait for response.
            boolean success = latch.await(SYNC_TASK_WAIT_TIMEOUT, TimeUnit.SECONDS);
            // await returns true only if the latch reached zero before the timeout.
            if (success) {
                List<TaskResult> resultList = TaskDao.queryTaskResult(new long[] {task.getId()});
                // The latch was released but no result row exists for the task, so the caller gets
                // a task-data error carrying the task id.
                if (resultList.isEmpty()) {
                    ErrorCode errorCode = Constant.taskDataError(task.getId());
                    taskResult.setErrCode(errorCode.getCode());
                    taskResult.setErrMsg(errorCode.getMessage());
                } else {
                    taskResult = resultList.get(0);
                }
            } else {
                // timeout.
                task.setStatusEnum(TaskStatusEnum.TIMEOUT);
                TaskDao.updateStatus(task);

                taskResult.setStatus(TaskStatusEnum.TIMEOUT.getValue());
                ErrorCode errorCode = Constant.taskTimeOutError(String.valueOf(task.getId()));
                taskResult.setErrCode(errorCode.getCode());
                taskResult.setErrMsg(errorCode.getMessage());
            }
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e);
            // Catching InterruptedException clears the thread's interrupt flag; setting it again
            // lets code further up the stack still see the interruption.
            Thread.currentThread().interrupt();
            ErrorCode errorCode = Constant.internalError(e.getMessage());
            taskResult.setErrCode(errorCode.getCode());
            taskResult.setErrMsg(errorCode.getMessage());
        }
        return taskResult;
    }

    /**
     * A context task id of 0 means the caller supplied none, so a new one is generated; any other
     * value, for example 1234, is reused as the task id.
     */
    private long getTaskId(RequestParameter requestParameter) {
        if (requestParameter.getContext().getTaskId() == 0) {
            return TaskDao.genTaskID();
        } else {
            return requestParameter.getContext().getTaskId();
        }
    }

    @Override
    public TaskResult asyncService(RequestParameter requestParameter) {
        DataManager.getInstance();// 初始化配置
        Dispatcher dispatcher = Dispatcher.getInstance();// 初始化线程池

        long taskId = getTaskId(requestParameter);
        Task task = TaskDao.saveRequestAsTask(taskId, requestParameter, true, dispatcher.getQueue());

        TaskResult taskResult = checkTaskNum(task);
        if (taskResult.getErrCode() != null) {
            return taskResult;
        }

        // The task was saved with the async flag set; this method does not wait for it to run.
        dispatcher.newASyncTask(task);
        taskResult.setId(task.getId());
        // 异步直接返回成功
        taskResult.setErrCode(Constant.OK);

        return taskResult;
    }

    /**
     * Builds a fresh TaskResult whose error fields stay unset unless the task's status is
     * OUTLIMIT, in which case the message includes the service's queue length.
     */
    public TaskResult checkTaskNum(Task task) {
        TaskResult taskResult = new TaskResult();
        if (task.getStatusEnum() == TaskStatusEnum.OUTLIMIT) {
            Service service = task.getService();
            ErrorCode errorCode = Constant.QueueLimitError(service.getQueueLength());
            taskResult.setErrCode(errorCode.getCode());
            taskResult.setErrMsg(errorCode.getMessage());
        }
        return taskResult;
    }
}
