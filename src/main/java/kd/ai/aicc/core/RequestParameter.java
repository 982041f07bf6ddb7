/*
 * Carries one model-service request into IClient: what to call, its body, who is calling and the
 * task context. The context starts non-null, so callers can set its fields without creating one
 * first. setContext(null) replaces it with null.
 */
package kd.ai.aicc.core;

/**
 * A request for a model service: the service number, its body, the caller's tenant and the task
 * context.
 */
public class RequestParameter {

    private String serviceNumber;

    /**
     * The request body, held as text and not parsed here.
     */
    private String serviceParams;

    private String tenantId;

    private String prodInstCode;

    /**
     * Each RequestParameter gets its own Context, so changes do not leak between requests.
     */
    private Context context = new Context();

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public String getServiceParams() {
        return serviceParams;
    }

    public void setServiceParams(String serviceParams) {
        this.serviceParams = serviceParams;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getProdInstCode() {
        return prodInstCode;
    }

    public void setProdInstCode(String prodInstCode) {
        this.prodInstCode = prodInstCode;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 任务上下文：任务ID（0表示新生成）、优先级、是否流式输出、请求体是否加密
     */
    public static class Context {

        private long taskId;

        /**
         * Defaults to 1 rather than 0.
         */
        private int priority = 1;

        private boolean stream;

        private boolean encrypt;

        public long getTaskId() {
            return taskId;
        }

        public void setTaskId(long taskId) {
            this.taskId = taskId;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public boolean isStream() {
            return stream;
        }

        public void setStream(boolean stream) {
            this.stream = stream;
        }

        public boolean isEncrypt() {
            return encrypt;
        }

        public void setEncrypt(boolean encrypt) {
            this.encrypt = encrypt;
        }
    }
}
