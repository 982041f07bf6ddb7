/*
 * Maps model names, as a caller may give them, to an llm number. Each constant holds a
 * comma-separated list of accepted names and one llmNo, and getLLMNoByModelName scans the
 * constants to find the list that contains the given name.
 */
package kd.ai.aicc.core.domain.enuz;

public enum BaseLLMNameEnum {


    /**
     * 腾讯mix-hunyuan-turbo-latest对应的模型名
     */
    HUNYUAN_TURBO_LATEST("hunyuan-turbos-latest" +
            ",hunyuan-turbo-latest" +
            ",hunyuan-large-longcontext"+
            ",hunyuan-large" +
            ",hunyuan-standard" +
            ",hunyuan-standard-256k","TENCENT_HUNYUAN_TURBO_LATEST"),

    /**
     * 腾讯混元文生文guodu
     */
    HUNYUAN_TURBO("hunyuan-turbo","TENCENT_HUNYUAN_TURBO"),


    /**
     * DeepSeek-r1的系列模型名
     */
    DEEPSEEK_R1_SERIALS("Deepseek-R1,DeepSeek-R1,通义千问-QwQ-32B,qwq-plus,通义千问-QwQ-Plus-Latest","DEEPSEEK-R1"),
    /**
     * DeepSeek-v3的系列模型名
     */
    DEEPSEEK_V3_SERIALS("Deepseek-V3,DeepSeek-V3","DEEPSEEK-V3"),

    ERNIE_SERIALS("ERNIE-4.0-8K,ERNIE-4.0-Turbo-8K,ERNIE-4.0-8K-Preview,ERNIE-4.0-8K-Latest,ERNIE-4.0-Turbo-8K-Preview,ERNIE-4.0-Turbo-8K-Latest,ERNIE-4.0-Turbo-128K,ERNIE-3.5-8K,ERNIE-3.5-128K,Embedding-v1,bge-Large-zh,bce-reranker-base_v1","BAIDU_ERNIE_BOT_PRO"),

    /**
     * 上下文长度	8,000 tokens
     */
    MOONSHOT_8K("moonshot-v1-8k","MOONSHOT_V1_8K"),

    /**
     * 上下文长度	32,000 tokens
     */
    MOONSHOT_32K("moonshot-v1-32k","MOONSHOT_V1_32K"),

    /**
     * 上下文长度	128,000 tokens
     */
    MOONSHOT_128K("moonshot-v1-128k","MOONSHOT_V1_128K"),

    /**
     * 阿里千问Max
     */
    ALI_QWEN_MAX("通义千问-Max-Latest,通义千问-Max","ALI_GPT_QWEN_MAX"),

    /**
     * 阿里千问2.5
     */
    ALI_QWEN_2_5("通义千问2.5-7B-1M,通义千问2.5-14B-1M","ALI_GPT_QWEN_2.5"),

    /**
     * 阿里千问Plus
     */
    ALI_QWEN_PLUS("通义千问-Plus-Latest,通义千问-Plus","ALI_GPT_QWEN_PLUS"),

    /**
     * 阿里千问Turbo
     */
    ALI_QWEN_TURBO("通义千问-Turbo","ALI_GPT_QWEN_TURBO"),

    DOUBAO_SERIALS("Doubao-pro-256k,Doubao-pro-32k,Doubao-1.5-pro-32k,Doubao-1.5-pro-256k","DOUBAO_PRO_32K"),

    ;



    /**
     * Comma-separated name list; split(",") keeps any surrounding spaces, so a name stored as " x"
     * would only match the input " x".
     */
    private String modelName;

    private  String llmNo;

    public String getModelName() {
        return modelName;
    }

    public String getLlmNo() {
        return llmNo;
    }

    BaseLLMNameEnum(String modelName, String llmNo) {
        this.modelName = modelName;
        this.llmNo = llmNo;
    }


    /**
     * Checks constants in declaration order and each list left to right, and returns the llmNo of
     * the first case-insensitive match. A name listed under two constants resolves to the earlier
     * one, and an input that differs from a listed name only in letter case still matches that
     * entry.
     */
    public static String getLLMNoByModelName(String modelName){

        for (BaseLLMNameEnum value : BaseLLMNameEnum.values()) {
            final String names = value.getModelName();
            final String[] split = names.split(",");
            for (String s : split) {
                if(s.equalsIgnoreCase( modelName)){
                    return value.getLlmNo();
                }
            }
        }
        // No match, including a null modelName (equalsIgnoreCase(null) is false), yields an empty
        // string rather than null.
        return "";
    }
}
