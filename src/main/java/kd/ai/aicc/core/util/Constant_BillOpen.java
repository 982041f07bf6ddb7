/*
 * Holds shared string constants: the column aliases used when menu query results are joined and
 * read row by row, the resource project name for localized text, and the custom parameter key that
 * carries the app number to an opened list.
 */
package kd.ai.aicc.core.util;

public class Constant_BillOpen {

    /**
     * 单据编号
     */
    public static final String KEY_FORM_ID = "formId";
    /**
     * 应用id
     */
    public static final String KEY_APP_FID = "appFid";
    /**
     * 应用编号
     */
    public static final String KEY_APP_NUMBER = "appNumber";
    /**
     * 实体编号
     */
    public static final String KEY_NUMBER = "number";
    /**
     * 应用名称
     */
    public static final String KEY_APP_NAME = "appName";
    /**
     * 分类名字
     */
    public static final String KEY_CLOUD_NAME = "cloudName";
    /**
     * 实体id
     */
    public static final String KEY_ENTITY_ID = "id";
    /**
     * 实体name
     */
    public static final String KEY_ENTITY_NAME = "name";

    /**
     * 功能名
     */
    public static final String PROJECT_NAME = "ai-aicc-core";
    /**
     * 请求自定义参数appid
     */
    public static final String CUSTOM_PARAM_APP_ID = "appid";
}
