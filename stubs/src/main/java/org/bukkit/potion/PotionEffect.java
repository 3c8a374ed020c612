// Stand-in for the Bukkit/Spigot server API.
package org.bukkit.potion;

public class PotionEffect {

    /**
     * Bukkit's getters are absent here.
     */
    private final String text;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        text = type + " " + duration + " " + amplifier;
    }

    @Override
    public String toString() {
        return text;
    }
}
