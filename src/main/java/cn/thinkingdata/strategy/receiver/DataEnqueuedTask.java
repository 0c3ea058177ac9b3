/*
 * Feeds one enqueued event's properties to that app's TaskScheduler.handleEvent with 0 as the
 * second argument; unlike ConfigAppliedTask, exceptions are not caught here.
 */
package cn.thinkingdata.strategy.receiver;

import cn.thinkingdata.strategy.core.task.TaskScheduler;

import org.json.JSONObject;

/**
 * SDK业务数据入队之后的数据处理任务
 */
public final class DataEnqueuedTask implements Runnable {

    public final String appId;

    public final JSONObject properties;

    public DataEnqueuedTask(String appId, JSONObject properties) {
        this.appId = appId;
        this.properties = properties;
    }

    @Override
    public final void run() {
        TaskScheduler.getInstance(appId).handleEvent(properties, 0L);
    }
}
