/*
 * Reads and updates tenant records in aicc_tenant. Both single lookups build filters and pass them
 * to findByFilter, which loads one record from the platform cache and maps the ID, name,
 * cqTenantId, prodInstId and buyQPS onto a Tenant, or returns null when nothing matches.
 * queryAllTenant maps every enabled record the same way, and updatePrivateTenant writes back only
 * the two identifier fields.
 */
package kd.ai.aicc.core.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.core.domain.Tenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TenantDao {

    public static final String TENANT_ENTITY_NAME = "aicc_tenant";

    private TenantDao() {
    }

    /**
     * Both the cqTenantId and the prodInstId must match.
     */
    public static Tenant findTenantByCqTenantIdAndProdInstId(String cqTenantId, String prodInstId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(Property.CQTENANTID, "=", cqTenantId));
        filters.add(new QFilter(Property.PRODINSTID, "=", prodInstId));
        return findByFilter(filters);
    }

    /**
     * Sends the ID with cqTenantId and prodInstId; no other tenant field is set on the object.
     */
    public static void updatePrivateTenant(Tenant tenant) {
        DynamicObject tenantObj = BusinessDataServiceHelper.newDynamicObject(TENANT_ENTITY_NAME);
        tenantObj.set(Property.ID, tenant.getId());
        tenantObj.set(Property.CQTENANTID, tenant.getCqTenantId());
        tenantObj.set(Property.PRODINSTID, tenant.getProdInstId());
        SaveServiceHelper.update(new DynamicObject[]{tenantObj});
    }

    public static Tenant findTenantById(long tenantId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(Property.ID, "=", tenantId));
        return findByFilter(filters);
    }

    public static Tenant findByFilter(List<QFilter> filters) {
        String properties = String.format("%s,%s,%s,%s,%s", Property.ID, Property.NAME, Property.CQTENANTID, Property.PRODINSTID, Property.BUYQPS);
        // Reads through the platform's cache instead of querying the table on each call.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(TENANT_ENTITY_NAME, properties, filters.toArray(new QFilter[]{}));
        if (obj == null) {
            return null;
        } else {
            Tenant tenant = new Tenant();
            tenant.setId(obj.getLong(Property.ID));
            tenant.setName(obj.getString(Property.NAME));
            tenant.setBuyQPS(obj.getInt(Property.BUYQPS));
            tenant.setCqTenantId(obj.getString(Property.CQTENANTID));
            tenant.setProdInstId(obj.getString(Property.PRODINSTID));
            return tenant;
        }
    }

    public static List<Tenant> queryAllTenant() {
        String properties = String.format("%s,%s,%s,%s,%s", Property.ID, Property.NAME, Property.CQTENANTID, Property.PRODINSTID, Property.BUYQPS);
        List<QFilter> filters = new ArrayList<>();
        // The enable flag is compared with the string "1".
        QFilter filterStatus = new QFilter(Property.ENABLE, "=", "1");
        filters.add(filterStatus);
        Map<Object, DynamicObject> tenantObjs = BusinessDataServiceHelper.loadFromCache(TENANT_ENTITY_NAME, properties, filters.toArray(new QFilter[]{}));
        List<Tenant> tenants = new ArrayList<>(tenantObjs.size());
        // The list follows the value order of the cache map, so no sort order is given.
        for (DynamicObject obj : tenantObjs.values()) {
            Tenant tenant = new Tenant();
            tenant.setId(obj.getLong(Property.ID));
            tenant.setName(obj.getString(Property.NAME));
            tenant.setBuyQPS(obj.getInt(Property.BUYQPS));
            tenant.setCqTenantId(obj.getString(Property.CQTENANTID));
            tenant.setProdInstId(obj.getString(Property.PRODINSTID));
            tenants.add(tenant);
        }
        return tenants;
    }
}
