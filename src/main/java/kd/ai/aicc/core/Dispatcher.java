/*
 * Moves queued tasks to the Executor on one background thread. The first getInstance call builds
 * the Queue and Executor, sets the running flag, submits run() to a one-thread pool and
 * re-registers services that have restart work. Submitting a task stores the caller's
 * RequestContext as JSON in a distributed cache under task_<id>, enqueues the task and wakes the
 * loop. running() then drains queue.next() until it returns null, restoring each task's context,
 * and run() waits up to 5 s or until notified. stop() clears the flag, so the loop exits once its
 * current step ends.
 */
package kd.ai.aicc.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.aicc.core.client.SyncTaskLockManager;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Task;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 任务转发器，负责从队列中获取任务，然后交给执行器去执行
 */
public class Dispatcher implements Runnable {

	private static final Log log = LogFactory.getLog(Dispatcher.class);

	public static final String DISPATCHER_THREAD_POOL_NAME = "ai-aicc-dispatcher-threadpool";

	private static Dispatcher instance = null;

	/**
	 * With a single worker there is at most one dispatch loop running at a time.
	 */
	private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(DISPATCHER_THREAD_POOL_NAME, 1, Constant.APP_ID);

	/**
	 * Shared between the caller threads that call start or stop and the loop thread that reads it.
	 */
	private final AtomicBoolean isRunning = new AtomicBoolean(false);

	// 同步任务/异步任务队列
	private Queue queue;

	// 执行器，负责执行任务
	private Executor executor;

	// 分布式缓存，存储任务及数据中心的请求上下文
	private DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache((String) null, new DistributeCacheHAPolicy());

	// 任务请求上下文的缓存Region
    public static String aiccTaskRegion = "aicc_task_region";
	// 数据中心请求上下文的缓存Region
	public static String aiccAccountRegion = "aicc_accountId_region";

	private String taskLockKey = "retryTaskLock";

	// 请求上下文在缓存中的存活时间，不影响任务的执行超时时间
	private int taskTimeout = 86400;

	// 用于唤醒分发线程
	private final Object notifyObject = new Object();

	private Dispatcher() {

	}

	/**
	 * init runs inside this synchronized method, so other callers block until the queue and
	 * executor exist.
	 */
	public synchronized static Dispatcher getInstance() {
		if (instance == null) {
			instance = new Dispatcher();
			instance.init();
		}
		return instance;
	}

	/**
	 * 派发器初始化，包括队列的加载、执行器初始化操作
	 */
	private void init() {
		// The queue and executor must exist before the flag is set and run() is submitted, because
		// the loop uses both at once.
		queue = new Queue();
		queue.init();
		executor = new Executor();
		executor.init();
		isRunning.set(true);
		// 启动本线程
		threadPool.execute(this);
		// 看有没有需要继续执行的任务
		handleInterruptTask();
		log.info("初始化完成");
	}

	/**
	 * 启动服务，主动调用服务启动接口使用
	 */
	public void start() {
		// A loop that stop() ended is run again; the single-thread pool keeps it to one loop.
		if (!isRunning.getAndSet(true)) {
			threadPool.execute(this);
		}
		log.info("服务启动");
	}

	/**
	 * 停止服务，主动调用服务停止接口使用
	 */
	public void stop() {
		log.warn("收到服务停止信号");
		isRunning.set(false);
	}

	/**
	 * 服务是否已经启动
	 * @return 服务启动状态
	 */
	public boolean isStarted() {
		return isRunning.get();
	}

	/**
	 * Only the holder of taskLockKey re-registers services and resets task status.
	 */
	public void handleInterruptTask() {
		if (DistributeLocker.lockNoCache(taskLockKey)) {
			log.info("初始化任务状态");
			List<String> serviceIdList = TaskDao.getRestartService();
			for (String serviceId : serviceIdList) {
				// The service flag is accountId_serviceId; account "a1" with service "7" gives
				// "a1_7".
				String serviceFlag = RequestContext.get().getAccountId() + "_" + serviceId;
				queue.addServiceFlag(serviceFlag);
				Queue.serviceSet.add(serviceFlag);
			}
			// The marker, with timeout 60 * 8 = 480 seconds, limits the status reset to once while
			// it exists, even across lock holders.
			if (cache.get("aicc_instance", "taskUpdate") == null) {
				int updateTimeout = 60 * 8;
				cache.put("aicc_instance", "taskUpdate", "1", updateTimeout);
				TaskDao.updateRestartTaskStatus();
			}
		}
		DistributeLocker.releaseLockNoCache(taskLockKey);
	}

	/**
	 * 同步任务，与异步任务走相同的入队流程
	 * @param task 待处理的任务实体
	 */
	public void newSyncTask(Task task) {
		// Sync tasks take the same path; taskCompleted releases their SyncTaskLockManager lock.
		newASyncTask(task);
	}

	/**
	 * 异步任务，缓存请求上下文后入队并唤醒分发线程
	 * @param task 待处理的任务实体
	 */
	public void newASyncTask(Task task) {
		// The context is cached before enqueueing, so the loop finds it as soon as it dequeues the
		// task.
		setTaskRequestContext(String.valueOf(task.getId()));
		queue.enqueue(task, RequestContext.get());
		// notifyAll needs the monitor held; it ends the loop's 5 s wait early.
		synchronized (notifyObject) {
			notifyObject.notifyAll();
		}
	}

	/**
	 * Wakes the loop so queued tasks get another pass without waiting for the timeout.
	 */
	public void taskCompleted(Task task) {
		synchronized (notifyObject) {
			notifyObject.notifyAll();
		}
		// 对同步锁定的任务执行解锁操作
		SyncTaskLockManager.release(task.getId());
	}

	@Override
	public void run() {
		log.info("任务分发器开始运行");
		while (isRunning.get()) {
			try {
				running();
			} catch (final Exception e) {
				log.error(e.getMessage(), e);
			}
			if (isRunning.get()) {
				synchronized (notifyObject) {
					try {
						// The 5000 ms timeout makes the loop poll the queue even when no notify
						// arrives.
						notifyObject.wait(5000L);
					} catch (final InterruptedException e) {
						// The interrupt is consumed here, so the next wait blocks again; the loop
						// continues while isRunning is true.
						log.error(e.getMessage(), e);
					}
				}
			}
		}
		log.info("任务分发器结束运行");
	}

	private void running() {
		Task task = queue.next();
		while (isRunning.get() && task != null) {
			try {
				RequestContext requestContext = getTaskRequestContext(String.valueOf(task.getId()), Dispatcher.aiccTaskRegion);
				// A missing or expired cache entry yields null from Gson, so the loop thread's own
				// context is used instead.
				if (requestContext == null) {
					requestContext = RequestContext.get();
				}
				executor.executeTask(task, task.getInstance(), requestContext);
			} catch (final Exception e) {
				// On failure the instance's resource is released and draining goes on with the
				// next task.
				task.getInstance().releaseResource();
				log.error(e);
			}
			task = queue.next();
		}

	}

	public RequestContext getTaskRequestContext(final String taskId, String region) {
		String taskKey = Constant.AICC_TASK_PREFIX + taskId;
		// The value is read back with Gson although Jackson wrote it; a null or "" string gives
		// null.
		String contextStr = (String) cache.get(region, taskKey);
		final Gson gson =  new Gson();
		return gson.fromJson(contextStr, RequestContext.class);
	}

	/**
	 * 将当前请求上下文序列化后缓存，任务执行时按taskId取出使用
	 * @param taskId 任务ID
	 */
	public void setTaskRequestContext(final String taskId) {
		String taskKey = Constant.AICC_TASK_PREFIX + taskId;
		RequestContext requestContext = RequestContext.get();
		ObjectMapper mapper = new ObjectMapper();
		// If serialization fails, "" is stored, and reading it back gives null, which falls back
		// to the loop's context.
		String value = "";
		try {
			value = mapper.writeValueAsString(requestContext);
		} catch (JsonProcessingException e) {
			log.error("任务上下文缓存失败，taskId：{}", taskId);
		}
		// 86400 s is 24 h, the cache life of the entry only.
		cache.put(aiccTaskRegion, taskKey, value, taskTimeout);
	}


	private void setAccountRequestContext(final String accountId) {
		String accountKey = Constant.AICC_ACCOUNTID + accountId;
		RequestContext requestContext = RequestContext.get();
		ObjectMapper mapper = new ObjectMapper();
		String value = "";
		try {
			value = mapper.writeValueAsString(requestContext);
		} catch (JsonProcessingException e) {
			log.error("数据中心上下文缓存失败，accountId：{}", accountId);
		}
		cache.put(aiccAccountRegion, accountKey, value, taskTimeout);
	}

	/**
	 * The key is aicc_accountId_ plus the id, read from the given region.
	 */
	public RequestContext getAccountIdRequestContext(final String accountId, String region) {
		String accountKey = Constant.AICC_ACCOUNTID + accountId;
		String contextStr = (String) cache.get(region, accountKey);
		final Gson gson =  new Gson();
		return gson.fromJson(contextStr, RequestContext.class);
	}

	/**
	 * 移除之前缓存的任务请求上下文
	 * @param taskId 任务ID
	 */
	public void removeTaskRequestContext(String taskId ) {
		// Deletes only the task_ entry in the task region.
		String taskKey =  Constant.AICC_TASK_PREFIX + taskId;
		cache.remove(aiccTaskRegion, taskKey);
	}

	public Queue getQueue() {
		return queue;
	}

	/**
	 * Replaces the queue that both enqueueing and the loop use.
	 */
	public void setQueue(Queue queue) {
		this.queue = queue;
	}
}
