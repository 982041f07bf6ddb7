/*
 * Nothing is held here; getDeployMethod asks Utils.checkLicenseType on every call.
 */
package kd.ai.aicc.core;

/**
 * 部署方式：私有云，或作为公有云服务的客户端
 */
public enum DeployMethod {
    PRIVATE_CLOUND,
    PUBLIC_CLOUND_CLIENT;

    public static DeployMethod getDeployMethod() {
        return Utils.checkLicenseType();
    }
}
