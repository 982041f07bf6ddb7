/*
 * Field-name constants for the aicc config, instance and service entities, used both to build
 * query property lists and filters and to read values from loaded DynamicObjects. The stored field
 * name is the string value, which does not always match the constant's name. Section headings
 * group the constants, but the DAOs read some service-section fields from instance rows.
 */
package kd.ai.aicc.core.dao;

public class Property {

    // 公共字段
    public final static String ID = "id"; // id
    public final static String LASTUPDATETIME = "lastupdatetime"; // 最后更新时间
    public final static String STATUS = "status"; // 状态
    /**
     * Filters compare this field with "1"; service entry rows use a separate "instanceenable"
     * field compared with "true".
     */
    public final static String ENABLE = "enable"; // enable
    public static final String ISVISIBLE = "isvisible"; // 是否可见
    public final static String TASK = "task"; // 任务
    public final static String RESULT = "result_tag"; // 任务结果
    public final static String ERRCODE = "errcode"; // 任务异常编码
    public final static String ERRMSG = "errmsg"; // 任务异常信息
    public final static String REQUESTSAMPLE = "requestsample_tag"; // 请求样例
    public final static String RESPONSESAMPLE = "responsesample_tag"; // 响应样例
    public final static String REQUESTBODY = "requestbody_tag"; // 请求body
    public final static String REQUESTHEADERS = "requestheaders"; // 请求头
    public final static String PRIORITY = "priority"; // 优先级
    
    // instance 数据表
    public static final String AUTHTYPE = "authtype"; // 鉴权方式
    public static final String AUTHURL = "authurl"; // 认证地址
    public static final String CUSTOMPARAM = "customparam"; // 自定义参数
    public static final String CUSTOMHEADER = "customheader"; // 自定义HEADER
    public static final String MODELURL = "modelurl"; // 模型地址
    public final static String CLIENTID = "clientid"; // clientid
    public final static String SECRETKEY = "secretkey"; // secret key
    /**
     * The stored field is "usersecretkey", even though the constant is named PROXYUSERSECRETKEY.
     */
    public final static String PROXYUSERSECRETKEY = "usersecretkey";
    /**
     * A reference to a service record; queries select "service.id" to get its id.
     */
    public static final String SERVICE = "service";
    public static final String INSTANCE = "instance";
    public static final String TENANT = "tenant";

    // service数据表
    public static final String NAME = "name";
    /**
     * Listed under service, yet the DAOs read it, and PARALLELTYPE, from instance records and
     * service entry rows.
     */
    public static final String MAXPARALLEL = "maxparallel"; // 最大并发数
    public static final String PARALLELTYPE = "paralleltype"; // 并发类型
    /**
     * HOST, PORT, CONTEXTURL and PROTOCOL are read from the service's instance entry rows in
     * ServiceDao.findOnlyOneService.
     */
    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String CONTEXTURL = "contexturl";
    public static final String PROTOCOL = "protocol";
    public static final String ISASYNC = "isasync";
    public static final String CREATETIME = "createtime";
    public static final String SUPPORTSTREAM = "supportstream";
    public static final String ISSTREAM = "isstream";
    public static final String CQTENANTID = "cqtenantid";
    public static final String PRODINSTID = "prodinstid";
    public static final String BUYQPS = "buyqps";
    public final static String PUBLICCLOUDSERVERURL = "publiccloudserverurl"; // 公有云服务器地址
    public static final String NUMBER = "number";
    /**
     * Same value as ServiceDao.modelType.
     */
    public static final String MODEL_TYPE = "modeltype";
    /**
     * Loaded as a referenced object; ServiceDao reads that object's NUMBER as the service's llm
     * type.
     */
    public static final String LLM_TYPE = "llmtype";
    public static final String QUEUE_LENGTH = "queuelength";
    public static final String WAITTIME = "waittime";
    /**
     * Holds comma-separated tag values that ServiceDao.buildModelInfo turns into BaseModelInfo
     * entries.
     */
    public static final String SERVICETAG = "servicetag";
    public static final String CONFIGMODEL = "configmodel";
    
    public static final String CONTEXTTOKEN = "contexttoken";
    public static final String CHUNKTOKEN = "chunktoken";
    public static final String CUSTOMTOKEN = "customtoken";
    public static final String LABELAP = "labelap";
    
    public static final String LIMITCONFIG = "limitconfig";
    /**
     * These three tag fields are copied into Service as raw strings.
     */
    public static final String PROCESSIDSTAG = "processids_tag";
    public static final String PROMPTIDSTAG = "promptids_tag";
    public static final String AGENTIDSTAG = "agentids_tag";

    /**
     * Private so the class only serves as a holder for constants.
     */
    private Property() {
    }
}
