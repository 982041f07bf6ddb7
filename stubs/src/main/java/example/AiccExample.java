/*
 * Binds a request context to the main thread and seeds tenant, service and instance rows. It then
 * starts the app and prints a blocking call's result. Last it prints a streamed async call, whose
 * callback target is registered by task id before submission.
 */
package example;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import kd.ai.aicc.core.AiccAppStarter;
import kd.ai.aicc.core.AsyncTaskNotifier;
import kd.ai.aicc.core.RequestParameter;
import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.TaskStatusEnum;
import kd.ai.aicc.core.client.LocalClient;
import kd.ai.aicc.core.dao.TaskDao;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.servicehelper.DispatchServiceHelper;
import provider.ChatProviderServer;

/**
 * The start: plays the host. It starts a provider stand-in on loopback, seeds one tenant and one
 * LLM service with an HTTP instance, starts the app, and sends one synchronous request (the body
 * from the command line, or a default) and one streamed asynchronous request with a callback.
 */
public class AiccExample {

    public static void main(String[] args) throws Exception {
        try (ChatProviderServer provider = new ChatProviderServer()) {
            RequestContext context = new RequestContext();
            context.setAccountId("example");
            context.setTenantId("tenant1");
            context.setTenantCode("demo");
            context.setTraceId("example-trace");
            context.setGlobalSessionId("example-session");
            RequestContext.set(context);

            DBRoute route = DBRoute.of("aidb");
            DB.update(route, "INSERT INTO t_aicc_tenant (fid, fname, fcqtenantid, fprodinstid) VALUES (?, ?, ?, ?)",
                    new Object[] {1L, "demo", "tenant1", "prod1"});
            DB.update(route, "INSERT INTO t_aicc_service (fid, fnumber, fname, fmodeltype, fsupportstream, fconfigmodel)"
                    + " VALUES (?, ?, ?, ?, ?, ?)", new Object[] {10L, "DEMO_CHAT", "Demo chat", "llm", true, "demo-model"});
            DB.update(route, "INSERT INTO t_aicc_service_entryentity (fid, fparentid, fserviceid, fmodelurl, fmaxparallel,"
                    + " fparalleltype, fauthtype, fsecretkey) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[] {11L, 10L, 10L, provider.url("/v1/chat/completions"), 5, "QPS", "OAUTHTOKEN", Encrypters.encode("demo-key")});

            new AiccAppStarter().start();
            LocalClient client = new LocalClient();

            RequestParameter sync = request(args.length > 0 ? args[0] : "{\"messages\":[{\"role\":\"user\",\"content\":\"Hello hub\"}]}");
            TaskResult syncResult = client.syncService(sync);
            System.out.printf("sync result: status=%s errorCode=%s result=%s errMsg=%s%n",
                    syncResult.getStatus(), syncResult.getErrCode(), syncResult.getResult(), syncResult.getErrMsg());

            RequestParameter async = request("{\"stream\":true,\"messages\":[{\"role\":\"user\",\"content\":\"Tell me a story\"}]}");
            async.getContext().setTaskId(TaskDao.genTaskID());
            async.getContext().setStream(true);
            Map<String, String> notify = new HashMap<>();
            notify.put("notify_ms_cloudid", "demo-cloud");
            notify.put("notify_ms_appid", "demo-app");
            notify.put("notify_ms_service_name", "DemoCallbackService");
            notify.put("notify_ms_method_name", "onResult");
            AsyncTaskNotifier.setAsyncNotifyService(async.getContext().getTaskId(), notify);
            TaskResult asyncResult = client.asyncService(async);
            System.out.printf("async accepted: id=%s errorCode=%s%n", asyncResult.getId(), asyncResult.getErrCode());

            long taskId = async.getContext().getTaskId();
            EnumSet<TaskStatusEnum> unfinished = EnumSet.of(TaskStatusEnum.CREATE, TaskStatusEnum.WAITING,
                    TaskStatusEnum.RUNNING, TaskStatusEnum.RESPONSE);
            // Polls every 100 ms until the status leaves the four unfinished states or 30 seconds
            // pass, so the printed status can still be unfinished.
            long deadline = System.currentTimeMillis() + 30000;
            TaskStatusEnum asyncStatus = TaskDao.queryTaskStatus(taskId).getStatusEnum();
            while (System.currentTimeMillis() < deadline && unfinished.contains(asyncStatus)) {
                Thread.sleep(100);
                asyncStatus = TaskDao.queryTaskStatus(taskId).getStatusEnum();
            }
            System.out.println("async stored status: " + asyncStatus.getValue());
            System.out.println("callbacks:");
            DispatchServiceHelper.CALLS.forEach(call -> System.out.println("  " + call.toJSONString()));
        }
    }

    private static RequestParameter request(String body) {
        RequestParameter parameter = new RequestParameter();
        parameter.setServiceNumber("DEMO_CHAT");
        parameter.setServiceParams(body);
        parameter.setTenantId("tenant1");
        parameter.setProdInstCode("prod1");
        return parameter;
    }
}
