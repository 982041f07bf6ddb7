/*
 * Tests a model connection by reusing the parent's run, URL signing and connection, but it only
 * logs frames and writes the outcome to the local "aicc" cache instead of completing the task. The
 * END frame stores result "success". A service error, a parse failure or a socket error stores
 * result "error" with a message. Entries are keyed "wsTest_" plus the task id and hold JSON with
 * the fields result and errMsg. A timeout still goes through taskRunner.execTaskFailed and writes
 * nothing to the cache.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;
import kd.ai.aicc.core.util.EngineCacheUtil;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 讯飞 websocket 测试执行器
 *
 */
public class XfWebSocketTestRunner extends XfWebSocketRunner {
    private final Log logger = LogFactory.getLog(XfWebSocketTestRunner.class);
    /**
     * localCache
     */
    private final LocalMemoryCache localCache = EngineCacheUtil.getLocalCache("aicc");


    /**
     * Uses the same polling loop and deadline as the parent, but errors go to this class's
     * onError, which writes the cache.
     */
    @Override
    public void onMessage() throws InterruptedException {
        logger.info("测试ws接收消息开始");

        long startTime = System.currentTimeMillis();

        while (System.currentTimeMillis() - startTime < MAX_TIME_OUT) {
            String text = messageQueue.poll(100, TimeUnit.MILLISECONDS);
            while (text != null) {
                // 出错
                if (text.startsWith(ERROR_FLAG)) {
                    onError(text.substring(ERROR_FLAG.length()));
                    return;
                } else {
                    // Calls the private one-argument processMessage, so nothing is streamed or
                    // reported as success to taskRunner.
                    int status = processMessage(text);
                    if (status == END || status == ERROR) {
                        return;
                    }
                }

                // 获取下一条消息
                text = messageQueue.poll(100, TimeUnit.MILLISECONDS);
            }
        }

        if (System.currentTimeMillis() - startTime >= MAX_TIME_OUT) {
            ErrorCode errorCode = Constant.taskTimeOutError(String.valueOf(taskRunner.getTask().getId()));
            taskRunner.execTaskFailed(errorCode.getCode(), errorCode.getMessage(), taskRunner.getMsInfoObj());
        }
    }

    /**
     * 接收消息出错
     */
    @Override
    public void onError(String errorMsg) {
        Instance atInstance = taskRunner.getAtInstance();
        Task task = taskRunner.getTask();
        // An empty message, such as one from an exception without text, falls back to the connect
        // error message for the model URL.
        if (StringUtils.isEmpty(errorMsg)) {
            ErrorCode errorCode = Constant.connectXfError(atInstance.getModelUrl());
            errorMsg = errorCode.getMessage();
        }
        putMsg(task, "error", errorMsg);
    }


    private void onSucc() {
        Task task = taskRunner.getTask();
        putMsg(task, "success", "");
    }

    private void putMsg(Task task, String status, String errorMsg) {
        // Each task id has a single key, so a later write for the same task replaces the earlier
        // result.
        String wsTag = "wsTest_" + task.getId();
        Map<String, String> map = new HashMap<>(2);
        map.put("result", status);
        map.put("errMsg", errorMsg);
        localCache.put(wsTag, JSON.toJSONString(map));
    }


    private int processMessage(String text) {
        try {
            JSONObject responseObj = JSON.parseObject(text);

            JSONObject header = responseObj.getJSONObject("header");

            int code = header.getIntValue("code");
            // The message is read before the code check but used only in the error branch.
            String message = header.getString("message");
            if (code == 0) {// 输出成功
                int status = header.getIntValue("status");
                JSONObject payload = responseObj.getJSONObject("payload");
                JSONObject choices = payload.getJSONObject("choices");
                JSONArray textArr = choices.getJSONArray("text");
                StringBuilder textSb = new StringBuilder();
                for (int i = 0; i < textArr.size(); i++) {
                    textSb.append(textArr.getJSONObject(i).getString("content"));
                }
                // 提示输出日志
                logger.info("测试ws消息：{}", textSb.toString());

                // 任务接收完毕
                if (status == END) {// 输出结束
                    // Only the END frame records success, so a connection that yields frames but
                    // never ends leaves no success entry.
                    onSucc();

                    return END;
                }
            } else {
                onError(message);
                return ERROR;
            }
        } catch (Exception e) {
            logger.error(String.format("xunfei task id : %s ,error : %s", taskRunner.getTask().getId(), e.getMessage()), e);
            ErrorCode errorCode = Constant.internalError(e.getMessage());
            // Parse failures are stored as the internal-error message rather than sent to
            // taskRunner.
            onError(errorCode.getMessage());
            return ERROR;
        }
        return CONTINUE;
    }

}
