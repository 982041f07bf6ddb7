/*
 * Mutable record of one model request through its whole life: who asked for it, which service and
 * instance serve it, its priority and times, its status, its body and its outcome. setService,
 * setTenant and setInstance copy getId into serviceId, tenantId and instanceId. The plain id
 * setters change only the id and leave any held object as it was. So after setServiceId,
 * getService need not match getServiceId.
 */
package kd.ai.aicc.core.domain;

import java.util.Date;

import kd.ai.aicc.core.TaskStatusEnum;

/**
 * A model request saved as a task. Setting the service, tenant or instance also sets its id, so
 * the queue, which reads the ids, sees the same objects.
 */
public class Task {

    /**
     * In AuthorizationTest this comes from TaskDao.genTaskID.
     */
    private long id;

    /**
     * Kept as text, unlike the numeric tenant and instance ids.
     */
    private String accountId;

    private Service service;

    private long serviceId;

    private Tenant tenant;

    private long tenantId;

    private Instance instance;

    private long instanceId;

    private int priority;

    private Date createTime;

    private Date lastUpdateTime;

    /**
     * TaskDao.queryTaskStatus(long) fills this from the stored text; for example, "waiting" gives
     * WAITING.
     */
    private TaskStatusEnum statusEnum;

    private String requestBody;

    private String result;

    private String errCode;

    /**
     * As CatalogueTest shows, TaskDao stores at most the first 1024 characters of an error
     * message.
     */
    private String errMsg;

    private boolean stream;

    /**
     * Async tasks in create or running status are the ones TaskDao.queryRunningAsyncTasks hands to
     * BatchQueryService.
     */
    private boolean asyncTask;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
        // A null service leaves serviceId at its previous value instead of resetting it to 0.
        if (service != null) {
            this.serviceId = service.getId();
        }
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
        // Same rule as setService: a null tenant keeps the old tenantId.
        if (tenant != null) {
            this.tenantId = tenant.getId();
        }
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public Instance getInstance() {
        return instance;
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
        if (instance != null) {
            // Same rule again: a null instance keeps the old instanceId.
            this.instanceId = instance.getId();
        }
    }

    public long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(long instanceId) {
        this.instanceId = instanceId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public TaskStatusEnum getStatusEnum() {
        return statusEnum;
    }

    public void setStatusEnum(TaskStatusEnum statusEnum) {
        this.statusEnum = statusEnum;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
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

    public boolean isAsyncTask() {
        return asyncTask;
    }

    public void setAsyncTask(boolean asyncTask) {
        this.asyncTask = asyncTask;
    }
}
