package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in of the host platform (kd.bos):  the remote service call. Each call is logged and kept in CALLS for the host side to read. */
public class DispatchServiceHelper {

    public static final List<JSONObject> CALLS = new CopyOnWriteArrayList<>();

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        JSONObject call = new JSONObject(true);
        call.put("cloudId", cloudId);
        call.put("appId", appId);
        call.put("serviceName", serviceName);
        call.put("methodName", methodName);
        call.put("args", JSON.toJSON(args));
        System.out.println("invokeBizService " + call.toJSONString());
        CALLS.add(call);
        return null;
    }
}
