/*
 * Lists model capability tags, each pairing a one-letter code with a key and a display name, and
 * maps a code back to its constant.
 */
package kd.ai.aicc.core.domain;

public enum ModelTagEnum {

    THINKING("A", "reasoning_content", "深度思考"),
    FUNCTION_CALL("B", "function_call", "Function Call"),
    ONLINE_SEARCH("C", "online_search", "联网搜索"),
    IMAGE_CAPTIONING("D", "image_captioning", "图片理解"),

    ;
    ModelTagEnum(String tagValue, String tagKey, String tagName) {
        this.tagValue = tagValue;
        this.tagKey = tagKey;
        this.tagName = tagName;
    }

    public String getTagKey() {
        return tagKey;
    }

    /**
     * The setters change a shared enum constant, so every user of that constant in the JVM sees
     * the change.
     */
    public void setTagKey(String tagKey) {
        this.tagKey = tagKey;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    private String tagValue;

    private String tagKey;


    private String tagName;

    /**
     * Returns the constant itself, found by linear search: "C" yields ONLINE_SEARCH, and an
     * unknown or null code yields null.
     */
    public static ModelTagEnum getTagNameByValue(String tagValue) {
        for (ModelTagEnum value : ModelTagEnum.values()) {
            if (value.getTagValue().equals(tagValue)) {
                return value;
            }
        }
        return null;
    }

    public String getTagValue() {
        return tagValue;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }
}
