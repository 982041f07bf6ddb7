/*
 * Holds pending tasks in one priority queue per "accountId_serviceId" flag and hands them out
 * round-robin across the flags. enqueue registers the flag in serviceList and puts the task in its
 * queue, keeping the first RequestContext seen for each account. next() walks serviceList from a
 * cursor, installs that account's context on the thread, and asks findTask for a task that an idle
 * instance can take. Tasks with nonzero priority are capped per queue; a capped flag is marked in
 * the static serviceSet, and controllerQueue later refills its queue from TaskDao under a
 * distributed lock.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Task;
import kd.ai.aicc.core.domain.enuz.ModelType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Queue {

    private final static Log log = LogFactory.getLog(Queue.class);
    /**
     * Initial capacity of each per-flag PriorityBlockingQueue.
     */
    public final static int SERVICE_QUEUE_INIT_SIZE = 100;
    /**
     * Keyed by getServiceFlag; queues are created lazily through computeIfAbsent.
     */
    private final Map<String, PriorityBlockingQueue<Task>> serviceQueueMap = new ConcurrentHashMap<>();
    /**
     * Round-robin cursor into serviceList; next() wraps it to 0 once it passes the end.
     */
    private int currentServiceIndex = 0;
    public List<String> serviceList = new ArrayList<>(50);
    /**
     * Static, so every Queue instance shares it; holds the flags whose queue hit the cap and whose
     * remaining tasks controllerQueue must reload from the database.
     */
    public static Set<String> serviceSet = Collections.synchronizedSet(new HashSet<String>(20));
    private Map<String,RequestContext> accountContextMap = new HashMap<>(1);
    /**
     * Cap for nonzero-priority tasks in one queue, and the batch size for each refill.
     */
    private int serviceQueueMaxSize = TaskDao.TOP_TASK_COUNT;
    /**
     * Default LLM wait limit in milliseconds, used when a service's wait time is 0.
     */
    private int waitTimeLimit =  10000;
    /**
     * Resets only the flag list and cursor; the queues, stored contexts and serviceSet keep their
     * contents.
     */
    public void init() {
        this.serviceList.clear();
        this.currentServiceIndex = 0;
        log.info("队列初始化完成");
    }

    public void addServiceFlag(String serviceFlag) {
        this.serviceList.add(serviceFlag);
        // A flag added on restart has no task yet, so the current context serves its account.
        accountContextMap.putIfAbsent(serviceFlag.split("_")[0], RequestContext.get());
    }

    /**
     * Ascending order, so the queue head has the smallest service id, then the smallest priority
     * value, then the earliest create time. Within one queue every task shares a service id, so a
     * priority-0 task comes out before a priority-5 one.
     */
    public static class TaskCompare implements Comparator<Task> {
        @Override
        public int compare(Task task1, Task task2) {
            // 先按服务，再按优先级进行排序
            if (task1.getServiceId() > task2.getServiceId()) {
                return 1;
            }

            if (task1.getServiceId() < task2.getServiceId()) {
                return -1;
            }

            if (task1.getPriority() > task2.getPriority()) {
                return 1;
            }

            if (task1.getPriority() < task2.getPriority()) {
                return -1;
            }

            // 如果优先级相等，则按照时间进行排序
            return task1.getCreateTime().compareTo(task2.getCreateTime());
        }
    }

    /**
     * The linear scan keeps serviceList free of duplicate flags, so next() visits each flag once
     * per round.
     */
    public void enqueue(Task task,RequestContext context) {
        boolean existed = false;
        String serviceFlag = getServiceFlag(task);
        for (String listedFlag : this.serviceList) {
            if (serviceFlag.equals(listedFlag)) {
                existed = true;
                break;
            }
        }
        if (!existed) {
            this.serviceList.add(serviceFlag);
        }
        this.addTaskQueue(task,context);
        log.info("数据中心{}, 服务{}有新任务{}入队",task.getAccountId(), task.getService().getName(), task.getId());
    }

    /**
     * For example, account "100" with service 7 gives "100_7". next() and controllerQueue split
     * this string on "_" and read parts 0 and 1.
     */
    public String getServiceFlag(Task task) {
        return String.format("%s_%s", task.getAccountId(), task.getServiceId());
    }

    /**
     * Fills in a missing service or tenant from DataManager before the task is queued.
     */
    private void addTaskQueue(Task task,RequestContext context) {
        if (task.getService() == null) {
            task.setService(DataManager.getInstance().findService(task.getAccountId(), task.getServiceId()));
        }
        if (task.getTenant() == null) {
            task.setTenant(DataManager.getInstance().findTenantById(task.getAccountId(), task.getTenantId()));
        }
        PriorityBlockingQueue<Task> serviceQueue = serviceQueueMap.computeIfAbsent(getServiceFlag(task),  (k) -> new PriorityBlockingQueue<>( SERVICE_QUEUE_INIT_SIZE,new TaskCompare()));
        // Only the first context stored for an account is kept; later contexts for that account
        // are ignored.
        if (accountContextMap.get(task.getAccountId()) == null){
            accountContextMap.put(task.getAccountId(),context);
        }
        // Priority-0 tasks bypass the cap. Other tasks are put only while the queue size is at
        // most serviceQueueMaxSize and the flag is not yet marked. Otherwise the task is not
        // queued here, and the mark makes controllerQueue reload it from TaskDao.
        if(task.getPriority()==0){
            serviceQueue.put(task);
        }else {
            if (serviceQueue.size() <= serviceQueueMaxSize && !serviceSet.contains(getServiceFlag(task))) {
                serviceQueue.put(task);
            }else {
                serviceSet.add(getServiceFlag(task));
            }
        }

    }

    /**
     * Acts only on a marked flag. Under the "service_queue" lock, it loads up to
     * serviceQueueMaxSize tasks for the service id, queues them and saves the returned
     * DynamicObjects. The finally block releases the lock.
     */
    private void controllerQueue(String serviceFlag) {
        if(serviceSet.contains(serviceFlag)) {
            try {
                if(DistributeLocker.lockNoCache("service_queue")) {
                    PriorityBlockingQueue<Task> serviceQueue = serviceQueueMap.computeIfAbsent(serviceFlag, (k) -> new PriorityBlockingQueue<>(SERVICE_QUEUE_INIT_SIZE, new TaskCompare()));
                    // The query is made by service id alone; the account part of the flag is not
                    // passed.
                    String serviceId = serviceFlag.split("_")[1];
                    Map<String, Object> taskMap = TaskDao.queryExecuteTaskByTimeSort(serviceId, serviceQueueMaxSize);
                    List<Task> taskList = (List<Task>) taskMap.get("taskList");
                    DynamicObject[] taskCollection = (DynamicObject[]) taskMap.get("taskDynamic");
                    for (Task dbTask : taskList) {
                        serviceQueue.put(dbTask);
                    }
                    SaveServiceHelper.update(taskCollection);
                    // A full batch means more tasks may remain in the database, so the flag stays
                    // marked until a refill returns fewer than the cap.
                    if (taskList.size() < serviceQueueMaxSize) {
                        serviceSet.remove(serviceFlag);
                    }
                    log.info("服务队列补充后任务大小:{}", serviceQueue.size());
                }
            }finally {
                DistributeLocker.releaseLockNoCache("service_queue");
            }
        }
    }

    /**
     * Returns the first task found, or null after one full circle. With flags [A,B,C] and cursor
     * 1, it tries B, then C, then A, and stops on returning to index 1. The cursor moves past a
     * served flag, so the next call starts at the following one.
     */
    public Task next() {
        if (this.serviceList.isEmpty()) {
            return null;
        }
        Task task = null;
        this.currentServiceIndex = this.currentServiceIndex < this.serviceList.size() ? this.currentServiceIndex : 0;
        int startIndex = this.currentServiceIndex;
        do {
            String serviceFlag = this.serviceList.get(this.currentServiceIndex);
            String[] serviceData = serviceFlag.split("_");
            String accountId = serviceData[0];
            RequestContext accountContext = accountContextMap.get(accountId);
            // The account's stored context stays set on the current thread after next() returns.
            RequestContext.set(accountContext);
            log.info("任务切换上下文，数据中心：{}",accountContext.getAccountId());
            long serviceId = Long.parseLong(serviceData[1]);
            Service service = DataManager.getInstance().findService(accountId, serviceId);
            if (service != null) {
                task = this.findTask(service, serviceFlag);
                this.currentServiceIndex += 1;
            } else {
                log.error("数据中心{}, 服务{} 失效，移除任务", accountId, serviceId);
                this.serviceList.remove(this.currentServiceIndex);
                this.serviceQueueMap.remove(serviceFlag);
                // 移除后起始位置随列表前移，保证循环能回到起点
                if (startIndex > this.currentServiceIndex) {
                    startIndex--;
                }
                if (startIndex >= this.serviceList.size()) {
                    startIndex = 0;
                }
            }

            this.currentServiceIndex = this.currentServiceIndex < this.serviceList.size() ? this.currentServiceIndex : 0;
        } while (task == null && this.currentServiceIndex != startIndex);

        if (task != null) {
            log.info("找到数据中心{},  服务{}的可执行任务{}运行在服务实例{}", task.getAccountId(), task.getService().getName(), task.getId(), task.getInstance().getId());
        }

        return task;
    }

    /**
     * checkQueue first drops timed-out tasks. The head is then peeked so an idle instance can be
     * chosen for it before polling. An empty queue triggers a refill but yields null this time;
     * refilled tasks are picked up on a later visit.
     */
    private Task findTask(Service service, String serviceFlag) {
        Task task = null;
        Instance atInstance = null;
        try {
            PriorityBlockingQueue<Task> serviceQueue = this.serviceQueueMap.get(serviceFlag);
            // 验证资源是否满足要求
            if (serviceQueue != null && !serviceQueue.isEmpty()) {
                log.info("服务{}有{}个任务等待执行", service.getName(), serviceQueue.size());
                checkQueue(service, serviceQueue);
                Task preTask = serviceQueue.peek();
                if (preTask ==null){
                    log.info("服务{}没有任务等待执行", service.getName());
                    return null;
                }
                atInstance = service.findIdleInstance(preTask);
                if (atInstance != null) {
                    task = serviceQueue.poll();
                    if (task != null) {
                        task.setService(service);
                        task.setInstance(atInstance);
                    }else {
                        controllerQueue(serviceFlag);
                    }
                }
            }else {
                controllerQueue(serviceFlag);
                log.info("服务{}没有任务等待执行", service.getName());
            }

        } catch (KDBizException exp) {
            log.error(exp.getMessage(), exp);
        } finally {
            // Frees an instance that was reserved but did not receive a task, such as when poll
            // returned null after peek.
            if (atInstance != null && task == null) {
                atInstance.releaseResource();
            }
        }
        return task;
    }

    /**
     * Acts only for LLM services. The limit is getWaitTime seconds times 1000, or 10000 ms when
     * that product is 0. With a wait time of 30, a task created 31 s ago exceeds 30000 ms. It is
     * removed, and a TIMEOUT result carrying TimeLimitError(30) is sent through AsyncTaskNotifier.
     */
    public void checkQueue(Service service,PriorityBlockingQueue<Task> serviceQueue){
        if (service.getModelType().equals(ModelType.LLM.getValue())) {
            Iterator<Task> iterator = serviceQueue.iterator();
            long limitTime = service.getWaitTime()*1000==0?waitTimeLimit:service.getWaitTime()*1000;
            while (iterator.hasNext()){
                Task task = iterator.next();
                long waitTime = System.currentTimeMillis() - task.getCreateTime().getTime();
                if(waitTime > limitTime){
                    JSONObject msInfoObj = AsyncTaskNotifier.getTaskMsInfo(task.getId());
                    TaskResult result = new TaskResult();
                    result.setId(task.getId());
                    result.setErrCode(Constant.TimeLimitError((int) (limitTime / 1000)).getCode());
                    result.setErrMsg(Constant.TimeLimitError((int) (limitTime / 1000)).getMessage());
                    result.setStatus(TaskStatusEnum.TIMEOUT.getValue());
                    AsyncTaskNotifier.notifyTaskResult(result, msInfoObj);
                    iterator.remove();
                }
            }
        }
    }
    /**
     * An unknown flag gives 0 instead of failing.
     */
    public int serviceQueueSize(String serviceFlag) {
        PriorityBlockingQueue<Task> serviceQueue = this.serviceQueueMap.get(serviceFlag);
        if (serviceQueue != null) {
            return serviceQueue.size();
        }
        return 0;
    }
}
