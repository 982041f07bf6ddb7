/*
 * Both calls take a RequestParameter and return a TaskResult.
 */
package kd.ai.aicc.core;

/**
 * 服务调用接口（同步/异步）
 */
public interface IClient {

    TaskResult syncService(RequestParameter requestParameter);

    TaskResult asyncService(RequestParameter requestParameter);
}
