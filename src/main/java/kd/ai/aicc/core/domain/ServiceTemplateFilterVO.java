/*
 * Serializable bean carrying the criteria for filtering service templates: supplier key, model
 * type, model ability and context length, all held as strings with plain accessors.
 */
package kd.ai.aicc.core.domain;

import java.io.Serializable;

public class ServiceTemplateFilterVO implements Serializable {

    private String supplierKey;

    private String modelType;

    private String modelAbility;

    /**
     * Kept as a string, unlike Llm.maxInputToken, so an unset value is null rather than 0.
     */
    private String contextLength;

    public String getSupplierKey() {
        return supplierKey;
    }

    public void setSupplierKey(String supplierKey) {
        this.supplierKey = supplierKey;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getModelAbility() {
        return modelAbility;
    }

    public void setModelAbility(String modelAbility) {
        this.modelAbility = modelAbility;
    }

    public String getContextLength() {
        return contextLength;
    }

    public void setContextLength(String contextLength) {
        this.contextLength = contextLength;
    }

}
