/*
 * Lazily created singleton that looks up Service and Tenant records by passing through to the
 * static methods of ServiceDao and TenantDao. Every finder takes an accountId that it does not
 * use, so the result depends only on the remaining arguments and on the DAO.
 */
package kd.ai.aicc.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.ai.aicc.core.dao.ServiceDao;
import kd.ai.aicc.core.dao.TenantDao;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Tenant;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataManager {

    /** 构造函数私有，防止被外部实例化 */
    private DataManager() {

    }

    /**
     * Stays null until the first getInstance call.
     */
    private static DataManager dataManager = null;

    /**
     * 获取DataManager单实例
     * @return DataManager单实例
     */
    public static synchronized DataManager getInstance() {
        // The check and the creation both run under the class lock, because getInstance is
        // synchronized, so concurrent first calls still yield one instance.
        if (dataManager == null) {
            dataManager = new DataManager();
        }
        return dataManager;
    }

    // 任务ID与请求上下文的映射
    private final ConcurrentMap<Long, RequestContext> taskRequestContextMap = new ConcurrentHashMap<>();

    private Log logger = LogFactory.getLog(DataManager.class);

    /**
     * accountId is ignored; only serviceId reaches ServiceDao.
     */
    public Service findService(String accountId, long serviceId){
        return ServiceDao.getService(serviceId);
    }

    /**
     * The lookup is by number through an overload of ServiceDao.getService.
     */
    public Service findServiceByNumber(String accountId, String serviceNumber){
        return ServiceDao.getService(serviceNumber);
    }

    /**
     * Both ids are passed in order; accountId is dropped.
     */
    public Tenant findTenantByCqTenantIdAndProdInstId(String accountId, String cqTenantId, String prodInstId){
        return TenantDao.findTenantByCqTenantIdAndProdInstId(cqTenantId, prodInstId);
    }

    public Tenant findTenantById(String accountId, long id){
        return TenantDao.findTenantById(id);
    }
}
