/*
 * On application start, submits a one-off pooled task that creates or fetches the Dispatcher
 * singleton, carrying the request context.
 */
package kd.ai.aicc.core;

import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.threads.ThreadPools;

public class AiccAppStarter implements AppStarter {
    @Override
    public void start() {
        // 启动时 执行线程调度器
        ThreadPools.executeOnceIncludeRequestContext("starter", () -> Dispatcher.getInstance());
    }
}
