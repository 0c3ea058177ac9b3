/*
 * Because one thread drains the queue, a task sees everything that tasks queued before it did, and
 * a latch queued last fires only after they have all finished.
 */
package cn.thinkingdata.strategy.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 任务执行器：所有入口的任务按提交顺序在同一个工作线程上执行
 */
public final class TaskExecutor {

    private static final TaskExecutor instance = new TaskExecutor();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new TaskThreadFactory());

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
