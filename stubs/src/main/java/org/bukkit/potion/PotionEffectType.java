// Stand-in for the Bukkit/Spigot server API.
package org.bukkit.potion;

public enum PotionEffectType {
    BLINDNESS
}
