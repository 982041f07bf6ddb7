/*
 * Runs AI model tasks on a shared cached thread pool and reports each outcome through stored task
 * status and asynchronous callbacks. executeTask hands a TaskRunner to the pool that init creates.
 * The runner first honours a pending stop flag, marks the task running, then dispatches by the
 * scheme taken from the instance's model URL: HTTP(S) goes through a blocking or a streaming POST,
 * and WS(S) goes to a WebSocket runner. Streamed lines collect in a per-runner StreamDataBuffer
 * and are sent in batches. A task stopped mid-stream keeps its partial output. In every case the
 * runner then releases the instance resource and the callback info, and tells the Dispatcher the
 * task completed.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class Executor
{
    private static final Log log = LogFactory.getLog(Executor.class);

    public static final String TASK_EXEC_THREAD_POOL_NAME = "ai-aicc-task_exec-threadpool";
    public static final int TASK_EXEC_MIN_THREAD_NUM = 10;
    public static final int TASK_EXEC_MAX_THREAD_NUM = 1000;

    /**
     * Shared by all Executor instances and null until init runs, so init must be called before
     * executeTask.
     */
    private static ThreadPool threadPool = null;

    /**
     * Synchronized so concurrent first calls build only one pool; later calls keep the existing
     * pool and only log again.
     */
    public synchronized void init()
    {
        if (threadPool == null) {
            threadPool =
                ThreadPools.newCachedThreadPool(TASK_EXEC_THREAD_POOL_NAME, TASK_EXEC_MIN_THREAD_NUM,
                    TASK_EXEC_MAX_THREAD_NUM, Constant.APP_ID);
        }

        log.info("完成初始化");
    }

    public void executeTask(final Task task, final Instance atInstance, RequestContext requestContext)
    {
        // The caller's request context is passed to the pool together with the runner.
        threadPool.execute(new TaskRunner(task, atInstance), requestContext);
    }


    /**
     * Groups stream lines so callbacks go out in batches instead of one per line; each runner owns
     * its own buffer.
     */
    public static class StreamDataBuffer {

        private final List<String> data = new ArrayList<>();

        private long startTime = 0;
        public void addData(String data) {
            // The clock starts only when the first line enters an empty buffer, so the age
            // measured is that of the oldest unsent line.
            if(this.data.isEmpty()){
                startTime = System.currentTimeMillis();
            }
            this.data.add(data);
        }

        public boolean bufferIsFull(){
            // Checked only when a line is added, so a slow stream waits for the next line.
            // Example: a line at t, then one at t+200 ms; the second check sees 200 > 150 and both
            // are flushed. A fast stream flushes on its 17th line.
            return System.currentTimeMillis() - startTime > 150 || data.size() > 16;
        }

        /**
         * Drains as well as reads: the copy is returned, and the buffer and its clock are reset
         * for the next batch.
         */
        public List<String> peekData(){
            List<String> dataClone = new ArrayList<>(this.data);
            this.data.clear();
            this.startTime = 0;
            return dataClone;
        }
    }
    /**
     * Executes one task on the instance it was assigned to; the callback info loaded at
     * construction is the target of every notification this runner sends.
     */
    public static class TaskRunner implements Runnable
    {
        private static final Log log = LogFactory.getLog(TaskRunner.class);
        private final Task     task;
        private final Instance atInstance;
        protected JSONObject msInfoObj;

        protected StreamDataBuffer streamDataBuffer = new StreamDataBuffer();

        public Task getTask()
        {
            return task;
        }

        public JSONObject getMsInfoObj()
        {
            return msInfoObj;
        }

        public Instance getAtInstance()
        {
            return atInstance;
        }

        public TaskRunner(Task task, Instance instance)
        {
            this.task = task;
            this.atInstance = instance;
            // Looked up once by task id; releaseResources removes it from AsyncTaskNotifier when
            // the run ends.
            msInfoObj = AsyncTaskNotifier.getTaskMsInfo(task.getId());
        }


        @Override
        public void run()
        {
            try {
                log.info("线程{}开始处理任务,taskid:{}...", Thread.currentThread().getName(),
                    this.task.getId());

                // A false result means the task was stopped before it started; nothing runs, but
                // the finally block still releases the task.
                if (before()) {
                    if (parseProtocol().equalsIgnoreCase("http") || parseProtocol().equalsIgnoreCase("https")) {
                       httpRunning();
                    } else if (parseProtocol().equalsIgnoreCase("ws")
                        || parseProtocol().equalsIgnoreCase("wss")) {
                        // The WebSocket runner is given this runner, with its task, instance and
                        // callback info.
                        XfWebSocketRunner wsRunner = new XfWebSocketRunner();
                        wsRunner.run(this);
                    } else {
                        // Any other scheme fails the task with a not-supported error instead of
                        // running it.
                        ErrorCode errorCode = Constant.notSupportProtocol(parseProtocol());
                        execTaskFailed(errorCode.getCode(), errorCode.getMessage(), this.msInfoObj);
                    }
                }

            }catch (Exception e){
                // Any exception escaping the protocol branches is recorded as an internal error
                // for the task.
                log.error(e.getMessage(), e);
                ErrorCode errorCode = Constant.internalError(e.getMessage());
                execTaskFailed(errorCode.getCode(), errorCode.getMessage(), this.msInfoObj);
            }finally {
                // Runs after success, failure or stop, so the instance and the Dispatcher slot are
                // always handed back.
                releaseTask();
            }
        }

        public String parseProtocol(){
            String protocol = null;
            String url = atInstance.getModelUrl();
            if(StringUtils.isNotEmpty(url)){
                protocol = url.split(":")[0];
            }else{
                if(atInstance.getProtocol() != null) {
                    protocol = atInstance.getProtocol();
                }
            }
            return protocol;
        }

        public void releaseTask(){
            releaseResources();
            Dispatcher.getInstance().taskCompleted(task);
        }

        /**
         * A stop request is stored in the cache under the task id; it is removed here so it
         * applies only once, and the task is persisted as STOPPED and the stop notice is sent.
         * Otherwise the task is persisted as RUNNING with its assigned instance.
         */
        private boolean before(){
            String taskStopKey = Constant.STOP_TASK_PREFIX + this.task.getId();
            if(Constant.STOP_TASK_FLAG.equals(CacheHelper.getString(taskStopKey))){
                CacheHelper.removeKey(taskStopKey);
                this.task.setStatusEnum(TaskStatusEnum.STOPPED);
                TaskDao.updateStatus(this.task);
                notifyStopped(this.msInfoObj);
                log.info("task stopped : {}", this.task.getId());
                return false;
            }
            this.task.setStatusEnum(TaskStatusEnum.RUNNING);
            this.task.setInstance(this.atInstance);
            TaskDao.updateStatus(this.task);
            return true;
        }

        private void httpRunning(){
            log.info("running task : {}", this.task.getId());
            HttpUriRequest httpRequest = this.buildRequest();

            // Streaming needs both the task to ask for it and the instance's service to support
            // it; otherwise the stream flag is cleared and persisted so the stored task matches
            // the blocking execution.
            if(this.task.isStream() && this.atInstance.getService().isSupportStream()){
                log.info("execute stream task : {}", this.task.getId());
                this.httpStreamExecute(httpRequest);
                log.info("execute stream task : {} done", this.task.getId());
            }else{
                log.info("execute task : {}", this.task.getId());
                task.setStream(false);
                TaskDao.updateStreamFlag(this.task);
                this.httpExecute(httpRequest);
                log.info("execute task : {} done", this.task.getId());
            }
        }

        /**
         * Same line loop as httpStreamExecute, but the client is not in the try-with-resources, a
         * stop only stores the partial result, and the per-thread cache is cleared in finally.
         */
        private void httpStreamExecute000(HttpUriRequest httpRequest){
            log.info("execute stream task : {}  request", this.task.getId());
            try (CloseableHttpResponse httpResponse = Utils.getClient().execute(httpRequest)){
                log.info("execute stream task : {}  response", this.task.getId());
                int errCode = httpResponse.getStatusLine().getStatusCode();
                HttpEntity entity = httpResponse.getEntity();
                if (HttpStatus.SC_OK == errCode) {
                    boolean isContainDONE = false;
                    StringBuilder contentBuffer = new StringBuilder();
                    int seq = 0;
                    boolean isStopped = false;
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()))) {
                        String line;
                        String taskStopKey = Constant.STOP_TASK_PREFIX + this.task.getId();
                        while ((line = reader.readLine()) != null) {
                            if(seq == 0){
                                this.task.setStatusEnum(TaskStatusEnum.RESPONSE);
                                TaskDao.updateStatus(this.task);
                            }
                            contentBuffer.append(line);
                            if(isStreamDone(line)){
                                notifyStreamDone(seq++, this.msInfoObj);
                                isContainDONE = true;
                            }else{
                                notifyStream(line, seq++, this.msInfoObj);
                            }
                            String stopVal = CacheHelper.getString(taskStopKey);
                            if(Constant.STOP_TASK_FLAG.equals(stopVal)){
                                CacheHelper.removeKey(taskStopKey);
                                isStopped = true;
                                break;
                            }
                        }
                    }
                    if(isStopped){
                        stopTask(contentBuffer.toString());
                    }else{
                        if(!isContainDONE) {
                            notifyStreamDone(seq, this.msInfoObj);
                        }
                        execTaskSuccess(contentBuffer.toString(), false, this.msInfoObj);
                    }
                } else {
                    String resp = EntityUtils.toString(entity, Constant.UTF8);
                    log.error("resp:{}, url:{}", resp, httpRequest.getURI().toString());
                    execTaskFailed(String.valueOf(errCode), resp, this.msInfoObj);
                }
            }catch (Exception e){
                log.error(e.getMessage()+","+httpRequest.getURI().toString(), e);
                ErrorCode errorCode = Constant.httpError(removeToken(httpRequest.getURI().toString()), e.getMessage());
                execTaskFailed(errorCode.getCode(), errorCode.getMessage(), this.msInfoObj);
            }finally {
                // Drops this thread's cached object so the next task run on the same pooled thread
                // builds a new one.
                ExecutorThreadCache.clear();
            }
        }

        private void httpStreamExecute(HttpUriRequest httpRequest){
            log.info("execute stream task : {}  request", this.task.getId());
            // Both client and response are closed when the block ends, whichever branch is taken.
            try (CloseableHttpClient client = Utils.getClient(); CloseableHttpResponse httpResponse = client.execute(httpRequest)){
                log.info("execute stream task : {}  response", this.task.getId());
                int errCode = httpResponse.getStatusLine().getStatusCode();
                HttpEntity entity = httpResponse.getEntity();
                if (HttpStatus.SC_OK == errCode) {
                    boolean isContainDONE = false;
                    StringBuilder contentBuffer = new StringBuilder();
                    int seq = 0;
                    boolean isStopped = false;
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()))) {
                        String line;
                        String taskStopKey = Constant.STOP_TASK_PREFIX + this.task.getId();
                        log.info("taskid:{},aicc原始流式批次：{},当前时间：{}", this.task.getId(), seq, this.getAiccCurrentTime());
                        while ((line = reader.readLine()) != null) {
                            if(seq == 0){
                                // The first line received moves the task from RUNNING to RESPONSE,
                                // which is persisted once.
                                this.task.setStatusEnum(TaskStatusEnum.RESPONSE);
                                TaskDao.updateStatus(this.task);
                            }
                            // readLine strips line breaks, so the stored result is the lines
                            // joined with no separator, e.g. "data: a" and "data: b" give "data:
                            // adata: b".
                            contentBuffer.append(line);
                            // A line containing the done marker flushes pending lines and sends
                            // the SUCCESS notice, but reading continues until the stream ends or a
                            // stop is seen. seq advances once per line either way.
                            if(isStreamDone(line)){
                                notifyStreamDone(seq++, this.msInfoObj);
                                isContainDONE = true;
                            }else{
                                notifyStream(line, seq++, this.msInfoObj);
                            }
                            // The stop flag is checked after each line; it is consumed and the
                            // loop breaks, leaving the rest of the response unread.
                            String stopVal = CacheHelper.getString(taskStopKey);
                            if(Constant.STOP_TASK_FLAG.equals(stopVal)){
                                CacheHelper.removeKey(taskStopKey);
                                isStopped = true;
                                break;
                            }
                        }
                    }
                    if(isStopped){
                        // Keeps the partial output. Buffered lines are sent, then the stopped notice,
                        // as before() sends it.
                        notifyStreamBuffer(seq, this.msInfoObj);
                        stopTask(contentBuffer.toString());
                        notifyStopped(this.msInfoObj);
                    }else{
                        // When the server never sent the done marker, a done notice is produced
                        // with the next sequence number so the receiver still sees the stream
                        // finish.
                        if(!isContainDONE) {
                            notifyStreamDone(seq, this.msInfoObj);
                        }
                        // needNotify is false because the content already reached the receiver
                        // through the stream notices; only the stored result is updated.
                        execTaskSuccess(contentBuffer.toString(), false, this.msInfoObj);
                    }
                } else {
                    // On a non-200 status, the response body becomes the error message and the
                    // status code the error code.
                    String resp = EntityUtils.toString(entity, Constant.UTF8);
                    log.error("resp:{}, url:{}", resp, httpRequest.getURI().toString());
                    execTaskFailed(String.valueOf(errCode), resp, this.msInfoObj);
                }
            }catch (Exception e){
                log.error(e.getMessage()+","+httpRequest.getURI().toString(), e);
                // The URL in the error is cut before any access token, so the token is not passed
                // to the task's error message.
                ErrorCode errorCode = Constant.httpError(removeToken(httpRequest.getURI().toString()), e.getMessage());
                execTaskFailed(errorCode.getCode(), errorCode.getMessage(), this.msInfoObj);
            }
        }


        private String getAiccCurrentTime(){
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
            LocalDateTime now = LocalDateTime.now();
            return now.format(formatter);
        }
        private String removeToken(String url){
            int pos = url.indexOf("access_token");
            if(pos > 0){
                return url.substring(0, pos);
            }
            return url;
        }

        private boolean isStreamDone(String streamLine){
            return streamLine != null && streamLine.contains(Constant.DONE);
        }

        /**
         * Sent whenever a stop is handled, without the async-task check that execTaskFailed
         * applies to error notices.
         */
        public void notifyStopped(JSONObject mserviceInfo)
        {
            TaskResult result = new TaskResult();
            result.setId(task.getId());
            result.setErrCode(Constant.USER_STOPPED.getCode());
            result.setErrMsg(Constant.USER_STOPPED.getMessage());
            result.setStatus(TaskStatusEnum.STOPPED.getValue());
            AsyncTaskNotifier.notifyTaskResult(result, mserviceInfo);
        }

        public void notifyError(String errCode, String errMsg, final JSONObject mserviceInfo)
        {
            TaskResult result = new TaskResult();
            result.setId(task.getId());
            result.setErrCode(errCode);
            result.setErrMsg(errMsg);
            result.setStatus(TaskStatusEnum.FAILED.getValue());
            AsyncTaskNotifier.notifyTaskResult(result, mserviceInfo);
        }

        /**
         * The flush uses the seqNo of the line that filled the buffer, so every line in a batch
         * carries the same number. Example: lines with seq 0 to 16 arriving quickly are sent
         * together, all with seq 16.
         */
        public void notifyStream(String streamLine, int seqNo, final JSONObject mserviceInfo){
            streamDataBuffer.addData(streamLine);
            if(streamDataBuffer.bufferIsFull()){
                this.notifyStreamBuffer(seqNo, mserviceInfo);
            }
        }

        public void notifyStreamBuffer(int seqNo, final JSONObject mserviceInfo){
            List<String> lines = streamDataBuffer.peekData();
            // Without a callback target there is nobody to send the lines to.
            if(lines.isEmpty() || mserviceInfo == null){
                return;
            }

            // One result per buffered line, all sent in a single notifyResult call.
            List<TaskResult> taskResults = new ArrayList<>(lines.size());

            for(String line: lines){
                TaskResult result = new TaskResult();
                result.setId(task.getId());
                result.setErrCode(Constant.OK);
                //状态设置为运行，最后一个data[DONE]是缓存批次处理结束后修改为success
                result.setStatus(TaskStatusEnum.RUNNING.getValue());
                result.setResult(line);
                result.setStream(true);
                result.setStreamSeqNO(seqNo);
                taskResults.add(result);
            }
            AsyncTaskNotifier.notifyResult(taskResults, mserviceInfo);

        }

        public void notifyStreamDone(int seqNo, JSONObject mserviceInfo){
            // Pending lines are flushed first, so the done notice follows them and carries the
            // same seqNo.
            this.notifyStreamBuffer(seqNo, mserviceInfo);
            TaskResult result = new TaskResult();
            result.setId(task.getId());
            result.setErrCode(Constant.OK);
            result.setStatus(TaskStatusEnum.SUCCESS.getValue());
            result.setResult(Constant.DONE);
            result.setStream(true);
            result.setStreamSeqNO(seqNo);
            AsyncTaskNotifier.notifyTaskResult(result, mserviceInfo);
        }

        private void httpExecute(HttpUriRequest httpRequest)
        {
            log.info("execute task : {}  request", this.task.getId());
            // The whole body is read into memory before the status is judged.
            try (CloseableHttpClient client = Utils.getClient(); CloseableHttpResponse httpResponse = client.execute(httpRequest)) {
                log.info("execute task : {}  response", this.task.getId());
                int errCode = httpResponse.getStatusLine().getStatusCode();
                HttpEntity entity = httpResponse.getEntity();
                String resp = EntityUtils.toString(entity, Constant.UTF8);
                // A 200 response whose body starts with the HTML tag still counts as failed, with
                // error code "200" and the page as the message.
                if (HttpStatus.SC_OK == errCode && !resp.startsWith(Constant.HTML_TAG)) {
                    execTaskSuccess(resp, true, this.msInfoObj);
                } else {
                    log.error(resp);
                    execTaskFailed(String.valueOf(errCode), resp, this.msInfoObj);
                }
            } catch (Exception e) {
                log.error(e.getMessage()+","+httpRequest.getURI().toString(), e);
                ErrorCode errorCode = Constant.httpError(removeToken(httpRequest.getURI().toString()), e.getMessage());
                execTaskFailed(errorCode.getCode(), errorCode.getMessage(), this.msInfoObj);
            }
        }

        /**
         * After this, notifications for this task id can no longer find their callback info.
         */
        private void releaseResources(){
            this.atInstance.releaseResource();
            AsyncTaskNotifier.removeTaskMsInfo(task.getId());
        }

        /**
         * Keeps the partial output with a STOPPED status; the caller sends any notices.
         */
        private void stopTask(String result){
            this.task.setStatusEnum(TaskStatusEnum.STOPPED);
            this.task.setResult(result);
            TaskDao.updateStatus(this.task);
        }

        /**
         * The status is persisted before any notification; a notice goes out only for async tasks
         * and when the caller asks for one.
         */
        public void execTaskSuccess(String result, boolean needNotify, final JSONObject mserviceInfo)
        {
            this.task.setStatusEnum(TaskStatusEnum.SUCCESS);
            this.task.setErrCode(Constant.OK);
            this.task.setResult(result);
            TaskDao.updateStatus(this.task);

            if (this.task.isAsyncTask() && needNotify) {
                TaskResult taskResult = new TaskResult();
                taskResult.setId(task.getId());
                taskResult.setErrCode(Constant.OK);
                taskResult.setStatus(TaskStatusEnum.SUCCESS.getValue());
                taskResult.setResult(result);
                AsyncTaskNotifier.notifyTaskResult(taskResult, mserviceInfo);
            }
        }

        /**
         * The failure is always stored, but only async tasks get an error notice.
         */
        public void execTaskFailed(String errorCode, String errMsg, JSONObject msInfoObj)
        {
            this.task.setStatusEnum(TaskStatusEnum.FAILED);
            this.task.setErrCode(errorCode);
            this.task.setErrMsg(errMsg);

            TaskDao.updateStatus(this.task);

            if (this.task.isAsyncTask()) {
                notifyError(errorCode, errMsg, msInfoObj);
            }
        }



        private HttpUriRequest buildRequest()
        {
            // 构建请求
            TaskDao.queryRequestParameters(task);

            HttpPost httpPost = Authorization.createPost(atInstance, task);
            RequestContext context = RequestContext.get();
            String traceId;
            // The current trace id is reused as X-Request-Id when present; otherwise a random UUID
            // is used.
            if (Strings.isNullOrEmpty(context.getTraceId())) {
                traceId = UUID.randomUUID().toString();
            } else {
                traceId = context.getTraceId();
            }
            httpPost.addHeader("X-Request-Id", traceId);

            return httpPost;
        }
    }


}
