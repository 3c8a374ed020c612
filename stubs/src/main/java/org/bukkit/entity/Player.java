// Stand-in for the Bukkit/Spigot server API.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** An online player: whatever is done to them is printed as a line that names them. */
public class Player implements CommandSender {

    private final String name;
    private final UUID uuid;
    /** Set by the server: where the player stands, and whether they have every permission. */
    public Location location = new Location(0, 0);
    public boolean op;

    public Player(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    private void print(String line) {
        System.out.println("[" + name + "] " + line.replace("\n", "\\n"));
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    /**
     * The permission name is ignored and any check passes exactly when op is set, unlike Bukkit,
     * which looks up the named permission.
     */
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        print("message: " + message);
    }

    /**
     * Returns the player itself, unlike Spigot, which returns a separate Player.Spigot object.
     */
    public Player spigot() {
        return this;
    }

    public void sendMessage(BaseComponent component) {
        print("message: " + component.toPlainText() + " (click suggests: " + component.getClickEvent().getValue() + ")");
    }

    public void kickPlayer(String message) {
        print("kicked: " + message);
        quit();
    }

    /** Takes the player offline after PlayerQuitEvent. */
    public void quit() {
        Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(this));
        Bukkit.players.remove(name);
    }

    public void addPotionEffect(PotionEffect effect) {
        print("effect added: " + effect);
    }

    public void removePotionEffect(PotionEffectType type) {
        print("effect removed: " + type);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        print("sound: " + sound);
    }

    public void sendTitle(String title, String subtitle) {
        print("title: " + title + " / " + subtitle);
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location target) {
        location = new Location(target.getX(), target.getZ());
        print("teleported to " + target.getX() + " " + target.getZ());
    }
}
