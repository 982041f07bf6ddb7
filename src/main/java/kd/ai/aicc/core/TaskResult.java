/*
 * Plain holder for one task outcome. BatchQueryService builds one for each item of the server's
 * answer and hands it to TaskDao.updateTaskResult, and TaskDao.queryTaskResult returns the same
 * shape.
 */
package kd.ai.aicc.core;

/**
 * The outcome of a task as returned to callers and sent to callback targets.
 */
public class TaskResult {

    private long id;

    /**
     * Holds TaskStatusEnum values as text, such as "success" or "failed" in CatalogueTest;
     * BatchQueryService treats every value except create and running as finished.
     */
    private String status;

    private String result;

    private String errCode;

    private String errMsg;

    private boolean stream;

    private int streamSeqNO;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public int getStreamSeqNO() {
        return streamSeqNO;
    }

    public void setStreamSeqNO(int streamSeqNO) {
        this.streamSeqNO = streamSeqNO;
    }
}
