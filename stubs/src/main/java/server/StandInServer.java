// Stands in for a Spigot 1.8 server: loads the plug-in that plugin.yml names and takes console lines.
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

    private final JavaPlugin plugin;
    private final CommandSender console = System.out::println;

    /** Loads the plug-in with its data folder in folder/plugins/ and enables it. */
    public StandInServer(File folder) throws Exception {
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        Bukkit.players.clear();
        Bukkit.pluginManager = new PluginManager();
        Bukkit.scheduler = new BukkitScheduler();
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.dataFolder = new File(folder, "plugins/" + description.get("name"));
        for (Object name : ((Map<?, ?>) description.get("commands")).keySet()) {
            plugin.commands.put((String) name, new PluginCommand());
        }
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
        Bukkit.getScheduler().thread.shutdownNow();
    }

    /** Handles one console line on the server thread. */
    public void handle(String line) throws Exception {
        Bukkit.getScheduler().thread.submit(() -> handleNow(line)).get();
    }

    private void handleNow(String line) {
        String[] words = line.trim().split(" +", 3);
        Player player = Bukkit.getPlayer(words.length > 1 ? words[1] : "");
        switch (words[0]) {
            case "join":
                player = new Player(words[1], UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8)));
                Bukkit.players.put(words[1], player);
                Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(player));
                break;
            case "quit":
                player.quit();
                break;
            case "op":
                player.op = true;
                break;
            case "move":
                Location from = player.getLocation();
                String[] xz = words[2].split(" +");
                Location to = new Location(Double.parseDouble(xz[0]), Double.parseDouble(xz[1]));
                Bukkit.getPluginManager().callEvent(new PlayerMoveEvent(player, from, to));
                if (player.getLocation() == from) {
                    player.location = to;
                }
                break;
            case "chat":
                // Slash lines go straight to the executor with no PlayerCommandPreprocessEvent,
                // unlike Spigot, which fires that event first.
                if (words[2].startsWith("/")) {
                    command(player, words[2].substring(1));
                    break;
                }
                // Fired on the server thread here, whereas Spigot fires this event off the main
                // thread for player chat.
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, words[2]);
                Bukkit.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    System.out.println("<" + player.getName() + "> " + words[2]);
                }
                break;
            default:
                command(console, line);
        }
    }

    private void command(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            System.out.println("Unknown command: " + words[0]);
            return;
        }
        // Unlike Spigot, the command's plugin.yml permission is not checked, and a false return
        // sends no usage message.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Takes console lines from standard input until "stop" or its end. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                server.handle(line);
            } catch (ExecutionException e) {
                System.out.println("Error in '" + line + "': " + e.getCause());
            }
        }
        server.stop();
    }
}
