/*
 * Runs one task against a model service over a websocket. run signs the configured model URL into
 * an authenticated ws/wss URL, connects with a 10-second blocking wait and sends the task's
 * request body. onMessage then drains a queue that the inner client fills from its socket
 * callbacks. Each queued text is either an ERROR_FLAG-prefixed error or a JSON frame that
 * processMessage parses, appending its content to responseTextSb and streaming it for stream
 * tasks, until an END frame or an error stops the loop. The queue, taskRunner, seqNo and response
 * buffer live on the instance, and nothing resets them between runs.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.java_websocket.client.WebSocketClient;
import com.alipay.api.java_websocket.handshake.ServerHandshake;
import com.google.common.hash.Hashing;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 讯飞 websocket 专用执行器
 *
 */
public class XfWebSocketRunner {
    private static final Log log = LogFactory.getLog(XfWebSocketRunner.class);
    /**
     * 前缀
     */
    protected static final String ERROR_FLAG = "ERROR:";
    /**
     * 接收消息出错
     */
    protected static final int ERROR = 9;
    /**
     * 继续
     */
    protected static final int CONTINUE = 0;
    /**
     * 接收消息完毕
     */
    protected static final int END = 2;
    /**
     * 超时毫秒数
     */
    protected static final int MAX_TIME_OUT = 300000;


    /**
     * Shared with XfWebSocketClient: the socket thread offers frames or ERROR_FLAG-prefixed error
     * text here, and onMessage polls them on the thread that called run. The queue is unbounded,
     * so offer fails only once Integer.MAX_VALUE items are waiting.
     */
    BlockingQueue<String> messageQueue = new LinkedBlockingQueue<>();

    /**
     * Set at the start of run, and every later method reads the task, instance and callbacks
     * through it, so none of them may be called before run.
     */
    protected Executor.TaskRunner taskRunner;
    /**
     * 流数据id
     */
    protected int seqNo = 1;

    /**
     * Collects the content of every successful frame, and on the END frame its whole text goes to
     * execTaskSuccess.
     */
    protected final StringBuilder responseTextSb =  new StringBuilder();

    /**
     * 运行任务
     *
     * @param taskRunner 任务执行器
     */
    public void run(Executor.TaskRunner taskRunner) {
        this.taskRunner = taskRunner;
        Instance atInstance = taskRunner.getAtInstance();
        Task task = taskRunner.getTask();
        XfWebSocketClient webSocketClient = null;
        try {
            // 生成鉴权url
            String authUrl = getAuthUrl(atInstance.getModelUrl(),
                    atInstance.getSecretKey(), atInstance.getProxyUserSecretKey());

            // The client receives the same queue that this runner polls.
            webSocketClient = new XfWebSocketClient(messageQueue, new URI(authUrl));
            // Waits up to 10 seconds for the handshake, and false means the connection did not
            // open in that time.
            boolean succ = webSocketClient.connectBlocking(10, TimeUnit.SECONDS);
            log.info("xunfei task id : {} 连接服务器 : {} {}", task.getId(), atInstance.getModelUrl(), succ);

            if (succ) {

                // 构建 request body
                JSONObject requestJson = buildRequestBody(task, atInstance);

                // Only this one request is sent, and all further traffic is read back from the
                // queue.
                webSocketClient.send(requestJson.toString());
                // 接收消息
                onMessage();

            } else {
                ErrorCode errorCode = Constant.connectXfError(atInstance.getModelUrl());
                taskRunner.execTaskFailed(errorCode.getCode(), errorCode.getMessage(), taskRunner.getMsInfoObj());
            }
        } catch (Throwable e) {
            // Any failure, including a bad URI or the KDBizException thrown by getAuthUrl, is
            // logged and reported as an internal error, so run does not pass it on.
            log.error(String.format("xunfei task id : %s, error : %s", task.getId(), e.getMessage()), e);
            ErrorCode errorCode = Constant.internalError(e.getMessage());
            taskRunner.execTaskFailed(errorCode.getCode(), errorCode.getMessage(), taskRunner.getMsInfoObj());
        } finally {
            if (webSocketClient != null) {
                // Reached on every path, whether success, failure or timeout, so the socket is
                // always closed.
                webSocketClient.close();
            }
        }
    }

    /**
     * 接收消息出错
     */
    protected void onError(String errorMsg) {
        // Reports the connect error for the instance's model URL through taskRunner.
        Instance atInstance = taskRunner.getAtInstance();
        ErrorCode errorCode = Constant.connectXfError(atInstance.getModelUrl());
        taskRunner.execTaskFailed(errorCode.getCode(), errorCode.getMessage(), taskRunner.getMsInfoObj());
    }

    protected void onMessage() throws InterruptedException {

        // The deadline is MAX_TIME_OUT (300000 ms, five minutes) counted from here, not from the
        // last frame received.
        long startTime = System.currentTimeMillis();

        // Each poll waits at most 100 ms, so an idle queue rechecks the deadline about every 100
        // ms. While frames keep arriving, the inner loop drains them without checking the
        // deadline.
        while (System.currentTimeMillis() - startTime < MAX_TIME_OUT) {
            String text = messageQueue.poll(100, TimeUnit.MILLISECONDS);
            while (text != null) {
                // 出错
                if (text.startsWith(ERROR_FLAG)) {
                    // Strips the prefix so that only the socket exception's message becomes the
                    // error text.
                    ErrorCode errorCode = Constant.internalError(text.substring(ERROR_FLAG.length()));
                    taskRunner.execTaskFailed(errorCode.getCode(), errorCode.getMessage(), taskRunner.getMsInfoObj());

                    return;
                } else {
                    int status = processMessage(text, taskRunner.getMsInfoObj());
                    // END and ERROR have already been reported to taskRunner inside
                    // processMessage, so the loop just returns, and CONTINUE keeps reading.
                    if (status == END || status == ERROR) {
                        return;
                    }
                }

                // 获取下一条消息
                text = messageQueue.poll(100, TimeUnit.MILLISECONDS);
            }
        }

        // Every other exit returns early, so this point is reached only after the loop ran out of
        // time.
        if (System.currentTimeMillis() - startTime >= MAX_TIME_OUT) {
            ErrorCode errorCode = Constant.taskTimeOutError(String.valueOf(taskRunner.getTask().getId()));
            taskRunner.execTaskFailed(errorCode.getCode(), errorCode.getMessage(), taskRunner.getMsInfoObj());
        }
    }

    /**
     * 处理消息
     *
     * @param text       响应消息
     * @param msInfoObj  消息信息
     * @return 处理状态
     */
    public int processMessage(String text, JSONObject msInfoObj) {
        try {
            // A frame needs header.code, header.status, header.message and
            // payload.choices.text[].content. If the header, payload or choices is missing, a
            // getter returns null, and the resulting exception ends in the catch as an internal
            // error.
            JSONObject responseObj = JSON.parseObject(text);

            JSONObject header = responseObj.getJSONObject("header");

            // A non-zero code is a service error, so its code and message go to execTaskFailed and
            // ERROR is returned.
            int code = header.getIntValue("code");
            if (code == 0) {// 输出成功
                int status = header.getIntValue("status");
                JSONObject payload = responseObj.getJSONObject("payload");
                JSONObject choices = payload.getJSONObject("choices");
                JSONArray textArr = choices.getJSONArray("text");
                StringBuilder textSb = new StringBuilder();
                // Joins the content of every entry in this frame, so entries "Hel" and "lo" give
                // the chunk "Hello".
                for (int i = 0; i < textArr.size(); i++) {
                    textSb.append(textArr.getJSONObject(i).getString("content"));
                }
                responseTextSb.append(textSb);
                // 如果当前任务为流输出，则一条一条输出
                if (taskRunner.getTask().isStream()) {
                    // seqNo is post-incremented, so chunks are numbered 1, 2, 3. After three
                    // chunks, notifyStreamDone receives the next unused number, 4.
                    taskRunner.notifyStream(textSb.toString(), seqNo++, msInfoObj);
                }

                // 任务接收完毕
                if (status == END) {// 输出结束
                    // 流输出
                    if (taskRunner.getTask().isStream()) {
                        taskRunner.notifyStreamDone(seqNo, msInfoObj);
                    }

                    // asyncPush is true only for non-stream tasks, which have not received any
                    // chunks.
                    boolean asyncPush = !taskRunner.getTask().isStream();
                    // 回调用户业务接口
                    taskRunner.execTaskSuccess(responseTextSb.toString(), asyncPush, msInfoObj);

                    // Usage is read only from the END frame's payload.
                    JSONObject usageObj = responseObj.getJSONObject("payload").getJSONObject("usage");
                    usage(usageObj);
                    return END;
                }
            } else {
                // 错误
                taskRunner.execTaskFailed(String.valueOf(code), header.getString("message"), msInfoObj);
                return ERROR;
            }
        } catch (Exception e) {
            log.error(String.format("xunfei task id : %s ,error : %s", taskRunner.getTask().getId(), e.getMessage()), e);
            ErrorCode errorCode = Constant.internalError(e.getMessage());
            taskRunner.execTaskFailed(errorCode.getCode(), errorCode.getMessage(), msInfoObj);
            return ERROR;
        }
        // Returned for successful frames whose status is not END.
        return CONTINUE;
    }


    private void usage(JSONObject usageObj) {
    }

    private JSONObject buildRequestBody(Task task, Instance atInstance) {
        // If the stored body parses to null, an empty JSON object with no header is sent instead.
        JSONObject requestJson = JSON.parseObject(task.getRequestBody());

        if (requestJson != null) {
            String model = requestJson.getString("model");

            JSONObject parameter = requestJson.getJSONObject("parameter");
            if (parameter != null) {
                JSONObject chat = parameter.getJSONObject("chat");
                // Copies the top-level model value into parameter.chat.domain, but only when chat
                // exists and model is non-empty. The model key is removed in either case.
                if (chat != null && StringUtils.isNotEmpty(model)) {
                    chat.put("domain", model);
                }
            }

            // 将 model 移出
            requestJson.remove("model");


            // 增加 header
            JSONObject header = new JSONObject();

            // app_id comes from the instance's client id, and uid is the task id as text.
            header.put("app_id", atInstance.getClientId());
            header.put("uid", String.valueOf(task.getId()));
            requestJson.put("header", header);


            log.info("wss req parameter：{}", requestJson.toJSONString());
        } else {
            requestJson = new JSONObject();
        }

        return requestJson;
    }

    /**
     * 生成鉴权url
     *
     * @return /
     */
    public static String getAuthUrl(String wsUrlStr, String apiKey, String apiSecret) {

        URL url;
        try {
            // The scheme is swapped to http/https only so that java.net.URL can parse the host and
            // path. The returned string is swapped back at the end.
            url = new URL(wsUrlStr.replace("ws://", "http://")
                    .replace("wss://", "https://"));
        } catch (MalformedURLException e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(Constant.internalError(e.getMessage()));
        }
        // 生成RFC1123格式的时间戳
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        // Produces the RFC 1123 form in GMT with English day and month names.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        // The signed string has three lines: host, date and the GET request line with the URL
        // path. The headers field below lists them in the same order, so the two must change
        // together.
        String preStr = "host: " + url.getHost() + "\n" +
                "date: " + date + "\n" +
                "GET " + url.getPath() + " HTTP/1.1";
        // HmacSHA256签名

        byte[] signatureBytes = Hashing.hmacSha256(apiSecret.getBytes(StandardCharsets.UTF_8))
                .hashString(preStr, StandardCharsets.UTF_8)
                .asBytes();

        // Raw 32-byte digest, Base64 to 44 characters.
        String signature = Base64.getEncoder().encodeToString(signatureBytes);

        // Names the key, algorithm, signed headers and signature. The whole string is then
        // Base64-encoded for the query.
        String authorization = String.format("api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"",
                apiKey, "hmac-sha256", "host date request-line", signature);
        // 生成url
        try {
            // The date is URL-encoded because it contains spaces, commas and colons. The
            // authorization is appended as Base64 text.
            return String.format("%s?authorization=%s&date=%s&host=%s",
                    url.toString(),
                    Base64.getEncoder().encodeToString(authorization.getBytes(StandardCharsets.UTF_8)),
                    URLEncoder.encode(date, "UTF-8"),
                    url.getHost()).replace("http://", "ws://")
                    .replace("https://", "wss://");
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(Constant.internalError(e.getMessage()));
        }
    }

    /**
     * Socket callbacks only push into the shared queue, and all handling happens on the thread
     * running onMessage.
     */
    static class XfWebSocketClient extends WebSocketClient {
        private static final Log log = LogFactory.getLog(XfWebSocketClient.class);
        BlockingQueue<String> messageQueue;

        public XfWebSocketClient(BlockingQueue<String> messageQueue, URI serverUri) {
            super(serverUri);
            this.messageQueue = messageQueue;
        }

        @Override
        public void onMessage(String message) {
            // offer returns at once instead of blocking the socket thread, and a rejected frame is
            // only logged.
            boolean offered = messageQueue.offer(message);
            if (!offered) {
                log.warn("offer message: {} error", message);
            }
        }

        @Override
        public void onOpen(ServerHandshake serverHandshake) {

        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
            // Errors travel through the same queue, marked by ERROR_FLAG so that onMessage can
            // tell them apart from frames.
            boolean offered = messageQueue.offer(ERROR_FLAG + ex.getMessage());
            if (!offered) {
                log.warn("offer error to queue ");
            }
        }
    }

}
