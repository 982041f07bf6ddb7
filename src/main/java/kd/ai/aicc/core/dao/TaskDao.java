/*
 * Stores and reads inference tasks in the aicc_task entity, and adds a history row on each status
 * update. A request enters through saveRequestAsTask, which builds a Task with convert2Task and
 * attaches the tenant and service found through DataManager. For LLM services it may mark the task
 * OUTLIMIT when the service queue is too long, and it then inserts the task with saveTask. Later
 * changes build a new object carrying the task ID plus the fields being changed, and pass it to
 * SaveServiceHelper.update. Scheduling reads CREATE tasks from the last day in creation order,
 * while two raw-SQL methods list services with unfinished tasks and move WAITING or RUNNING tasks
 * back to CREATE.
 */
package kd.ai.aicc.core.dao;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.DataManager;
import kd.ai.aicc.core.Queue;
import kd.ai.aicc.core.RequestParameter;
import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.TaskStatusEnum;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Task;
import kd.ai.aicc.core.domain.Tenant;
import kd.ai.aicc.core.domain.enuz.ModelType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class TaskDao {

    public static final int TOP_TASK_COUNT = 500;
    /**
     * Queue length used when a service's configured queue length is 0.
     */
    public static final int DEFAULT_QUEUE_LENGTH = 200;
    /**
     * Entity name for the ORM helpers; the raw SQL further down names the table t_aicc_task
     * directly.
     */
    public static final String TASK_ENTITY_NAME = "aicc_task";
    public static final String TASK_TABLE_NAME = "t_aicc_task";
    public static final String TASK_HISTORY_ENTITY_NAME = "aicc_task_history";

    private TaskDao() {
    }

    public static Log logger = LogFactory.getLog(TaskDao.class);

    /**
     * 生成任务ID
     *
     * @return 任务ID
     */
    public static long genTaskID() {
        // The ID comes from the table's sequence through DB.genLongId and is passed to
        // saveRequestAsTask; saveTask skips the insert if a record with that ID already exists.
        return DB.genLongId(TASK_TABLE_NAME);
    }

    /**
     * 把推理请求转成任务保存
     *
     * @param taskId    任务ID
     * @param parameter 推理参数
     * @param isAsync   是否异步
     * @return 任务记录
     */
    public static Task saveRequestAsTask(long taskId, RequestParameter parameter, boolean isAsync, Queue queue) {
        Task task = convert2Task(taskId, parameter, isAsync);
        // The account comes from the current request context, so this must run where one is set;
        // it scopes both the tenant and the service lookup.
        String accountId = RequestContext.get().getAccountId();
        task.setAccountId(accountId);
        Tenant tenant = DataManager.getInstance().findTenantByCqTenantIdAndProdInstId(accountId, parameter.getTenantId(), parameter.getProdInstCode());
        task.setTenant(tenant);
        Service service = DataManager.getInstance().findServiceByNumber(accountId, parameter.getServiceNumber());
        task.setService(service);
        if (service != null && service.getModelType().equals(ModelType.LLM.getValue())) {
            // 仅LLM服务限制队列长度
            String serviceFlag = queue.getServiceFlag(task);
            int queueSize = queue.serviceQueueSize(serviceFlag);
            // 未配置队列长度时取默认值
            int queueLength = service.getQueueLength() == 0 ? DEFAULT_QUEUE_LENGTH : service.getQueueLength();
            // The comparison is strict: with the default length of 200, a queue of 200 still
            // passes and 201 gives OUTLIMIT. An over-limit task is still saved, only with OUTLIMIT
            // instead of CREATE.
            if (queueSize > queueLength) {
                task.setStatusEnum(TaskStatusEnum.OUTLIMIT);
            }
        }
        saveTask(task);
        return task;
    }

    /**
     * Builds an unsaved Task without tenant or service. With no context the body is stored as
     * given, priority is 1 and the stream flag is not set; the stream flag is copied only for
     * async requests.
     */
    public static Task convert2Task(long taskId, RequestParameter parameter, boolean isAsync) {
        Task task = new Task();
        task.setId(taskId);
        if (parameter.getContext() != null && parameter.getContext().isEncrypt()) {
            // The body is encoded here only when the context asks for it. updatePrepareParam and
            // queryRequestParameters move the body as the Task holds it, without encoding.
            task.setRequestBody(Encrypters.encode(parameter.getServiceParams()));
        } else {
            task.setRequestBody(parameter.getServiceParams());
        }
        if (parameter.getContext() != null) {
            task.setPriority(parameter.getContext().getPriority());
        } else {
            task.setPriority(1);
        }
        if (isAsync && parameter.getContext() != null){
            task.setStream(parameter.getContext().isStream());
        }
        task.setAsyncTask(isAsync);
        task.setStatusEnum(TaskStatusEnum.CREATE);
        // One Date object serves as both create and last-update time, so a new task's two times
        // are equal.
        Date createTime = new Date();
        task.setCreateTime(createTime);
        task.setLastUpdateTime(createTime);
        return task;
    }

    public static void saveTask(Task task) {
        // A record with this ID already exists, so nothing is written; a retry with the same ID
        // adds no duplicate, and this method can never change an existing task.
        if (QueryServiceHelper.exists(TASK_ENTITY_NAME, task.getId())) {
            return;
        }
        DynamicObject taskObj = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY_NAME);
        taskObj.set(Property.ID, task.getId());
        taskObj.set(Property.CREATETIME, task.getCreateTime());
        taskObj.set(Property.LASTUPDATETIME, task.getLastUpdateTime());
        taskObj.set(Property.STATUS, task.getStatusEnum().getValue());
        taskObj.set(Property.ISASYNC, task.isAsyncTask());
        taskObj.set(Property.ISSTREAM, task.isStream());
        taskObj.set(Property.REQUESTBODY, task.getRequestBody());
        taskObj.set(Property.PRIORITY, task.getPriority());
        // Optional fields are set only when non-empty; otherwise they are left off the new object.
        if (StringUtils.isNotEmpty(task.getErrCode())) {
            taskObj.set(Property.ERRCODE, task.getErrCode());
        }
        if (StringUtils.isNotEmpty(task.getErrMsg())) {
            // 错误信息最多保留1024个字符
            if (task.getErrMsg().length() > 1024) {
                taskObj.set(Property.ERRMSG, task.getErrMsg().substring(0, 1024));
            } else {
                taskObj.set(Property.ERRMSG, task.getErrMsg());
            }
        }
        if (StringUtils.isNotEmpty(task.getResult())) {
            taskObj.set(Property.RESULT, task.getResult());
        }
        if (task.getService() != null) {
            taskObj.set(Property.SERVICE, task.getService().getId());
        }
        if (task.getTenant() != null) {
            taskObj.set(Property.TENANT, task.getTenant().getId());
        }
        if (task.getInstance() != null) {
            taskObj.set(Property.INSTANCE, task.getInstance().getId());
        }
        SaveServiceHelper.save(new DynamicObject[]{taskObj});
    }

    /**
     * Also stamps the passed Task with the new time, so the caller sees it. The instance is
     * written only for RUNNING. The task row is written before the history row, so if the update
     * throws, no history row is added.
     */
    public static void updateStatus(Task task) {
        task.setLastUpdateTime(new Date());
        DynamicObject taskObj = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY_NAME);
        taskObj.set(Property.ID, task.getId());
        taskObj.set(Property.LASTUPDATETIME, task.getLastUpdateTime());
        taskObj.set(Property.STATUS, task.getStatusEnum().getValue());
        if (task.getStatusEnum() == TaskStatusEnum.RUNNING && task.getInstance() != null) {
            taskObj.set(Property.INSTANCE, task.getInstance().getId());
        }
        // Result, error code and error message are included only when non-empty, with the same
        // 1024-character cut on the message.
        if (StringUtils.isNotEmpty(task.getResult())) {
            taskObj.set(Property.RESULT, task.getResult());
        }
        if (StringUtils.isNotEmpty(task.getErrCode())) {
            taskObj.set(Property.ERRCODE, task.getErrCode());
        }
        if (StringUtils.isNotEmpty(task.getErrMsg())) {
            // 错误信息最多保留1024个字符
            if (task.getErrMsg().length() > 1024) {
                taskObj.set(Property.ERRMSG, task.getErrMsg().substring(0, 1024));
            } else {
                taskObj.set(Property.ERRMSG, task.getErrMsg());
            }
        }
        SaveServiceHelper.update(taskObj);
        // 保存状态历史表
        saveStatusHistory(task);
    }

    /**
     * Writes only the ID and the stream flag; the last-update time is left unchanged and no
     * history row is added.
     */
    public static void updateStreamFlag(Task task) {
        DynamicObject taskObj = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY_NAME);
        taskObj.set(Property.ID, task.getId());
        taskObj.set(Property.ISSTREAM, task.isStream());
        SaveServiceHelper.update(taskObj);
    }

    /**
     * Writes only the ID and the request body.
     */
    public static void updatePrepareParam(Task task) {
        DynamicObject taskObj = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY_NAME);
        taskObj.set(Property.ID, task.getId());
        taskObj.set(Property.REQUESTBODY, task.getRequestBody());
        SaveServiceHelper.update(taskObj);
    }

    /**
     * Adds one row per updateStatus call with the task ID, that call's time and its status, so the
     * same status set twice gives two rows.
     */
    private static void saveStatusHistory(Task task) {
        DynamicObject statusHistoryObj = BusinessDataServiceHelper.newDynamicObject(TASK_HISTORY_ENTITY_NAME);
        statusHistoryObj.set(Property.TASK, task.getId());
        statusHistoryObj.set(Property.LASTUPDATETIME, task.getLastUpdateTime());
        statusHistoryObj.set(Property.STATUS, task.getStatusEnum().getValue());
        SaveServiceHelper.save(new DynamicObject[]{statusHistoryObj});
    }

    public static void queryRequestParameters(Task task) {
        // The body is loaded only when the Task lacks it; only the ID and body columns are read.
        if (task.getRequestBody() == null) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(task.getId(), TASK_ENTITY_NAME, String.format("%s,%s", Property.ID, Property.REQUESTBODY));
            task.setRequestBody(obj.getString(Property.REQUESTBODY));
        }
    }

    /**
     * 按创建时间查询服务最近一天内新建状态的任务，最多topNum条，并将查到的任务标记为等待状态
     *
     * @param serviceId 服务ID
     * @param topNum    最大条数
     * @return taskList为任务列表，taskDynamic为对应的数据对象
     */
    public static Map<String, Object> queryExecuteTaskByTimeSort(String serviceId, int topNum) {
        // Service and tenant are read as their .id references so that only the keys are loaded,
        // not the full related objects.
        String properties = String.format("%s,%s,%s,%s.id,%s.id,%s,%s", Property.STATUS, Property.PRIORITY, Property.ISSTREAM, Property.SERVICE, Property.TENANT, Property.CREATETIME, Property.REQUESTBODY);
        List<QFilter> filters = new ArrayList<>();
        QFilter filterStatus = new QFilter(Property.STATUS, "=", TaskStatusEnum.CREATE.getValue());
        filters.add(filterStatus);
        QFilter serviceFilter = new QFilter(String.format("%s.id", Property.SERVICE), "=", Long.parseLong(serviceId));
        filters.add(serviceFilter);

        Map<String, Object> taskMap = new HashMap<>();
        //默认查询1天的task
        Calendar calendar = Calendar.getInstance();
        // The cutoff is one calendar day before now; for example, a call at 10:00 takes tasks
        // created since 10:00 the day before.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date rangeDate = calendar.getTime();
        QFilter filterTime = new QFilter(Property.CREATETIME, ">=", rangeDate);
        filters.add(filterTime);
        String orderBy = Property.CREATETIME;
        // At most topNum rows, ordered by creation time.
        DynamicObject[] taskCol = BusinessDataServiceHelper.load(TASK_ENTITY_NAME, properties, filters.toArray(new QFilter[]{}), orderBy, topNum);
        List<Task> tasks = new ArrayList<>(taskCol.length);
        for (DynamicObject taskObj : taskCol) {

            Task task = new Task();
            task.setId(taskObj.getLong(Property.ID));
            task.setPriority(taskObj.getInt(Property.PRIORITY));
            task.setCreateTime(taskObj.getDate(Property.CREATETIME));
            // The Task in memory is given waiting status, while the loaded row object is changed a
            // few lines below.
            task.setStatusEnum(TaskStatusEnum.parse("waiting"));
            task.setServiceId(taskObj.getLong(String.format("%s.id", Property.SERVICE)));
            task.setTenantId(taskObj.getLong(String.format("%s.id", Property.TENANT)));
            // Tasks built here are always marked async; streaming follows the stored flag.
            task.setAsyncTask(true);
            task.setStream(taskObj.getBoolean(Property.ISSTREAM));
            task.setRequestBody((String) taskObj.get(Property.REQUESTBODY));
            // The account is taken from the current request context, not from the stored row.
            task.setAccountId(RequestContext.get().getAccountId());
            tasks.add(task);

            // This only changes the loaded object and nothing here saves it; the caller must save
            // the objects returned under "taskDynamic" for WAITING to reach the database.
            taskObj.set(Property.STATUS, TaskStatusEnum.WAITING.getValue());
        }
        taskMap.put("taskList", tasks);
        taskMap.put("taskDynamic", taskCol);

        return taskMap;
    }

    /**
     * Returns RUNNING tasks created at or after fromTime, with only the task, instance and tenant
     * IDs filled in.
     */
    public static List<Task> queryRunningTasks(Date fromTime) {
        String properties = String.format("%s,%s.id,%s.id", Property.ID, Property.INSTANCE, Property.TENANT);
        List<QFilter> filters = new ArrayList<>();
        String[] status = {TaskStatusEnum.RUNNING.getValue()};
        QFilter filterStatus = new QFilter(Property.STATUS, "in", status);
        filters.add(filterStatus);
        QFilter filterTime = new QFilter(Property.CREATETIME, ">=", fromTime);
        filters.add(filterTime);
        DynamicObject[] taskCol = BusinessDataServiceHelper.load(TASK_ENTITY_NAME, properties, filters.toArray(new QFilter[]{}));
        List<Task> tasks = new ArrayList<>(taskCol.length);
        for (DynamicObject taskObj : taskCol) {
            Task task = new Task();
            task.setId(taskObj.getLong(Property.ID));
            task.setInstanceId(taskObj.getLong(String.format("%s.id", Property.INSTANCE)));
            task.setTenantId(taskObj.getLong(String.format("%s.id", Property.TENANT)));
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * Returns the distinct service IDs that have CREATE, WAITING or RUNNING tasks created in the
     * last 24 hours. The window is a fixed 86,400,000 ms and the test is strict (>), unlike the
     * calendar-day >= filter in queryExecuteTaskByTimeSort.
     */
    public static List<String> getRestartService() {
        // 获取过去一天的时间戳
        long oneDayInMillis = 24 * 60 * 60 * 1000; // 一天的毫秒数
        long previousDayTimestamp = System.currentTimeMillis() - oneDayInMillis;
        String sql = "select distinct fserviceid from t_aicc_task where fcreatetime > ? and   fstatus in (?,?,?) ";
        List<String> serviceList =  DB.query(DBRoute.of(Constant.DB_KEY), sql, new Object[]{new Timestamp(previousDayTimestamp),
                TaskStatusEnum.CREATE.getValue(), TaskStatusEnum.WAITING.getValue(), TaskStatusEnum.RUNNING.getValue()}, resultSet -> {
            // The capacity of 3 is only a starting size; the list grows as rows are read.
            List<String> serviceIdList = new ArrayList<>(3);
            while (resultSet.next()) {
                String serviceId = resultSet.getString(1);
                serviceIdList.add(serviceId);
            }
            return serviceIdList;
        });
        return serviceList;
    }

    /**
     * Moves WAITING and RUNNING tasks created in the last 24 hours back to CREATE, so
     * queryExecuteTaskByTimeSort picks them up again. No history row is added and the last-update
     * time is not changed.
     */
    public static void updateRestartTaskStatus() {
        // 获取过去一天的时间戳
        long oneDayInMillis = 24 * 60 * 60 * 1000; // 一天的毫秒数
        long previousDayTimestamp = System.currentTimeMillis() - oneDayInMillis;
        DB.update(DBRoute.of(Constant.DB_KEY), "update t_aicc_task set fstatus=? where fcreatetime > ? and fstatus in (?,?)",
                new Object[]{TaskStatusEnum.CREATE.getValue(), new Timestamp(previousDayTimestamp),
                TaskStatusEnum.WAITING.getValue(), TaskStatusEnum.RUNNING.getValue()});
    }

    /**
     * Maps each found ID to its stored status string; IDs with no record are simply missing from
     * the map.
     */
    public static Map<Long, String> queryTaskStatus(long[] taskIdStrList) {
        String properties = String.format("%s,%s", Property.ID, Property.STATUS);
        List<QFilter> filters = new ArrayList<>();
        QFilter filterStatus = new QFilter(Property.ID, "in", taskIdStrList);
        filters.add(filterStatus);
        DynamicObject[] taskCol = BusinessDataServiceHelper.load(TASK_ENTITY_NAME, properties, filters.toArray(new QFilter[]{}));
        Map<Long, String> taskStatusMap = new HashMap<>(taskCol.length);
        for (DynamicObject taskObj : taskCol) {
            long id = taskObj.getLong(Property.ID);
            String status = taskObj.getString(Property.STATUS);
            taskStatusMap.put(id, status);
        }
        return taskStatusMap;
    }

    /**
     * Returns the IDs of async tasks in CREATE or RUNNING, with no time limit; WAITING tasks are
     * not included.
     */
    public static long[] queryRunningAsyncTasks() {
        String properties = Property.ID;
        List<QFilter> filters = new ArrayList<>();
        String[] status = {TaskStatusEnum.CREATE.getValue(), TaskStatusEnum.RUNNING.getValue()};
        QFilter filterStatus = new QFilter(Property.STATUS, "in", status);
        filters.add(filterStatus);
        QFilter filterAsync = new QFilter(Property.ISASYNC, "=", Boolean.TRUE);
        filters.add(filterAsync);
        DynamicObject[] taskCol = BusinessDataServiceHelper.load(TASK_ENTITY_NAME, properties, filters.toArray(new QFilter[]{}));
        long[] taskIdArray = new long[taskCol.length];
        int i = 0;
        for (DynamicObject taskObj : taskCol) {
            taskIdArray[i++] = taskObj.getLong(Property.ID);
        }
        return taskIdArray;
    }

    /**
     * Returns one TaskResult per found record, with status, result and error fields as stored; IDs
     * with no record give no entry.
     */
    public static List<TaskResult> queryTaskResult(long[] taskIdList) {
        String properties = String.format("%s,%s,%s,%s,%s", Property.ID, Property.RESULT, Property.STATUS, Property.ERRCODE, Property.ERRMSG);
        List<QFilter> filters = new ArrayList<>();
        QFilter filterStatus = new QFilter(Property.ID, "in", taskIdList);
        filters.add(filterStatus);
        DynamicObject[] taskCol = BusinessDataServiceHelper.load(TASK_ENTITY_NAME, properties, filters.toArray(new QFilter[]{}));
        List<TaskResult> results = new ArrayList<>(taskCol.length);
        for (DynamicObject taskObj : taskCol) {
            TaskResult taskResult = new TaskResult();
            taskResult.setId(taskObj.getLong(Property.ID));
            taskResult.setStatus(taskObj.getString(Property.STATUS));
            taskResult.setResult(taskObj.getString(Property.RESULT));
            taskResult.setErrCode(taskObj.getString(Property.ERRCODE));
            taskResult.setErrMsg(taskObj.getString(Property.ERRMSG));
            results.add(taskResult);
        }
        return results;
    }

    /**
     * A non-numeric entry makes Long.parseLong throw NumberFormatException; an empty array gives
     * an empty array.
     */
    public static long[] convertIdType(String[] taskIdStrList) {
        long[] taskIdLongList = new long[taskIdStrList.length];
        for (int i = 0; i < taskIdStrList.length; i++) {
            taskIdLongList[i] = Long.parseLong(taskIdStrList[i]);
        }
        return taskIdLongList;
    }

    /**
     * Always writes status and the current time. Optional fields are written only when non-empty,
     * errmsg cut to its first 1024 characters, and no history row is added.
     */
    public static void updateTaskResult(TaskResult taskResult) {
        DynamicObject taskObj = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY_NAME);
        taskObj.set(Property.ID, taskResult.getId());
        taskObj.set(Property.LASTUPDATETIME, new Date());
        // The status string is written as given, without checking it against TaskStatusEnum.
        taskObj.set(Property.STATUS, taskResult.getStatus());
        if (StringUtils.isNotEmpty(taskResult.getErrCode())) {
            taskObj.set(Property.ERRCODE, taskResult.getErrCode());
        }
        if (StringUtils.isNotEmpty(taskResult.getResult())) {
            taskObj.set(Property.RESULT, taskResult.getResult());
        }
        if (StringUtils.isNotEmpty(taskResult.getErrMsg())) {
            // 错误信息最多保留1024个字符
            if (taskResult.getErrMsg().length() > 1024) {
                taskObj.set(Property.ERRMSG, taskResult.getErrMsg().substring(0, 1024));
            } else {
                taskObj.set(Property.ERRMSG, taskResult.getErrMsg());
            }
        }
        SaveServiceHelper.update(taskObj);
    }


    public static boolean isStreamTask(long taskId) {
        String properties = String.format("%s,%s", Property.ID, Property.ISSTREAM);
        try {
            DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(taskId, TASK_ENTITY_NAME, properties);
            // A missing record counts as non-streaming, just as a failed load does.
            return taskObj != null && taskObj.getBoolean(Property.ISSTREAM);
        } catch (KDException ke) {
            // 加载失败时按非流式任务处理
            return false;
        }
    }

    /**
     * Reads one task's status and creation time; the returned Task has only the ID, status and
     * creation time set.
     */
    public static Task queryTaskStatus(long taskId) {
        String properties = String.format("%s,%s,%s", Property.ID, Property.STATUS, Property.CREATETIME);
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(taskId, TASK_ENTITY_NAME, properties);
        Task task = new Task();
        task.setId(taskId);
        task.setStatusEnum(TaskStatusEnum.parse(taskObj.getString(Property.STATUS)));
        task.setCreateTime(taskObj.getDate(Property.CREATETIME));
        return task;
    }
}
