// Stand-in for Paper's API, written from ZalviFen's calls: a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public final class BukkitTask {
    final Plugin plugin;
    final Runnable work;
    final long period;
    long due;
    private boolean cancelled;

    BukkitTask(Plugin plugin, Runnable work, long due, long period) {
        this.plugin = plugin;
        this.work = work;
        this.due = due;
        this.period = period;
    }

    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
}
