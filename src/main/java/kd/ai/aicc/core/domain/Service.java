/*
 * Models a deployed model service with its metadata, queue settings, tag strings and the list of
 * instances that serve it, and picks an instance with free capacity for a task. findIdleInstance
 * asks loadBalance to order the instances by idle capacity and skips any that lack enough
 * headroom, holding back a reserve for priority-10 tasks. It claims a slot with requestResource
 * and checks the returned count against maxParallel again. Lock failures raised as KDBizException
 * are logged and the next instance is tried; null comes back when no instance can be claimed.
 */
package kd.ai.aicc.core.domain;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Service {

    private static final Log log = LogFactory.getLog(Service.class);

    private long id;

    private String number;

    private String name;

    private boolean supportStream;

    private String requestSample;

    private String responseSample;

    private List<Instance> instances;

    private String modelType;

    private String llmType;

    private List<BaseModelInfo> llmModelInfo;

    private int queueLength;

    private int waitTime;

    private String modelConfig;

    private String promptIdsTag;
    private String processIdsTag;
    private String agentIdsTag;

    public String getPromptIdsTag() {
        return promptIdsTag;
    }

    public void setPromptIdsTag(String promptIdsTag) {
        this.promptIdsTag = promptIdsTag;
    }

    public String getProcessIdsTag() {
        return processIdsTag;
    }

    public void setProcessIdsTag(String processIdsTag) {
        this.processIdsTag = processIdsTag;
    }

    public String getAgentIdsTag() {
        return agentIdsTag;
    }

    public void setAgentIdsTag(String agentIdsTag) {
        this.agentIdsTag = agentIdsTag;
    }

    public String getModelConfig() {
        return modelConfig;
    }

    public void setModelConfig(String modelConfig) {
        this.modelConfig = modelConfig;
    }

    public int getQueueLength() {
        return queueLength;
    }

    public void setQueueLength(int queueLength) {
        this.queueLength = queueLength;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSupportStream() {
        return supportStream;
    }

    public void setSupportStream(boolean supportStream) {
        this.supportStream = supportStream;
    }

    public String getRequestSample() {
        return requestSample;
    }

    public void setRequestSample(String requestSample) {
        this.requestSample = requestSample;
    }

    public String getResponseSample() {
        return responseSample;
    }

    public void setResponseSample(String responseSample) {
        this.responseSample = responseSample;
    }

    public List<Instance> getInstances() {
        return instances;
    }

    public void setInstances(List<Instance> instances) {
        this.instances = instances;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getLlmType() {
        return llmType;
    }

    public void setLlmType(String llmType) {
        this.llmType = llmType;
    }

    public Instance findIdleInstance(Task task) {
        // With no instances there is nothing to claim, so the caller gets null, the same result as
        // when every instance is busy.
        if (instances == null || instances.isEmpty()) {
            log.warn("service " + name + " 没有部署实例");
            return null;
        }

        for (Instance instance : loadBalance(instances)) {
            try {
                int reservedCount = 0;
                //优先级为10且实例并行数大于1时，需保留20%的空闲并行数
                if (task.getPriority() == 10 && instance.getMaxParallel() > 1) {
                    double percentCount = instance.getMaxParallel() * 0.2;
                    reservedCount = (int) Math.ceil(percentCount);
                }

                // idleCount is only a snapshot, and other requests may claim slots before
                // requestResource runs, which is why the count it returns is checked again.
                if (instance.idleCount() > reservedCount) {
                    int runningTaskCount = instance.requestResource();
                    // Example: maxParallel 4 and a count of 5 after the increment mean a
                    // concurrent claim took the last slot, so this instance is skipped.
                    if (runningTaskCount > instance.getMaxParallel()) {
                        instance.releaseResource();
                        log.info("实例{}繁忙1，最大并行数：{}，当前运行任务数{}", instance.getId(), instance.getMaxParallel(),
                                instance.taskCount());
                        continue;
                    }
                    log.info("实例{}可用，最大并行数：{}， 当前运行任务数{}", instance.getId(), instance.getMaxParallel(), runningTaskCount);
                    return instance;
                } else {
                    log.info("实例{}繁忙2，最大并行数：{}，当前运行任务数{}", instance.getId(), instance.getMaxParallel(), instance.taskCount());
                }
            } catch (KDBizException e) {
                log.error(e);
            }
        }
        log.warn("服务{}所有实例繁忙", getName());
        return null;
    }

    public List<Instance> loadBalance(List<Instance> instanceList) {
        // Lists of zero or one element come back unchanged; longer lists are copied to an array,
        // so the caller's list keeps its order.
        if (!instanceList.isEmpty() && instanceList.size() != 1) {
            // 按空闲并行数从多到少排序
            Instance[] instanceArray = instanceList.toArray(new Instance[0]);
            // Sorting ascending and then reversing puts the most idle first: idle counts 3, 0, 5
            // sort to 0, 3, 5 and reverse to 5, 3, 0. Each comparison calls idleCount, which takes
            // the instance lock, so counts may shift during the sort.
            Arrays.sort(instanceArray, Comparator.comparingInt(t -> t.idleCount()));
            // Arrays.asList returns a fixed-size list backed by the array; reverse works through
            // set, but callers cannot add or remove elements.
            List<Instance> orderList = Arrays.asList(instanceArray);
            Collections.reverse(orderList);
            return orderList;
        }
        return instanceList;
    }

    public List<BaseModelInfo> getLlmModelInfo() {
        return llmModelInfo;
    }

    public void setLlmModelInfo(List<BaseModelInfo> llmModelInfo) {
        this.llmModelInfo = llmModelInfo;
    }
}
