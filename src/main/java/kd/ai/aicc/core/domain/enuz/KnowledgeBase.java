/*
 * The only value; CatalogueTest shows that an empty stored base also reads as DEFAULT.
 */
package kd.ai.aicc.core.domain.enuz;

/**
 * 知识库类型，常量名即数据库中保存的值
 */
public enum KnowledgeBase {
    DEFAULT
}
