// Stand-in for the Bukkit/Spigot server API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    /** The server thread: console lines and tasks run on it in turn. */
    public final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
    private final List<Future<?>> tasks = new ArrayList<>();

    /** Runs the task on the server thread after the delay, at 20 ticks a second. */
    public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(thread.schedule(task, delay * 50, TimeUnit.MILLISECONDS));
        return tasks.size() - 1;
    }

    public void cancelTask(int id) {
        tasks.get(id).cancel(false);
    }
}
