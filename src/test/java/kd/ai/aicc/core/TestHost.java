/*
 * Gives the tests a host to run against. context() binds a request context for tenant1, service()
 * seeds the aidb tables with one LLM service, and request() and chat() build the request and its
 * body. asyncWithCallback() registers a callback target whose method name carries the task id
 * before it submits the task, so callbacks() can pick out that one task's results from the shared
 * DispatchServiceHelper.CALLS list. status() and await() let a test poll the stored task until it
 * settles.
 */
package kd.ai.aicc.core;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import kd.ai.aicc.core.client.LocalClient;
import kd.ai.aicc.core.dao.TaskDao;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Plays the host for the tests: the request context, the rows an administrator enters, and the
 * calls other apps make.
 */
final class TestHost {

    /**
     * The route for every row seeded here and for the task status reads.
     */
    static final DBRoute AIDB = DBRoute.of("aidb");
    /**
     * Shared id counter: the first id handed out is 1001, and each service() call takes two ids.
     */
    private static final AtomicLong IDS = new AtomicLong(1000);

    private TestHost() {
    }

    static void context() {
        RequestContext context = new RequestContext();
        context.setAccountId("acct");
        context.setTenantId("tenant1");
        context.setTenantCode("demo");
        context.setTraceId("trace-1");
        context.setGlobalSessionId("session-1");
        RequestContext.set(context);
    }

    /** Seeds an enabled LLM service with one instance entry; returns the service id. */
    static long service(String number, boolean supportStream, int queueLength, String modelUrl, int maxParallel,
            String authType, String clientId, String secretKey, String userSecretKey) {
        // The service id. The entry row below takes the next id, so a first call gives service
        // 1001 and entry 1002.
        long id = IDS.incrementAndGet();
        // The model type is always 'llm' and the configured model is fixed, and the service name
        // repeats its number.
        DB.update(AIDB, "INSERT INTO t_aicc_service (fid, fnumber, fname, fmodeltype, fsupportstream, fqueuelength, fconfigmodel)"
                + " VALUES (?, ?, ?, 'llm', ?, ?, 'configured-model')", new Object[] {id, number, number, supportStream, queueLength});
        // The entry points to the service through both fparentid and fserviceid, and the parallel
        // type is always QPS. The three credentials are written through Encrypters.encode, not as
        // plain text.
        DB.update(AIDB, "INSERT INTO t_aicc_service_entryentity (fid, fparentid, fserviceid, fmodelurl, fmaxparallel, fparalleltype,"
                + " fauthtype, fclientid, fsecretkey, fusersecretkey) VALUES (?, ?, ?, ?, ?, 'QPS', ?, ?, ?, ?)",
                new Object[] {IDS.incrementAndGet(), id, id, modelUrl, maxParallel, authType, Encrypters.encode(clientId),
                    Encrypters.encode(secretKey), Encrypters.encode(userSecretKey)});
        return id;
    }

    static RequestParameter request(String serviceNumber, String body) {
        RequestParameter parameter = new RequestParameter();
        parameter.setServiceNumber(serviceNumber);
        parameter.setServiceParams(body);
        parameter.setTenantId("tenant1");
        parameter.setProdInstCode("prod1");
        return parameter;
    }

    /**
     * The text is inserted unescaped, so it must hold no double quotes or backslashes if the body
     * is to stay valid JSON. For example, chat("hi", true) gives
     * {"stream":true,"messages":[{"role":"user","content":"hi"}]}.
     */
    static String chat(String text, boolean stream) {
        return "{\"stream\":" + stream + ",\"messages\":[{\"role\":\"user\",\"content\":\"" + text + "\"}]}";
    }

    /** Sends an async request whose results go to a callback target named after the task. */
    static long asyncWithCallback(RequestParameter parameter) {
        // The id is chosen here and put on the parameter's context, so the notify target below is
        // registered under the same id the task will carry.
        long taskId = TaskDao.genTaskID();
        parameter.getContext().setTaskId(taskId);
        Map<String, String> notify = new HashMap<>();
        notify.put("notify_ms_cloudid", "cloud");
        notify.put("notify_ms_appid", "app");
        notify.put("notify_ms_service_name", "CallbackService");
        // The task id in the method name is what callbacks() filters on when several tasks share
        // CALLS.
        notify.put("notify_ms_method_name", "onResult" + taskId);
        // Registered before asyncService is called, not after the task is accepted.
        AsyncTaskNotifier.setAsyncNotifyService(taskId, notify);
        TaskResult accepted = new LocalClient().asyncService(parameter);
        // Acceptance means the returned id is the chosen one and the error code is "0". Anything
        // else fails the test at once.
        if (accepted.getId() != taskId || !"0".equals(accepted.getErrCode())) {
            throw new AssertionError("not accepted: " + accepted.getErrCode() + " " + accepted.getErrMsg());
        }
        return taskId;
    }

    /** The results that the callbacks of a task carried, in order, as "status:result". */
    static String callbacks(long taskId) {
        StringBuilder sb = new StringBuilder();
        // Keeps only the calls made to this task's method. The first argument of each call is an
        // array of result maps, read in call order.
        DispatchServiceHelper.CALLS.stream().filter(call -> ("onResult" + taskId).equals(call.getString("methodName")))
                .forEach(call -> call.getJSONArray("args").getJSONArray(0).forEach(result -> {
                    Map<?, ?> map = (Map<?, ?>) result;
                    // A call carrying [{status:a,result:x},{status:b,result:y}] appends
                    // "a:x\nb:y\n".
                    sb.append(map.get("status")).append(':').append(map.get("result")).append('\n');
                }));
        return sb.toString();
    }

    static String status(long taskId) {
        // Returns the string value of the stored status enum, not the enum itself.
        return TaskDao.queryTaskStatus(taskId).getStatusEnum().getValue();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline on each round, so a condition that already
        // holds returns at once without sleeping. Otherwise it is polled every 50 ms for up to 30
        // s.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in 30 s");
            }
            Thread.sleep(50);
        }
    }
}
