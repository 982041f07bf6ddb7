/*
 * Plain mutable bean describing a large language model: its identity, parameter-scale text,
 * context length, request-body templates for streaming and non-streaming calls, three generation
 * presets kept as strings, and an attached knowledge base. It holds no logic; each accessor reads
 * or writes one field.
 */
package kd.ai.aicc.core.domain;

import kd.ai.aicc.core.domain.enuz.KnowledgeBase;

public class Llm {

    // 唯一标识
    private String number;
    // 模型名称
    private String name;
    // 参数规模
    private String paramDemo;
    // 简单标识
    private String mark;
    // 上下文长度
    private int maxInputToken;

    //data结构模板
    private String streamJson;

    /**
     * Counterpart of streamJson for calls made without streaming; the two templates are stored and
     * read independently.
     */
    private String noStreamJson;

    //创造力
    private String creativity;
    //精准度
    private String precision;
    //平衡度
    private String balance;

    // 知识库
    private KnowledgeBase knowledgeBase;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParamDemo() {
        return paramDemo;
    }

    public void setParamDemo(String paramDemo) {
        this.paramDemo = paramDemo;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    /**
     * A primitive int, so a model whose context length was never set reports 0 rather than null.
     */
    public int getMaxInputToken() {
        return maxInputToken;
    }

    public void setMaxInputToken(int maxInputToken) {
        this.maxInputToken = maxInputToken;
    }

    public String getStreamJson() {
        return streamJson;
    }

    public void setStreamJson(String streamJson) {
        this.streamJson = streamJson;
    }

    public String getNoStreamJson() {
        return noStreamJson;
    }

    public void setNoStreamJson(String noStreamJson) {
        this.noStreamJson = noStreamJson;
    }

    public String getCreativity() {
        return creativity;
    }

    public void setCreativity(String creativity) {
        this.creativity = creativity;
    }

    public String getPrecision() {
        return precision;
    }

    public void setPrecision(String precision) {
        this.precision = precision;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    /**
     * Null until setKnowledgeBase is called, since no field initializer assigns it.
     */
    public KnowledgeBase getKnowledgeBase() {
        return knowledgeBase;
    }

    public void setKnowledgeBase(KnowledgeBase knowledgeBase) {
        this.knowledgeBase = knowledgeBase;
    }
}
