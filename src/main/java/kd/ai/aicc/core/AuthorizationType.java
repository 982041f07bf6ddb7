/*
 * Lists the authentication schemes that auth switches on; parse maps a name to a constant.
 */
package kd.ai.aicc.core;

public enum AuthorizationType {
    NONE,
    API2SIGN,
    OAUTHTOKEN,
    APIKEY,
    BAIDU,
    XMINDAI,
    AWS_SIGN_V4,
    TENCENT_HUNYUAN_V1,
    TENCENT_HUNYUAN_PRO_V3,
    XUNFEI_SPARK,
    KINGDEE,
    DOUBAO;

    /**
     * Case-insensitive match on the constant name; null or unknown text yields NONE.
     */
    public static AuthorizationType parse(String value) {
        for (AuthorizationType type : values()) {
            if (type.toString().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return NONE;
    }
}
