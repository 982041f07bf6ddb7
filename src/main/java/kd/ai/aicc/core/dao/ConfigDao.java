/*
 * Reads and writes the single aicc_config record, which always has the fixed id CONFIG_ID. Secret
 * keys are encoded with Encrypters on the way in (toObj) and decoded on the way out (getConfig),
 * so Config objects always hold plain values. saveConfig and updateConfig both build a fresh
 * record through toObj and differ only in the save helper they call.
 */
package kd.ai.aicc.core.dao;

import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.domain.Config;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConfigDao {

    public final static String ENTITY_NAME = "aicc_config";

    /**
     * The one primary key used for every read and write, which is why only one config record can
     * exist.
     */
    public static final long CONFIG_ID = 1767599069259225288L;

    private ConfigDao() {}

    /**
     * 获取aicc配置信息
     * 目前只有一份
     */
    public static Config getConfig() {

        // Only these four fields are loaded, and the load goes through the cache.
        String properties = String.format("%s,%s,%s,%s", Property.ID, Property.PUBLICCLOUDSERVERURL,
                Property.SECRETKEY, Property.PROXYUSERSECRETKEY);
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(CONFIG_ID, ENTITY_NAME, properties);
        // No record means the configuration was never saved; a KDBizException is thrown rather
        // than returning null.
        if (obj == null) {
            throw new KDBizException(Constant.CONFIG_NOT_INIT_ERROR);
        }

        Config config = new Config();
        config.setId(CONFIG_ID);
        config.setPublicCloudServerUrl(obj.getString(Property.PUBLICCLOUDSERVERURL));
        String secretKey = obj.getString(Property.SECRETKEY);
        // kd解密解码方法
        config.setSecretKey(Encrypters.decode(secretKey));

        config.setProxyUserSecretKey(Encrypters.decode(obj.getString(Property.PROXYUSERSECRETKEY)));
        return config;
    }

    /**
     * 保存config
     * 数据库保存的secretKey等进行了加密
     */
    public static void saveConfig(Config config) {
        DynamicObject obj = toObj(config);
        // Inserts the record built by toObj; use updateConfig when the record already exists.
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /**
     * 更新config
     */
    public static void updateConfig(Config config) {
        DynamicObject obj = toObj(config);
        // Writes over the existing record with the same fixed id.
        SaveServiceHelper.update(obj);
    }

    /**
     * 转换成数据库obj对象
     */
    public static DynamicObject toObj(Config config) {
        // A new object is built each time with CONFIG_ID, so save and update always address the
        // same row; both secret fields are encoded here to mirror the decode in getConfig.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        obj.set(Property.ID, CONFIG_ID);
        obj.set(Property.PUBLICCLOUDSERVERURL, config.getPublicCloudServerUrl());
        obj.set(Property.SECRETKEY, Encrypters.encode(config.getSecretKey()));
        obj.set(Property.PROXYUSERSECRETKEY, Encrypters.encode(config.getProxyUserSecretKey()));
        return obj;
    }
}
