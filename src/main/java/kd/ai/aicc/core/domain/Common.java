/*
 * Groups the constants used by service-template forms: the two form ids and the string that marks
 * a context length as custom.
 */
package kd.ai.aicc.core.domain;

public class Common {

    public static class ServiceTemplate {
        /**
         * 服务模板表单id
         */
        public static final String SERVICE_TEMPLATE_FORMID = "aicc_service_template";

        /**
         * 模板告警页表单id
         */
        public static final String TEMPLATE_ALERT_FORMID = "aicc_template_alert";

        //模板上下文长度 == 自定义值 对应值
        public static final String CONTEXT_LENGTH_BY_CUSTOM = "-1";
    }

}
