/*
 * Its one value's text, "llm", is what ServiceDao.getModelList takes in CatalogueTest.
 */
package kd.ai.aicc.core.domain.enuz;

/**
 * 服务模型类型，value 为数据库中保存的值
 */
public enum ModelType {
    LLM("llm");

    private final String value;

    ModelType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
