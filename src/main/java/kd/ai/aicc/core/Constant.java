/*
 * Holds the string keys, cache key prefixes, result field names and ErrorCode values that the AICC
 * core shares. Messages are loaded through ResManager.loadKDString with a resource key and
 * PROJECT_NAME. Constant ErrorCodes get their message once, when the class initializes. The
 * factory methods build a new ErrorCode on each call and fill the loaded template's %s slots with
 * String.format. Callers join the prefixes with an id; for example, Dispatcher joins
 * AICC_TASK_PREFIX with task 42 to get the cache key "task_42".
 */
package kd.ai.aicc.core;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 系统常量定义
 */
public class Constant {

	/**
	 * No instances are needed, because every member is static and is reached through the class.
	 */
	private Constant() {

	}

	/**
	 * AICC本地缓存DB
	 */
	public static final String DB_KEY = "aidb";
	/**
	 * AICC应用标识
	 */
	public static final String APP_ID = "aicc";
	/**
	 * 项目名称
	 */
	public static final String PROJECT_NAME = "ai-aicc-core";
	/**
	 * UTF-8
	 */
	public static final String UTF8 = "UTF-8";

	/**
	 * 服务名称
	 */
	public static final String SERVICE_NAME = ResManager.loadKDString("AI能力中心服务", "aicc.900001", PROJECT_NAME);

	/**
	 * 应用缓存KEY
	 */
	public static final String APPCACHE_KEY = "ai-aicc-proxy";

	/**
	 * AICC实例缓存类型
	 */
	public static final String AICC_CACHE_TYPE = "aicc_instances_name";

	/**
	 * AICC实例缓存KEY前缀
	 */
	public static final String AICC_INSTANCE_PREFIX = "aicc_";

	/**
	 * 任务上下文缓存KEY前缀，KEY= task_taskId
	 */
	public static final String AICC_TASK_PREFIX = "task_";
	/**
	 * 数据中心上下文缓存KEY前缀，KEY= aicc_accountId_accountId
	 */
	public static final String AICC_ACCOUNTID = "aicc_accountId_";

	/**
	 * 任务锁定标志
	 */
	public static final String TASK_LOCK_FLAG = "T_L_F_";

	/** SASS 产品实例编码 */
	public static final String SASS_SERVICE_PRODINSTCODE = "1672999015cbac8f7ca9e8bceaed755e";

	// 累计提交任务数
	public static final String INSTANCE_RUNNING_TASKCOUNT = "I_R_TC_";
	// 上一次清理统计数时间
	public static final String INSTANCE_RUNNING_LASTSEC = "I_R_LS_";
	// 单个实例运行状态信息
	public static final String INSTANCE_DETAIL_KEY = "I_D_K_";

	/**
	 * RESULT_ERROR_CODE 失败时返回值中的编码，对应变量的值是“errorCode”
	 */
	public static final String RESULT_ERROR_CODE = "errorCode";
	/**
	 * RESULT_MESSAGE 失败时返回值中的编码，对应变量的值是“message”
	 */
	public static final String RESULT_MESSAGE = "message";
	/**
	 * RESULT_ERROR_MSG 失败时返回值中的编码，对应变量的值是“errorMsg”
	 */
	public static final String RESULT_ERROR_MSG = "errorMsg";
	/**
	 * RESULT_DATA 异步，同步返回值中的编码，对应变量的值是“data”
	 */
	public static final String RESULT_DATA = "data";

	/**
	 * Result map key for an id, alongside the status, data and error keys above and below it.
	 */
	public static final String RESULT_ID = "id";
	/**
	 * RESULT_STATUS 异步，同步返回值中的编码，对应任务的状态
	 */
	public static final String RESULT_STATUS = "status";

	/**
	 * Result map key under which a payload is placed, separate from RESULT_DATA.
	 */
	public static final String RESULT_RESULT = "result";
	/**
	 * RESULT_STREAM 异步，同步返回值中的编码，是否流式输出
	 */
	public static final String RESULT_STREAM = "stream";

	/**
	 * Result map key for the sequence number of a streamed piece, used together with
	 * RESULT_STREAM.
	 */
	public static final String RESULT_STREAM_SEQNO = "streamSeqNo";

	/**
	 * HTML
	 */
	public static final String HTML_TAG = "<!doctype html>";

	/**
	 * Carries a task id under the literal name aicc-task-id.
	 */
	public static final String HEADER_TASK_ID = "aicc-task-id";

	/**
	 * Kept as the string "0", not a number, so compare it with equals against string codes.
	 */
	public static final String OK = "0";

	/**
	 * Literal line "data: [DONE]", in the form of a server-sent events data line marking the end
	 * of a stream.
	 */
	public static final String DONE = "data: [DONE]";

	/** 私有云系统默认租户ID */
	public static final long PRIVATE_TENANT_ID = 900000001L;

	/**
	 * 任务优先级 CONTEXT KEY
	 */
	public static final String CONTEXT_KEY_PRIORITY = "priority";
	/**
	 * Context key for a page count, stored next to priority and stream in the same context map.
	 */
	public static final String CONTEXT_KEY_PAGECOUNT = "pagecount";
	/**
	 * stream 表示是否流式输出
	 */
	public static final String CONTEXT_KEY_STREAM = "stream";
	/**
	 * Context key that flags whether content is encrypted.
	 */
	public static final String CONTEXT_KEY_IS_ENCRYPT = "isEncrypt";

	// 私有云，通知MS时使用的上下文KEY
	public static final String CONTEX_KEY_NOTIFY_MS_CLOUDID = "notify_ms_cloudid";
	/**
	 * Each of these notify_ms_ keys names one piece of call information: cloud id, app id, service
	 * name, method name or trace id.
	 */
	public static final String CONTEX_KEY_NOTIFY_MS_APPID = "notify_ms_appid";
	public static final String CONTEX_KEY_NOTIFY_MS_SERVICE_NAME = "notify_ms_service_name";
	public static final String CONTEX_KEY_NOTIFY_MS_METHOD_NAME = "notify_ms_method_name";
	public static final String CONTEX_KEY_NOTIFY_MS_TRACE_ID = "notify_ms_trace_id";

	/**
	 * Prefix for per-task notify entries; join it with a task id the same way as AICC_TASK_PREFIX.
	 */
	public static final String TASK_MS_PREFIX = "task_ms_notify_";
	/**
	 * Literal value that stands for a task that does not exist.
	 */
	public static final String TASK_NOT_EXISTS = "task-not-exists";
	/**
	 * Prefix joined with a task id to form a stop-request key, distinct from the task_ context
	 * keys.
	 */
	public static final String STOP_TASK_PREFIX = "ST_ST_";
	/**
	 * Literal "[STOP]" text that marks a stopped task.
	 */
	public static final String STOP_TASK_FLAG = "[STOP]";

	// 百度智能云大模型AccessToken缓存
	public static final String BAIDU_ACCESS_TOKEN = "BAIDU_ACCESS_TOKEN";
	/**
	 * Cache key for the expiry time of the cached token; its LOCK key below serializes refreshes
	 * of that token.
	 */
	public static final String BAIDU_ACCESS_TOKEN_EXPIRE_TIME = "BAIDU_ACCESS_TOKEN_EXPIRE_TIME";
	public static final String BAIDU_ACCESS_TOKEN_LOCK = "BAIDU_ACCESS_TOKEN_LOCK";

	// xmindai大模型AccessToken缓存
	public static final String XMINDAI_ACCESS_TOKEN = "XMINDAI_ACCESS_TOKEN";
	/**
	 * Same token, expiry and lock trio as the group above, for a different token source.
	 */
	public static final String XMINDAI_ACCESS_TOKEN_EXPIRE_TIME = "XMINDAI_ACCESS_TOKEN_EXPIRE_TIME";
	public static final String XMINDAI_ACCESS_TOKEN_LOCK = "XMINDAI_ACCESS_TOKEN_LOCK";

	/**
	 * Built once at class load. DistributeCounter.add and addByJSON throw it inside a
	 * KDBizException when the distributed lock is not obtained within 3000 ms.
	 */
	public static final ErrorCode DISTRIBUTECOUNT_ERROR = new ErrorCode("aicc.100001",
			ResManager.loadKDString("系统内部错误，计数器发生错误", "aicc.000001", PROJECT_NAME));

	/**
	 * The long id is formatted with %s as decimal text; id 42 puts "42" into the message.
	 */
	public static ErrorCode taskDataError(long id) {
		return new ErrorCode("aicc.100002", String.format(ResManager.loadKDString("没有查询到指定任务%s数据", "aicc.100002", PROJECT_NAME), id));
	}

	/**
	 * Puts the service value into the message; a null value is formatted as "null".
	 */
	public static ErrorCode serviceDataError(String value) {
		return new ErrorCode("aicc.100003", String.format(ResManager.loadKDString("没有查询到指定服务%s数据", "aicc.100003", PROJECT_NAME), value));
	}

	/**
	 * Same pattern as serviceDataError, but with a different code and message.
	 */
	public static ErrorCode serviceNoInstanceDataError(String value) {
		return new ErrorCode("aicc.110003", String.format(ResManager.loadKDString("服务%s没有部署实例数据", "aicc.110003", PROJECT_NAME), value));
	}

	/**
	 * Instance id formatted the same way as in taskDataError.
	 */
	public static ErrorCode instanceDataError(long id) {
		return new ErrorCode("aicc.100004", String.format(ResManager.loadKDString("没有查询到指定服务实例%s数据", "aicc.100004", PROJECT_NAME), id));
	}

	/**
	 * Names the missing parameter in the message; nullError("taskId") fills the slot with
	 * "taskId".
	 */
	public static ErrorCode nullError(String paramName) {
		return new ErrorCode("aicc.100005", String.format(ResManager.loadKDString("参数%s不能为空", "aicc.100005", PROJECT_NAME), paramName));
	}

	public static final ErrorCode HMACSHA256_ERROR = new ErrorCode("aicc.100006",
			ResManager.loadKDString("HMAC SHA-256签名失败", "aicc.100006", PROJECT_NAME));

	/**
	 * The two slots are filled in order, url first and then errMsg.
	 */
	public static ErrorCode httpError(String url, String errMsg) {
		return new ErrorCode("aicc.100007",
				String.format(ResManager.loadKDString("http请求%s发生错误,%s", "aicc.100007", PROJECT_NAME), url, errMsg));
	}

	/**
	 * Appends the given error text after the fixed prefix of the loaded message.
	 */
	public static ErrorCode internalError(String errmsg) {
		return new ErrorCode("aicc.100008", String.format(ResManager.loadKDString("系统发生错误,%s", "aicc.100008", PROJECT_NAME), errmsg));
	}

	/**
	 * errCode goes into the parenthesized slot and errMsg into the trailing one.
	 */
	public static ErrorCode apiError(String errCode, String errMsg) {
		return new ErrorCode("aicc.100009", String.format(ResManager.loadKDString("调用API V2.0接口发生错误(%s),%s", "aicc.100009", PROJECT_NAME), errCode, errMsg));
	}

	public static final ErrorCode ONLY_SUPPORT_CLOUD_SERVER_ERROR = new ErrorCode("aicc.100010",
			ResManager.loadKDString("API接口只支持公有云服务模式.", "aicc.100010", PROJECT_NAME));

	/**
	 * Takes the task id as a String, unlike taskDataError, so the caller formats it.
	 */
	public static ErrorCode taskTimeOutError(String taskId) {
		return new ErrorCode("aicc.100011", String.format(ResManager.loadKDString("同步任务[%s]执行超时", "aicc.100011", PROJECT_NAME), taskId));
	}

	/**
	 * The task id fills the bracketed slot and errMsg follows the comma.
	 */
	public static ErrorCode syncTaskExecError(String taskId, String errMsg) {
		return new ErrorCode("aicc.100012", String.format(ResManager.loadKDString("同步任务[%s]执行出错,%s", "aicc.100012", PROJECT_NAME), taskId, errMsg));
	}

	/**
	 * tenantId and prodInstId fill the first and second bracketed slots, in that order.
	 */
	public static ErrorCode tenantNotExistError(String tenantId, String prodInstId) {
		return new ErrorCode("aicc.100013", String.format(ResManager.loadKDString("未注册的租户，苍穹租户id[%s]-产品实例码[%s]", "aicc.100013", PROJECT_NAME), tenantId, prodInstId));
	}

	public static final ErrorCode CONFIG_NOT_INIT_ERROR = new ErrorCode("aicc.100014",
			ResManager.loadKDString("应用配置未初始化", "aicc.100014", PROJECT_NAME));

	public static final ErrorCode SERVICE_NOT_STARTED_ERROR = new ErrorCode("aicc.100015",
			ResManager.loadKDString("AI能力中心服务未启动", "aicc.100015", PROJECT_NAME));

	public static final ErrorCode GET_BAIDUTOKEN_ERROR = new ErrorCode("aicc.100016",
			ResManager.loadKDString("获取百度access token尝试超过3次", "aicc.100016", PROJECT_NAME));

	/**
	 * Wraps the failure text from a token request into code aicc.100017.
	 */
	public static ErrorCode baiduAuthenticationError(String errMsg) {
		return new ErrorCode("aicc.100017", String.format(ResManager.loadKDString("获取百度access token失败,%s", "aicc.100017", PROJECT_NAME), errMsg));
	}

	public static final ErrorCode USER_STOPPED = new ErrorCode("aicc.100018",
			ResManager.loadKDString("用户终止", "aicc.100018", PROJECT_NAME));

	/**
	 * errMsg fills the server address slot of the message.
	 */
	public static ErrorCode connectXfError(String errMsg) {
		return new ErrorCode("aicc.100020", String.format(ResManager.loadKDString("连接讯飞星火大模型失败，服务器地址%s", "aicc.100017", PROJECT_NAME), errMsg));
	}

	/**
	 * Builds a new ErrorCode on each call, with the protocol name in the slot.
	 */
	public static final ErrorCode notSupportProtocol(String protocol) {
		return new ErrorCode("aicc.100020", String.format(ResManager.loadKDString("不支持的协议%s", "aicc.100021", PROJECT_NAME), protocol));
	}

	public static ErrorCode xmindAiAuthenticationError(String errMsg) {
		return new ErrorCode("aicc.100021", String.format(ResManager.loadKDString("获取xmindai access token失败,%s", "aicc.100017", PROJECT_NAME), errMsg));
	}

	/**
	 * The int is formatted with %s, so a limit of 100 appears as "100" in the message.
	 */
	public static ErrorCode QueueLimitError(int queueLength) {
		return new ErrorCode("aicc.100022",
				String.format(ResManager.loadKDString("超出%s队列长度限制", "aicc.100022", PROJECT_NAME), queueLength));
	}

	/**
	 * Seconds are formatted like QueueLimitError; 30 gives "30" in the message.
	 */
	public static ErrorCode TimeLimitError(int seconds) {
		return new ErrorCode("aicc.100023",
				String.format(ResManager.loadKDString("超出%s秒任务等待时间", "aicc.100023", PROJECT_NAME), seconds));
	}
}
