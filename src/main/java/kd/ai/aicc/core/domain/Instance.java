/*
 * Describes one deployed endpoint of a Service, with its address, protocol, credentials and custom
 * parameters and headers. It meters the endpoint's concurrency through a shared cache entry keyed
 * by the instance id, which holds a window start time and a running count. taskCount reads that
 * entry under a distributed lock and rewrites it with a zero count when it is missing or its QPS
 * (one second) or RPM (sixty seconds) window has passed. requestResource renews the window through
 * taskCount, then increments the count with DistributeCounter, and idleCount turns the count into
 * remaining capacity.
 */
package kd.ai.aicc.core.domain;

import com.alibaba.fastjson.JSONObject;

import kd.ai.aicc.core.AuthorizationType;
import kd.ai.aicc.core.CacheHelper;
import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.DistributeCounter;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

public class Instance {

    private Service service;

    private long serviceId;

    private long id;

    private String name;

    /**
     * Compared against "QPS" and "RPM" in taskCount; any other non-null value sends every read to
     * the reset branch, so the reported count is always 0.
     */
    private String parallelType;

    /**
     * Capacity per window: idleCount subtracts the current count from it, and
     * Service.findIdleInstance rejects a claim whose new count exceeds it.
     */
    private int maxParallel;

    private String host;

    private int port;

    private String contextUrl;

    private String protocol = "http";

    private AuthorizationType authType;

    private String clientId;

    private String secretKey;

    private String proxyUserSecretKey;

    private String modelUrl;

    private String authUrl;

    private String customParam;

    private String customHeader;


    public String getCustomParam() {
        return customParam;
    }

    public void setCustomParam(String customParam) {
        this.customParam = customParam;
    }

    public String getCustomHeader() {
        return customHeader;
    }

    public void setCustomHeader(String customHeader) {
        this.customHeader = customHeader;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMaxParallel() {
        return maxParallel;
    }

    public void setMaxParallel(int maxParallel) {
        this.maxParallel = maxParallel;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getContextUrl() {
        return contextUrl;
    }

    public void setContextUrl(String contextUrl) {
        this.contextUrl = contextUrl;
    }

    public String getParallelType() {
        return parallelType;
    }

    public void setParallelType(String parallelType) {
        this.parallelType = parallelType;
    }

    public String getModelUrl() {
        return modelUrl;
    }

    public void setModelUrl(String modelUrl) {
        this.modelUrl = modelUrl;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public AuthorizationType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthorizationType authType) {
        this.authType = authType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getProxyUserSecretKey() {
        return proxyUserSecretKey;
    }

    public void setProxyUserSecretKey(String proxyUserSecretKey) {
        this.proxyUserSecretKey = proxyUserSecretKey;
    }

    /**
     * 获取实例当前已经使用的最大并发
     */
    public int taskCount() {
        int runningCount = 0;
        String lastSecKey = buildRunningTaskLastSecKey();
        String taskCountKey = buildRunningTaskCountKey();
        String instanceKey = buildInstanceKey();
        // The read and the reset hold the lock that addOneByJSON takes on this entry, so a reset
        // made on a stale read cannot erase another request's increment.
        try (DLock dLock = DLock.create(instanceKey)) {
            // A lock not obtained within the timeout raises KDBizException, which
            // Service.findIdleInstance catches before moving on to the next instance.
            if (!dLock.fastMode().tryLock(3000)) {
                throw new KDBizException(Constant.DISTRIBUTECOUNT_ERROR);
            }
            JSONObject instanceSpec = CacheHelper.getJSONObject(instanceKey);
            if (instanceSpec == null) {
                reCycle();
            } else {
                String lastSecStr = instanceSpec.getString(lastSecKey);
                // reCycle stores the start time as a string; an entry lacking this key makes
                // parseLong throw NumberFormatException.
                long lastSec = Long.parseLong(lastSecStr);
                // Example: a QPS window that started at 10000 ms and is read at 10800 ms is 800 ms
                // old, so the stored count is returned; read at 11200 ms it is 1200 ms old and the
                // entry is reset.
                if (parallelType.equals("QPS") && (System.currentTimeMillis() - lastSec) <= 1000) {
                    // qps
                    runningCount = instanceSpec.getInteger(taskCountKey);
                } else if (parallelType.equals("RPM") && (System.currentTimeMillis() - lastSec) <= 60 * 1000) {
                    runningCount = instanceSpec.getInteger(taskCountKey);
                } else {
                    reCycle();
                }
            }
        }
        return runningCount;
    }

    /**
     * Overwrites the whole entry with a new window starting now and a zero count; it is reached
     * only from taskCount while that method holds the lock.
     */
    private void reCycle() {
        long lastSec = System.currentTimeMillis();
        JSONObject instanceSpecJSON = new JSONObject();
        instanceSpecJSON.put(buildRunningTaskLastSecKey(), String.valueOf(lastSec));
        instanceSpecJSON.put(buildRunningTaskCountKey(), 0);
        CacheHelper.putJSONObject(buildInstanceKey(), instanceSpecJSON);
    }

    /**
     * Clamped at zero because the counter can pass maxParallel: with maxParallel 5 and a count of
     * 7 this returns 0, not -2. Each call goes through taskCount, so it takes the lock and may
     * reset the window.
     */
    public int idleCount() {
        return Math.max(0, maxParallel - taskCount());
    }

    /**
     * 占用一个并行 试抢资源
     *
     * @return 占用资源后的数量
     */
    public int requestResource() {
        // Called only for its side effect: it creates or renews the cache entry, so the increment
        // below lands in a current window rather than an expired one.
        taskCount();
        return DistributeCounter.addOneByJSON(buildInstanceKey(), buildRunningTaskCountKey());
    }

    public void releaseResource() {
    }

    /**
     * All three keys end with the instance id, so the id must be set before any counter call, and
     * instances with equal ids share one counter.
     */
    private String buildRunningTaskCountKey() {
        return Constant.INSTANCE_RUNNING_TASKCOUNT + getId();
    }

    private String buildRunningTaskLastSecKey() {
        return Constant.INSTANCE_RUNNING_LASTSEC + getId();
    }

    private String buildInstanceKey() {
        return Constant.INSTANCE_DETAIL_KEY + getId();
    }
}
