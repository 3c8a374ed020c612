// Stand-in for the Bukkit/Spigot server API.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    /** Set by the server: the online players by name, the plug-in manager and the scheduler. */
    public static final Map<String, Player> players = new HashMap<>();
    public static PluginManager pluginManager;
    public static BukkitScheduler scheduler;

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    /**
     * Exact name only; Bukkit also matches name prefixes.
     */
    public static Player getPlayer(String name) {
        return players.get(name);
    }
}
