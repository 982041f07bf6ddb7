/*
 * Lists template suppliers, each with a key, a display name and an index, and resolves a key to
 * its display name.
 */
package kd.ai.aicc.core.domain.enuz;

/**
 * 模型模板供应商枚举
 */
public enum ServiceTempSupEnum {

    TENCENT_CLOUD("TENCENT","腾讯云",2),
    DEEPSEEK("DEEPSEEK","DeepSeek",1),
    DOUYIN("VOLCENGINE","火山引擎",3),
    BAIDU("BAIDU","百度智能云",4),

    MOONSHOT("MOONSHOT","Moonshot AI",5),
    SILI("SILICONFLOW","硅基流动",7),
    ALI("ALICLOUD","阿里云",6),
    PRIVATE("OTHER","私有化部署",8)
    ;


    private String supplierName;
    private String supplierKey;

    /**
     * Set explicitly per constant, not taken from declaration order or ordinal; e.g. ALI has 6
     * although SILI, declared before it, has 7.
     */
    private int index;

    ServiceTempSupEnum(String supplierKey,String supplierName,int index) {
        this.supplierKey = supplierKey;
        this.supplierName = supplierName;
        this.index = index;
    }


    /**
     * Exact, case-sensitive match on supplierKey; an unknown or null key returns an empty string.
     */
    public static String getSpName(String supplierKey){
        for (ServiceTempSupEnum value : ServiceTempSupEnum.values()) {
            if(value.getSupplierKey().equals(supplierKey)){
                return value.getSupplierName();
            }
        }
        return "";
    }
    public String getSupplierName() {
        return supplierName;
    }

    /**
     * Each constant is a single shared instance, so a setter changes the value for every later
     * caller, including getSpName.
     */
    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public String getSupplierKey() {
        return supplierKey;
    }

    public void setSupplierKey(String supplierKey) {
        this.supplierKey = supplierKey;
    }

    public int getIndex() {
        return index;
    }
}
