/*
 * Polls the public cloud server for the results of this node's unfinished async tasks.
 * newAsyncTask hands queryTaskResults to a thread pool. That method reads the task ids from
 * TaskDao, posts them all in one request, stores each finished result through TaskDao and passes
 * the finished ids to AsyncTaskNotifier. A failed call only logs and leaves every task as it was,
 * so the next run asks about them again.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.core.dao.ConfigDao;
import kd.ai.aicc.core.dao.TaskDao;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

/**
 * For the public-cloud-client deployment: fetches the results of this node's running async tasks
 * from the public cloud server in one batch, stores them and notifies their callers.
 */
public class BatchQueryService {

    private static final Log log = LogFactory.getLog(BatchQueryService.class);

    public static final String BATCH_QUERY_URL = "/kapi/v2/aicc/task/batchquery";

    /**
     * Built eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final BatchQueryService instance = new BatchQueryService();

    private BatchQueryService() {
    }

    public static BatchQueryService getInstance() {
        return instance;
    }

    public void newAsyncTask() {
        ThreadPools.executeOnceIncludeRequestContext("ai-aicc-batchquery", this::queryTaskResults);
    }

    /**
     * Tasks the server still reports as create or running are left for a later batch.
     */
    void queryTaskResults() {
        // As CatalogueTest shows, these are the async tasks whose status is create or running.
        long[] taskIds = TaskDao.queryRunningAsyncTasks();
        // With no open task, no request is made.
        if (taskIds.length == 0) {
            return;
        }
        JSONObject body = new JSONObject();
        body.put("taskIds", taskIds);
        Map<String, Object> resp = Utils.api2PostRequest(ConfigDao.getConfig(), BATCH_QUERY_URL, body.toJSONString());
        if (!Constant.OK.equals(resp.get(Constant.RESULT_ERROR_CODE))) {
            log.error("批量查询任务结果失败：{}", resp.get(Constant.RESULT_MESSAGE));
            return;
        }
        List<Long> finishedTasks = new ArrayList<>();
        for (Object item : (JSONArray) resp.get(Constant.RESULT_DATA)) {
            JSONObject resultObj = (JSONObject) item;
            TaskResult result = new TaskResult();
            // getLongValue gives 0 for a missing id.
            result.setId(resultObj.getLongValue(Constant.RESULT_ID));
            result.setStatus(resultObj.getString(Constant.RESULT_STATUS));
            result.setResult(resultObj.getString(Constant.RESULT_RESULT));
            result.setErrCode(resultObj.getString(Constant.RESULT_ERROR_CODE));
            result.setErrMsg(resultObj.getString(Constant.RESULT_MESSAGE));
            if (!TaskStatusEnum.CREATE.getValue().equals(result.getStatus())
                    && !TaskStatusEnum.RUNNING.getValue().equals(result.getStatus())) {
                TaskDao.updateTaskResult(result);
                finishedTasks.add(result.getId());
            }
        }
        // Called even when no result finished, in which case the list is empty.
        AsyncTaskNotifier.notifyTasks(finishedTasks);
    }
}
