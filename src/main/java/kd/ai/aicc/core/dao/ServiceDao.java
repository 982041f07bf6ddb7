/*
 * Loads aicc_service records into Service objects with their enabled instances attached. Both
 * getService overloads return null for a missing or disabled service and otherwise map through
 * findOnlyOneService, which takes instances from the record's "entryentity" rows. getModelList
 * instead queries the enabled, visible services of one model type, pulls instances from
 * InstanceDao and joins them by service id, and attaches tag info parsed from each service's
 * servicetag field by getModelTags and buildModelInfo. Every instance gets a back reference to its
 * Service, so a service and its instances point at each other.
 */
package kd.ai.aicc.core.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.core.AuthorizationType;
import kd.ai.aicc.core.domain.BaseModelInfo;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.ModelTagEnum;
import kd.ai.aicc.core.domain.Service;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 服务部分
 */
public class ServiceDao {

    private static Log logger = LogFactory.getLog(ServiceDao.class);

    public final static String SERVICE_ENTITY_NAME = "aicc_service";
    /**
     * Inside getModelList the parameter of the same name hides this field.
     */
    public static final String modelType = "modeltype";

    private ServiceDao() {

    }

    /**
     * 根据编号，查数据库获取服务
     */
    public static Service getService(String serviceNumber) {
        // Only an enabled service with this number is looked up; if none is found the method
        // returns null.
        QFilter enableFilter = new QFilter(Property.ENABLE, "=", "1");
        QFilter serviceNumberFilter = new QFilter(Property.NUMBER, "=", serviceNumber);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(enableFilter);
        qFilters.add(serviceNumberFilter);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(SERVICE_ENTITY_NAME, qFilters.toArray(new QFilter[0]));
        if (obj != null) {
            return findOnlyOneService(obj);
        }
        return null;
    }

    public static Service getService(long serviceId) {
        // The cache is tried first; on a miss a warning is logged and the record is loaded
        // directly from the table.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(serviceId, SERVICE_ENTITY_NAME);
        if (obj == null) {
            logger.warn("缓存中没有获取到service，从表中取,serviceid:{}", serviceId);
            obj = BusinessDataServiceHelper.loadSingle(serviceId, SERVICE_ENTITY_NAME);
        }
        if (obj != null) {
            String enable = obj.getString(Property.ENABLE);
            // A disabled service gives null, the same as one that does not exist.
            if (enable.equals("1")) {
                return findOnlyOneService(obj);
            }
        }
        return null;
    }

    /**
     * Maps the service header fields and builds the instance list from the record's own entry
     * rows, not from the aicc_instance table.
     */
    private static Service findOnlyOneService(DynamicObject obj) {
        Service service = new Service();
        service.setId(obj.getLong(Property.ID));
        service.setNumber(obj.getString(Property.NUMBER));
        service.setName(obj.getString(Property.NAME));

        service.setSupportStream(obj.getBoolean(Property.SUPPORTSTREAM));
        service.setModelType(obj.getString(Property.MODEL_TYPE));
        service.setQueueLength(obj.getInt(Property.QUEUE_LENGTH));
        service.setWaitTime(obj.getInt(Property.WAITTIME));
        service.setModelConfig(obj.getString(Property.CONFIGMODEL));
        // 从分录中取出启用的实例
        DynamicObjectCollection instanceCollection = (DynamicObjectCollection) obj.get("entryentity");
        List<Instance> serviceInstances = new ArrayList<>(instanceCollection.size());
        for (DynamicObject instanceObj : instanceCollection) {
            String enable = instanceObj.getString("instanceenable");
            // Entry rows store enablement as the string "true", unlike the "1" used by the
            // service's enable field.
            if (enable.equals("true")) {
                Instance instance = new Instance();
                instance.setId(instanceObj.getLong(Property.ID));
                instance.setModelUrl(instanceObj.getString(Property.MODELURL));
                instance.setAuthUrl(instanceObj.getString(Property.AUTHURL));
                instance.setMaxParallel(instanceObj.getInt(Property.MAXPARALLEL));
                instance.setParallelType(instanceObj.getString(Property.PARALLELTYPE));
                instance.setAuthType(AuthorizationType.parse(instanceObj.getString(Property.AUTHTYPE))); // 鉴权方式处理
                instance.setCustomHeader(instanceObj.getString(Property.CUSTOMHEADER));
                instance.setCustomParam(instanceObj.getString(Property.CUSTOMPARAM));
                instance.setProtocol(instanceObj.getString(Property.PROTOCOL));
                instance.setHost(instanceObj.getString(Property.HOST));
                instance.setPort(instanceObj.getInt(Property.PORT));
                instance.setContextUrl(instanceObj.getString(Property.CONTEXTURL));
                String clientId = instanceObj.getString(Property.CLIENTID);
                if (StringUtils.isNotEmpty(clientId)) {
                    instance.setClientId(Encrypters.decode(clientId));
                }
                String secretKey = instanceObj.getString(Property.SECRETKEY);
                if (StringUtils.isNotEmpty(secretKey)) {
                    instance.setSecretKey(Encrypters.decode(secretKey));
                }
                String proxyUserSecretKey = instanceObj.getString(Property.PROXYUSERSECRETKEY);
                if (StringUtils.isNotEmpty(proxyUserSecretKey)) {
                    instance.setProxyUserSecretKey(Encrypters.decode(proxyUserSecretKey));
                }
                // Each instance is linked back to the same Service object that receives the list
                // below.
                instance.setServiceId(instanceObj.getLong(String.format("%s.id", Property.SERVICE)));
                instance.setService(service);
                serviceInstances.add(instance);
            }
        }
        service.setInstances(serviceInstances);
        return service;
    }

    /**
     * 拿到数据库启用的模型列表
     */
    public static List<Service> getModelList(String modelType) {
        // An "in" with the single value "1" acts as an equality test; services must also have
        // ISVISIBLE set to "1".
        QFilter[] qFilters = new QFilter[] {new QFilter(Property.ENABLE, "in", "1"),
            new QFilter(Property.MODEL_TYPE, "=", modelType),new QFilter(Property.ISVISIBLE, "=", "1")};
        String properties = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",Property.ID, Property.NUMBER, Property.NAME,
                Property.MODEL_TYPE,Property.LLM_TYPE,Property.SERVICETAG, Property.REQUESTSAMPLE, Property.RESPONSESAMPLE,
            Property.SUPPORTSTREAM,Property.PROMPTIDSTAG,Property.PROCESSIDSTAG,Property.AGENTIDSTAG);
        DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper.load(SERVICE_ENTITY_NAME, properties, qFilters);
        List<Service> services = new ArrayList<>(dynamicObjectArray.length);
        ArrayList<Long> serviceIdList = new ArrayList<>();
        // 查出所有启用的实例
        List<Instance> instances = InstanceDao.queryInstanceByServiceIdList(serviceIdList);
        // Keys are service primary keys as strings, the same form built at the lookup below.
        Map<String, List<BaseModelInfo>> modelTagsRef = getModelTags(Arrays.asList(dynamicObjectArray));


        for (DynamicObject obj : dynamicObjectArray) {
            serviceIdList.add(obj.getLong(Property.ID));
            Service service = new Service();
            service.setId(obj.getLong(Property.ID));
            service.setNumber(obj.getString(Property.NUMBER));
            service.setName(obj.getString(Property.NAME));
            service.setModelType(obj.getString(Property.MODEL_TYPE));
            service.setPromptIdsTag(obj.getString(Property.PROMPTIDSTAG));
            service.setProcessIdsTag(obj.getString(Property.PROCESSIDSTAG));
            service.setAgentIdsTag(obj.getString(Property.AGENTIDSTAG));
            // Tag infos are attached only when the service has an llm type and its parsed tag list
            // is non-empty.
            DynamicObject dynamicObject = (DynamicObject)obj.get(Property.LLM_TYPE);
            if (dynamicObject != null) {
                service.setLlmType(dynamicObject.getString(Property.NUMBER));
                // For id 42 the key is "42", which matches the String.valueOf(getPkValue()) key
                // built in getModelTags.
                List<BaseModelInfo> baseModelInfos = modelTagsRef.get(String.valueOf(obj.getLong(Property.ID)));
                if (baseModelInfos != null && !baseModelInfos.isEmpty()) {
                    service.setLlmModelInfo(baseModelInfos);
                }
            }

            service.setSupportStream(obj.getBoolean(Property.SUPPORTSTREAM));
            service.setRequestSample(obj.getString(Property.REQUESTSAMPLE));
            service.setResponseSample(obj.getString(Property.RESPONSESAMPLE));
            services.add(service);
            // 匹配实例 加到里面
            List<Instance> serviceInstances = new ArrayList<>();
            // Scans every loaded instance for each service, so the work is services times
            // instances; a matching instance is mutated to point at this service.
            for (Instance instance : instances) {
                if (service.getId() == instance.getServiceId()) {
                    instance.setService(service);
                    serviceInstances.add(instance);
                }
            }
            service.setInstances(serviceInstances);
        }

        return services;
    }

    private static Map<String, List<BaseModelInfo>> getModelTags(List<DynamicObject> serviceObjs) {
        Map<String, List<BaseModelInfo>> map = new HashMap<>(16);
        // Null or empty input yields an empty map, and getModelList then attaches no tag info.
        if (serviceObjs == null || serviceObjs.isEmpty()) {
            return map;
        }
        for (DynamicObject serviceObj : serviceObjs) {
            String servicePKStr = String.valueOf(serviceObj.getPkValue());
            String servicetag = serviceObj.getString(Property.SERVICETAG);
            if (StringUtils.isNotEmpty(servicetag)) {
                map.put(servicePKStr, buildModelInfo(servicetag));
            } else {
                // Services without tags map to an empty list, which getModelList treats the same
                // as having no entry.
                map.put(servicePKStr, new ArrayList<>(1));
            }
        }
        return map;
    }

    /**
     * Splits on commas and passes each piece to ModelTagEnum unchanged, without trimming; pieces
     * with no matching enum are dropped, so "a,b" with only "a" known gives one entry.
     */
    private static List<BaseModelInfo> buildModelInfo(String tagStrs) {
        List<BaseModelInfo> list = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(tagStrs)) {
            String[] split = tagStrs.split(",");
            for (String str : split) {
                ModelTagEnum tagEnum = ModelTagEnum.getTagNameByValue(str);
                if (tagEnum != null) {
                    BaseModelInfo baseModelInfo = new BaseModelInfo();
                    baseModelInfo.setTagKey(tagEnum.getTagKey());
                    baseModelInfo.setTagName(tagEnum.getTagName());
                    list.add(baseModelInfo);
                }
            }
        }
        return list;
    }
}
