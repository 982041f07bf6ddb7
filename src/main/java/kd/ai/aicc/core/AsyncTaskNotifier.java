/*
 * Delivers task results asynchronously to a callback microservice named by the caller.
 * setAsyncNotifyService records the callback's cloud, app, service and method, plus the current
 * trace id, as JSON in the application cache under a per-task key. notifyTasks later runs a
 * Notifier on a named thread pool. The Notifier takes and removes each task's cached entry, groups
 * tasks that have identical callback JSON, loads their results through TaskDao and sends each
 * group in one call via notifyResult. notifyTaskResult sends a single result that is already
 * loaded to a callback passed in directly.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.core.dao.TaskDao;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class AsyncTaskNotifier {

    private static final Log log = LogFactory.getLog(AsyncTaskNotifier.class);

    private AsyncTaskNotifier() {}

    /**
     * Name of the pool that notifyTasks submits Notifier runs to.
     */
    public static final String NOTIFIER_THREAD_POOL_NAME = "ai-aicc-notify-threadpool";

    /**
     * Callback registration is all-or-nothing: unless the map is non-null and all four notify
     * entries are non-empty, nothing is cached and this class never sends the task's results.
     */
    public static void setAsyncNotifyService(long taskId, Map<String, String> contextMap) {

        if (contextMap != null && StringUtils.isNotEmpty(contextMap.get(Constant.CONTEX_KEY_NOTIFY_MS_CLOUDID))
                && StringUtils.isNotEmpty(contextMap.get(Constant.CONTEX_KEY_NOTIFY_MS_APPID))
                && StringUtils.isNotEmpty(contextMap.get(Constant.CONTEX_KEY_NOTIFY_MS_SERVICE_NAME))
                && StringUtils.isNotEmpty(contextMap.get(Constant.CONTEX_KEY_NOTIFY_MS_METHOD_NAME))) {
            // 需要异步回调
            JSONObject serviceObj = new JSONObject();
            serviceObj.put(Constant.CONTEX_KEY_NOTIFY_MS_CLOUDID, contextMap.get(Constant.CONTEX_KEY_NOTIFY_MS_CLOUDID));
            serviceObj.put(Constant.CONTEX_KEY_NOTIFY_MS_APPID, contextMap.get(Constant.CONTEX_KEY_NOTIFY_MS_APPID));
            serviceObj.put(Constant.CONTEX_KEY_NOTIFY_MS_SERVICE_NAME, contextMap.get(Constant.CONTEX_KEY_NOTIFY_MS_SERVICE_NAME));
            serviceObj.put(Constant.CONTEX_KEY_NOTIFY_MS_METHOD_NAME, contextMap.get(Constant.CONTEX_KEY_NOTIFY_MS_METHOD_NAME));
            // The caller's trace id is saved so the later notification, sent from another thread,
            // can run under the same trace.
            serviceObj.put(Constant.CONTEX_KEY_NOTIFY_MS_TRACE_ID, RequestContext.get().getTraceId());
            CacheHelper.putString(buildKey(taskId), serviceObj.toJSONString());
            // On a public cloud client deployment, the batch query service is also told that a new
            // async task exists.
            if(DeployMethod.PUBLIC_CLOUND_CLIENT == DeployMethod.getDeployMethod()){
                BatchQueryService.getInstance().newAsyncTask();
            }
        }
    }

    /**
     * Returns null when no entry, or an empty one, is cached for the task; the entry is left in
     * place.
     */
    public static JSONObject getTaskMsInfo(long taskId){
        String cacheKey = buildKey(taskId);
        String msInfoJson = CacheHelper.getString(cacheKey);
        if (StringUtils.isNotEmpty(msInfoJson)) {
            return JSON.parseObject(msInfoJson);
        }
        return null;
    }

    public static void removeTaskMsInfo(long taskId){
        CacheHelper.removeKey(buildKey(taskId));
    }

    public static void notifyTaskResult(TaskResult taskResult,JSONObject msObj) {
        // A null argument on either side is logged and ignored rather than thrown.
        if(taskResult == null || msObj == null){
            log.error("taskResult or mserviceInfo is null");
            return;
        }

        List<TaskResult> data = new ArrayList<>(1);
        data.add(taskResult);
        notifyResult(data,msObj);
    }

    /**
     * Key shared by registration, lookup, removal and Notifier: TASK_MS_PREFIX followed by the
     * decimal id, e.g. id 42 gives the prefix followed by 42.
     */
    private static String buildKey(long taskId) {
        return Constant.TASK_MS_PREFIX + taskId;
    }


    /**
     * Returns at once; the cache lookups and remote calls happen on the pool thread, with the
     * caller's request context carried over.
     */
    public static void notifyTasks(List<Long> taskList){
        ThreadPools.executeOnceIncludeRequestContext(NOTIFIER_THREAD_POOL_NAME, new Notifier(taskList));
    }

    /**
     * Keeps the caller's task id list as given and iterates it later on the pool thread.
     */
    public static class Notifier implements Runnable {

        private final List<Long> taskList;

        public Notifier(List<Long> taskList) {
            this.taskList = taskList;
        }

        @Override
        public void run() {
            Map<String,List<Long>> serviceDataMap = new HashMap<>();
            // Ids with no cached callback are skipped silently.
            for (long taskId : taskList) {
                String key = buildKey(taskId);
                String msInfo = CacheHelper.getString(key);
                if (StringUtils.isNotEmpty(msInfo)) {
                    // The entry is removed as soon as it is read, so a task listed twice in this
                    // list, or again in a later call, is notified at most once by this path.
                    CacheHelper.removeKey(key);
                    // Grouping uses the raw JSON string as the key, so tasks share one call only
                    // if their cached text is identical, trace id included; e.g. tasks 1 and 2
                    // registered with the same callback and trace form one group with ids [1, 2].
                    List<Long> serviceTaskList = serviceDataMap.computeIfAbsent(msInfo,k-> new ArrayList<>());
                    serviceTaskList.add(taskId);
                }
            }

            for(Map.Entry<String,List<Long>> entry : serviceDataMap.entrySet()){
                JSONObject msObj = JSON.parseObject(entry.getKey());
                List<Long> taskIdList = entry.getValue();
                // TaskDao.queryTaskResult takes a primitive array, hence the copy from the boxed
                // list.
                long[] idArray = new long[taskIdList.size()];
                int i = 0;
                for(long id : taskIdList){
                    idArray[i++] = id;
                }
                List<TaskResult> results = TaskDao.queryTaskResult(idArray);
                notifyResult(results,msObj);
            }
        }

    }



    /**
     * Converts each result into a map of strings and sends the whole list as the single argument
     * of the named service method. Null fields stay null in the map, while id, stream flag and
     * sequence number are turned into text, e.g. a streaming result gives "true".
     */
    public static void notifyResult(List<TaskResult> results,JSONObject mserviceInfo) {

        String cloudId = mserviceInfo.getString(Constant.CONTEX_KEY_NOTIFY_MS_CLOUDID);
        String appId = mserviceInfo.getString(Constant.CONTEX_KEY_NOTIFY_MS_APPID);
        String serviceName = mserviceInfo.getString(Constant.CONTEX_KEY_NOTIFY_MS_SERVICE_NAME);
        String methodName = mserviceInfo.getString(Constant.CONTEX_KEY_NOTIFY_MS_METHOD_NAME);
        String traceId = mserviceInfo.getString(Constant.CONTEX_KEY_NOTIFY_MS_TRACE_ID);

        List<Map<String,String>> data = new ArrayList<>(results.size());

        for(TaskResult result : results){
            // Capacity 20 leaves room beyond the seven entries put below.
            Map<String,String> resultMap = new HashMap<>(20);
            resultMap.put(Constant.RESULT_ID,String.valueOf(result.getId()));
            resultMap.put(Constant.RESULT_STATUS,result.getStatus());
            resultMap.put(Constant.RESULT_RESULT,result.getResult());
            resultMap.put(Constant.RESULT_ERROR_CODE,result.getErrCode());
            resultMap.put(Constant.RESULT_MESSAGE,result.getErrMsg());
            resultMap.put(Constant.RESULT_STREAM,String.valueOf(result.isStream()));
            resultMap.put(Constant.RESULT_STREAM_SEQNO,String.valueOf(result.getStreamSeqNO()));

            data.add(resultMap);

        }
        try {
            // When a trace id was saved, it is set on the current context, and that context is
            // bound to this thread so the remote call runs under it.
            if (StringUtils.isNotEmpty(traceId)) {
                RequestContext rc = RequestContext.get();
                rc.setTraceId(traceId);
                RequestContextThreadBinder.bind(rc);
            }
            // The list is wrapped in an Object array so it reaches the method as one parameter.
            DispatchServiceHelper.invokeBizService(cloudId,appId,serviceName,methodName,new Object[] { data});
        } catch (Exception t) {
            // Failures are logged and not rethrown, so callers do not learn whether delivery
            // succeeded.
            log.error(t.getMessage(), t);
        }
    }
}
