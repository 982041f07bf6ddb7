/*
 * Holds one tenant row. TenantDao finds a tenant only when both the CQ tenant id and the product
 * instance id match. No enable flag is kept here: findTenantById still returns a disabled tenant,
 * while queryAllTenant leaves it out.
 */
package kd.ai.aicc.core.domain;

/**
 * A registered tenant of the hub: its CQ tenant id, product instance and bought QPS.
 */
public class Tenant {

    private long id;

    private String name;

    private String cqTenantId;

    private String prodInstId;

    private int buyQPS;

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

    public String getCqTenantId() {
        return cqTenantId;
    }

    public void setCqTenantId(String cqTenantId) {
        this.cqTenantId = cqTenantId;
    }

    public String getProdInstId() {
        return prodInstId;
    }

    public void setProdInstId(String prodInstId) {
        this.prodInstId = prodInstId;
    }

    public int getBuyQPS() {
        return buyQPS;
    }

    public void setBuyQPS(int buyQPS) {
        this.buyQPS = buyQPS;
    }
}
