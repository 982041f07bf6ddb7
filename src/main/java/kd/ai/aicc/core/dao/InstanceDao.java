/*
 * Loads enabled aicc_instance records and maps each to an Instance, decoding the client id, secret
 * key and proxy-user secret key only when a value is non-empty. Instances can be loaded for one
 * service, for a list of services (or all of them), or by primary key; the three loaders repeat
 * the same field mapping. queryInstanceByServiceIdList also runs decryptedInstanceData, a second
 * pass that decodes any value that still tests as encrypted after the first decode.
 */
package kd.ai.aicc.core.dao;

import java.util.ArrayList;
import java.util.List;

import kd.ai.aicc.core.AuthorizationType;
import kd.ai.aicc.core.domain.Instance;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 实例部分
 */
public class InstanceDao {
    public final static String INSTANCE_ENTITY_NAME = "aicc_instance";

    private InstanceDao() {}

    private static final Log log = LogFactory.getLog(InstanceDao.class);

    /**
     * 获取所有非禁用实例
     */
    public static List<Instance> queryAllInstance() {
        // Passing null skips the service filter, so only the enable filter applies and every
        // enabled instance is returned.
        return queryInstanceByServiceIdList(null);
    }

    /**
     * Returns only the enabled instances whose service reference equals serviceId; unlike
     * queryInstanceByServiceIdList, no second decode pass is run.
     */
    public static List<Instance> getServiceInstances(long serviceId) {
        // The "%s.id" entry selects the id of the referenced service record rather than the whole
        // reference.
        String properties = String.format("%s,%s,%s,%s,%s.id,%s,%s,%s,%s,%s", Property.NAME, Property.MAXPARALLEL,
                Property.MODELURL, Property.AUTHURL, Property.SERVICE, Property.AUTHTYPE, Property.CLIENTID,
                Property.SECRETKEY, Property.PROXYUSERSECRETKEY, Property.PARALLELTYPE);
        // The enable flag is compared with the string "1".
        QFilter filterStatus = new QFilter(Property.ENABLE, "=", "1");
        QFilter filterService = new QFilter(Property.SERVICE, "=", serviceId);
        DynamicObject[] instanceObjs =
            BusinessDataServiceHelper.load(INSTANCE_ENTITY_NAME, properties, new QFilter[] {filterService, filterStatus});
        List<Instance> instanceList = new ArrayList<>(instanceObjs.length);
        for (DynamicObject obj : instanceObjs) {
            Instance instance = new Instance();
            instance.setId(obj.getLong(Property.ID));
            instance.setModelUrl(obj.getString(Property.MODELURL));
            instance.setAuthUrl(obj.getString(Property.AUTHURL));
            instance.setMaxParallel(obj.getInt(Property.MAXPARALLEL));
            instance.setParallelType(obj.getString(Property.PARALLELTYPE));
            instance.setAuthType(AuthorizationType.parse(obj.getString(Property.AUTHTYPE)));
            String clientId = obj.getString(Property.CLIENTID);
            // Empty stored values are left unset on the Instance instead of being decoded.
            if (StringUtils.isNotEmpty(clientId)) {
                instance.setClientId(Encrypters.decode(clientId));
            }
            String secretKey = obj.getString(Property.SECRETKEY);
            if (StringUtils.isNotEmpty(secretKey)) {
                instance.setSecretKey(Encrypters.decode(secretKey));
            }
            String proxyUserSecretKey = obj.getString(Property.PROXYUSERSECRETKEY);
            if (StringUtils.isNotEmpty(proxyUserSecretKey)) {
                instance.setProxyUserSecretKey(Encrypters.decode(proxyUserSecretKey));
            }
            // Read through the reference path "service.id", matching the field selected in the
            // property list.
            instance.setServiceId(obj.getLong(String.format("%s.id", Property.SERVICE)));
            instanceList.add(instance);
        }
        return instanceList;
    }

    /**
     * A null or empty list adds no service filter, so all enabled instances come back; a list such
     * as [5, 7] adds "service in (5, 7)".
     */
    public static List<Instance> queryInstanceByServiceIdList(List<Long> idList) {
        String properties =
            String.format("%s,%s,%s,%s,%s.id,%s,%s,%s,%s,%s", Property.NAME, Property.MAXPARALLEL, Property.MODELURL,
                Property.AUTHURL, Property.SERVICE, Property.AUTHTYPE, Property.CLIENTID, Property.SECRETKEY,
                Property.PROXYUSERSECRETKEY, Property.PARALLELTYPE);
        List<QFilter> filters = new ArrayList<>();
        QFilter filterStatus = new QFilter(Property.ENABLE, "=", "1");
        filters.add(filterStatus);
        if (idList != null && !idList.isEmpty()) {
            QFilter serviceIdFilter = new QFilter(Property.SERVICE, "in", idList);
            filters.add(serviceIdFilter);
        }
        DynamicObject[] instanceObjs =
            BusinessDataServiceHelper.load(INSTANCE_ENTITY_NAME, properties, filters.toArray(new QFilter[0]));
        List<Instance> instanceList = new ArrayList<>(instanceObjs.length);
        for (DynamicObject obj : instanceObjs) {
            Instance instance = new Instance();
            instance.setId(obj.getLong(Property.ID));
            instance.setMaxParallel(obj.getInt(Property.MAXPARALLEL));
            instance.setParallelType(obj.getString(Property.PARALLELTYPE));
            instance.setModelUrl(obj.getString(Property.MODELURL));
            instance.setAuthUrl(obj.getString(Property.AUTHURL));
            instance.setAuthType(AuthorizationType.parse(obj.getString(Property.AUTHTYPE)));
            String clientId = obj.getString(Property.CLIENTID);
            if (StringUtils.isNotEmpty(clientId)) {
                instance.setClientId(Encrypters.decode(clientId));
            }
            String secretKey = obj.getString(Property.SECRETKEY);
            if (StringUtils.isNotEmpty(secretKey)) {
                instance.setSecretKey(Encrypters.decode(secretKey));
            }
            String proxyUserSecretKey = obj.getString(Property.PROXYUSERSECRETKEY);
            if (StringUtils.isNotEmpty(proxyUserSecretKey)) {
                instance.setProxyUserSecretKey(Encrypters.decode(proxyUserSecretKey));
            }
            instance.setServiceId(obj.getLong(String.format("%s.id", Property.SERVICE)));
            // Runs after the decodes above, so only values that still test as encrypted are
            // decoded a second time.
            decryptedInstanceData(instance);
            instanceList.add(instance);
        }
        return instanceList;
    }

    /**
     * Decodes each non-empty credential that Encrypters reports as encrypted and leaves the others
     * unchanged, so calling it on already-plain values changes nothing.
     */
    public static void decryptedInstanceData(Instance instance) {
        String clientId = instance.getClientId();
        String secretKey = instance.getSecretKey();
        String userSecretKey = instance.getProxyUserSecretKey();
        if (StringUtils.isNotEmpty(clientId) && Encrypters.isEncrypted(clientId)) {
            instance.setClientId(Encrypters.decode(clientId));
        }
        if (StringUtils.isNotEmpty(secretKey) && Encrypters.isEncrypted(secretKey)) {
            instance.setSecretKey(Encrypters.decode(secretKey));
        }
        if (StringUtils.isNotEmpty(userSecretKey) && Encrypters.isEncrypted(userSecretKey)) {
            instance.setProxyUserSecretKey(Encrypters.decode(userSecretKey));
        }
    }

    /**
     * Loads by primary key with no enable filter, so a disabled instance is returned as well.
     */
    public static Instance queryInstanceById(Long id) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, INSTANCE_ENTITY_NAME);
        Instance instance = new Instance();
        instance.setId(obj.getLong(Property.ID));
        instance.setModelUrl(obj.getString(Property.MODELURL));
        instance.setAuthUrl(obj.getString(Property.AUTHURL));
        instance.setMaxParallel(obj.getInt(Property.MAXPARALLEL));
        instance.setParallelType(obj.getString(Property.PARALLELTYPE));
        instance.setAuthType(AuthorizationType.parse(obj.getString(Property.AUTHTYPE)));
        String clientId = obj.getString(Property.CLIENTID);
        if (StringUtils.isNotEmpty(clientId)) {
            instance.setClientId(Encrypters.decode(clientId));
        }
        String secretKey = obj.getString(Property.SECRETKEY);
        if (StringUtils.isNotEmpty(secretKey)) {
            instance.setSecretKey(Encrypters.decode(secretKey));
        }
        String proxyUserSecretKey = obj.getString(Property.PROXYUSERSECRETKEY);
        if (StringUtils.isNotEmpty(proxyUserSecretKey)) {
            instance.setProxyUserSecretKey(Encrypters.decode(proxyUserSecretKey));
        }
        instance.setServiceId(obj.getLong(String.format("%s.id", Property.SERVICE)));
        return instance;
    }

}
