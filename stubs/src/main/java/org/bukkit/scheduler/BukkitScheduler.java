// Stand-in for Paper's API, written from ZalviFen's calls: tasks counted in ticks; time moves only when the server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;

    public BukkitTask runTask(Plugin plugin, Runnable work) {
        return runTaskTimer(plugin, work, 0, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable work, long delay) {
        return runTaskTimer(plugin, work, delay, -1);
    }

    /** First run after the delay (at least the next tick), then every period ticks; -1 runs once. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable work, long delay, long period) {
        BukkitTask task = new BukkitTask(plugin, work, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask task : tasks) {
            if (task.plugin == plugin) task.cancel();
        }
    }

    /** Moves time one tick on and runs the tasks due, in the order they were scheduled. */
    public void tick() {
        tick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.isCancelled() || task.due > tick) continue;
            try {
                task.work.run();
            } catch (RuntimeException e) {
                task.plugin.getLogger().log(Level.SEVERE, "Task of " + task.plugin.getName() + " failed", e);
            }
            if (task.period < 0) task.cancel();
            else task.due = tick + Math.max(1, task.period);
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
