/*
 * Gives every thread it creates the same fixed name, so task threads are recognizable.
 */
package cn.thinkingdata.strategy.task;

import java.util.concurrent.ThreadFactory;

/**
 * 任务执行线程工厂
 */

public final class TaskThreadFactory implements ThreadFactory {

    @Override
    public final Thread newThread(Runnable r) {
        return new Thread(r,  "TDStrategy.TaskExecuteThread");
    }

}
