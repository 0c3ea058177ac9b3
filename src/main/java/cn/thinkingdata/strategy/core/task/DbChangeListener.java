/*
 * Reacts to every strategy database modification by queueing a RiskEventTask on the TaskExecutor
 * singleton, rather than tracking inline in the callback.
 */
package cn.thinkingdata.strategy.core.task;

import cn.thinkingdata.strategy.storage.db.StrategyDataBaseHelper;
import cn.thinkingdata.strategy.task.TaskExecutor;

public final class DbChangeListener implements StrategyDataBaseHelper.OnDatabaseChangeListener {
    public final TaskScheduler owner;

    public DbChangeListener(TaskScheduler owner) {
        this.owner = owner;
    }

    @Override
    public final void onDbModified() {
        TaskExecutor.getInstance().execute(new RiskEventTask(owner));
    }
}
