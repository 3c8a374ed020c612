// Stand-in for the Bukkit/Spigot server API.
package org.bukkit;

public enum Sound {
    LEVEL_UP
}
