/*
 * Reads service and instance records through the platform's query layer and turns each row into a
 * map keyed by the selected property names. queryInstance finds enabled, registered instances,
 * optionally narrowed by group, service and instance numbers. The two service queries call it once
 * per service to set a hasInstance flag, and the single-service query also resolves the number of
 * its linked llm record. dynamicCollectionToMapByProperties does the row-to-map step for all three
 * queries.
 */
package kd.ai.aicc.core.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class AiccService{

	private static Log logger = LogFactory.getLog(AiccService.class);


	/**
	 * 查找 instace 列表
	 * @param groupNumber     服务分组 number
	 * @param serviceNumber   服务number
	 * @param instanceNumber  实例number
	 * @return
	 */
	public static List<Map<String, Object>> queryInstance(String groupNumber, String serviceNumber,
			String instanceNumber) {

		// Enabled and status C are always applied, so disabled or unregistered instances are never
		// returned, even when all three arguments are empty.
		ArrayList<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("enable","=","1"));//启用的
		filters.add(new QFilter("status","=","C"));//已注册生效状态

		if (StringUtils.isNotEmpty(groupNumber)) {
			logger.info("groupNumber" + groupNumber);
			filters.add(new QFilter("service.group.number","=",groupNumber));
		}
		if (StringUtils.isNotEmpty(serviceNumber)) {
			logger.info("serviceNumber" + serviceNumber);
			filters.add(new QFilter("service.number","=",serviceNumber));
		}
		if (StringUtils.isNotEmpty(instanceNumber)) {
			logger.info("instanceNumber" + instanceNumber);
			filters.add(new QFilter("number","=",instanceNumber));
		}



		// The same string drives both the selected fields and the map keys, so a field added here
		// appears in the result map. Dotted paths such as service.number stay as literal keys.
		String properties = "id,number,name," +
				"service.name,service.number," +
				"status,enable,maxparallel," +
				"authtype,usersecretkey,clientid,secretkey," +
				"protocol,contexturl,host,port";

		// Newest instances come first because of the createtime desc ordering.
		DynamicObjectCollection objs = QueryServiceHelper.query("aicc_instance", properties,
				filters.toArray(new QFilter[filters.size()]), "createtime desc");
		return dynamicCollectionToMapByProperties(objs, properties);
	}

	/**
	 * 查询服务列表信息
	 * @return
	 */
	public static List<Map<String, Object>> queryLlmAiccServiceList() {

		// No filters, so every service row is returned regardless of enable or status.
		ArrayList<QFilter> filters = new ArrayList<>();

		String properties = "id,number,name,createtime,supportstream,enable,group,requestsample,requestsample_tag,llmtype,responsesample,responsesample_tag,version,desc,status";
		DynamicObjectCollection objs = QueryServiceHelper.query("aicc_service", properties,
				filters.toArray(new QFilter[filters.size()]), "createtime desc");
		List<Map<String, Object>> services = dynamicCollectionToMapByProperties(objs, properties);


		// Runs one instance query per service. hasInstance becomes true when at least one enabled,
		// status-C instance references the service number.
		for (Map<String, Object> service : services) {
			service.put("hasInstance",false);
			final String serviceNumber = service.getOrDefault("number", "").toString();
			if(StringUtils.isNotEmpty(serviceNumber)){
				final List<Map<String, Object>> instances = queryInstance(null, serviceNumber, null);
				if(CollectionUtils.isNotEmpty(instances)){
					service.put("hasInstance",true);
				}
			}
		}
		return services;

	}

	public static Map<String, Object> queryLlmAiccService(String serviceNumber) {

		if (StringUtils.isEmpty(serviceNumber)){
			logger.warn("queryLlmAiccService without serviceNumber");
			return Maps.newHashMap();
		}

		final ArrayList<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("number","=",serviceNumber));
		String properties = "id,number,name,createtime,supportstream,enable,group,requestsample,requestsample_tag,responsesample,responsesample_tag,version,llmtype,desc,status";
		DynamicObjectCollection objs = QueryServiceHelper.query("aicc_service", properties,
				filters.toArray(new QFilter[filters.size()]), "createtime desc");
		List<Map<String, Object>> services = dynamicCollectionToMapByProperties(objs, properties);
		if(CollectionUtils.isEmpty(services)){
			return Maps.newHashMap();
		}

		// When several rows share this number, the first one, the newest by createtime, is used.
		if(services.size()>1){
			logger.warn("queryLlmAiccService with serviceNumber：{},has more than one result", serviceNumber);
		}
		final Map<String, Object> service = services.get(0);

		service.put("hasInstance",false);
		if(StringUtils.isNotEmpty(serviceNumber)){
			final List<Map<String, Object>> instances = queryInstance(null, serviceNumber, null);
				if(CollectionUtils.isNotEmpty(instances)){
						service.put("hasInstance",true);
				}
		}

		// llmtype holds the id of an aicc_llm record, and null or 0 means there is no link. If the
		// record cannot be loaded, the llm key is simply absent.
		final Long llmtype = (Long) service.get("llmtype");
		if(llmtype != null && !llmtype.equals(0L)){
			final DynamicObject obj = BusinessDataServiceHelper.loadSingle(llmtype, "aicc_llm");
			if(obj != null){
				String llmNumber = (String) obj.get("number");
				service.put("llm",llmNumber);
			}
		}

		return service;

	}

	/**
	 * Keys are trimmed property names, e.g. "id, number" gives the keys "id" and "number". Each
	 * row gets a new HashMap sized to the property count, and an empty collection gives an empty
	 * list.
	 */
	public static List<Map<String, Object>> dynamicCollectionToMapByProperties(DynamicObjectCollection objs,
			String properties) {

		List<Map<String, Object>> dynamicMapList = new ArrayList<>();
		String[] propertyArray = properties.split(",");
		for (DynamicObject dynamicObject : objs) {
			Map<String,Object> dynamicObjectMap = new HashMap<>(propertyArray.length);
			for (String column : propertyArray) {
				String trimColumn = column.trim();
				dynamicObjectMap.put(trimColumn, dynamicObject.get(trimColumn));
			}
			dynamicMapList.add(dynamicObjectMap);
		}
		return dynamicMapList;
	}

}
