/*
 * Groups templates by model type and resolves a type key such as "rerank" to its display name.
 */
package kd.ai.aicc.core.domain.enuz;

/**
 * 模板分组枚举
 */
public enum TemplateModelTypeEnum {

    LLM("llm","文本大模型"),
    RERANK("rerank","rerank重排序模型"),
    EMBEDDING("embedding","embedding向量模型"),
    ;
    private String typeKey;
    private String typeName;

    TemplateModelTypeEnum(String typeKey, String typeName) {
        this.typeKey = typeKey;
        this.typeName = typeName;
    }

    /**
     * Exact, case-sensitive comparison on typeKey; unknown or null keys return an empty string
     * instead of null.
     */
    public static String getTypeName(String typeKey){

        for (TemplateModelTypeEnum value : TemplateModelTypeEnum.values()) {
            if(value.getTypeKey().equals(typeKey)){
                return value.getTypeName();
            }
        }
        return "";
    }

    public String getTypeKey() {
        return typeKey;
    }

    public String getTypeName() {
        return typeName;
    }
}
