// Stand-in for the Bukkit/Spigot server API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {

    /** Set by the server that loads the plug-in: its data folder and the commands of plugin.yml. */
    public File dataFolder;
    public final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;

    public abstract void onEnable();

    public abstract void onDisable();

    public FileConfiguration getConfig() {
        if (config == null) {
            // Unlike Bukkit, no defaults from the jar's config.yml are added.
            config = new FileConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save();
        } catch (IOException e) {
            System.out.println("Could not save config.yml: " + e);
        }
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }
}
