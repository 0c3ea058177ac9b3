/*
 * Holds a single final StrategyTaskManager reference given at construction.
 */
package cn.thinkingdata.strategy.core.task;

/**
 * 任务持有者
 */
public final class TaskHolder {

    public final StrategyTaskManager task;

    public TaskHolder(StrategyTaskManager task) {
        this.task = task;
    }
}
