package kd.ai.aicc.core.domain;

/**
 * A capability tag of a model, as listed in the model catalogue.
 */
public class BaseModelInfo {

    private String tagKey;

    private String tagName;

    public String getTagKey() {
        return tagKey;
    }

    public void setTagKey(String tagKey) {
        this.tagKey = tagKey;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
