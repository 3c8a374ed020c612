/*
 * Gates a Bukkit server behind single-use beta keys stored in MySQL: players without a row in the
 * betauser table are blinded, held in place, asked to type a key in chat and kicked when a delayed
 * task fires. onEnable writes default config, copies connection settings and messages into fields
 * and the MySQL class, connects, creates both tables and registers this object as listener and
 * command executor. The createkey command inserts random keys into betakeys. Redeeming one in chat
 * deletes it and adds a betauser row, and removebetauser deletes that row and kicks the player.
 * The players list caches names the database already confirmed, so the event handlers can skip
 * their queries.
 */
package de.pelnonix.betakey;

import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class BetaKey extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * Set first in onEnable and returned by getInstance; it stays null until the plugin is
     * enabled.
     */
    private static BetaKey instance;

    /**
     * One shared generator for every key that createkey builds.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Names of players whose betauser row was found on join; filled only in onJoin, emptied per
     * player in onLeave, and read by the move and chat handlers to skip the database check.
     */
    private ArrayList<String> players = new ArrayList<>();

    /**
     * Permission nodes read from config in readData; unlike the messages, they keep any '&'
     * unconverted.
     */
    private String permissioncreateKey;
    private String permissiontoggleBeta;
    private String permissionremoveuser;

    private String messagecreatekeyusage;
    private String messageremovebetauserusage;

    private String prefix;
    private String keycreated;
    private String writekey;
    private String keynotindatabase;

    private String kickmsg;
    private String noRights;

    /**
     * Task ids of the kick countdowns by player name, so redeeming a key cancels the countdown of
     * the player who redeemed it.
     */
    private HashMap<String, Integer> kickcountdown = new HashMap<>();


    /**
     * Order matters here: readData must fill the MySQL fields before connect, and the tables must
     * exist before the handlers and commands registered last can query them.
     */
    @Override
    public void onEnable() {
        instance = this;
        setDefaults();
        readData();
        MySQL.connect();
        MySQL.update("CREATE TABLE IF NOT EXISTS betakeys (Betakey VARCHAR(100), Creator VARCHAR(100))");
        MySQL.update("CREATE TABLE IF NOT EXISTS betauser (Betakey VARCHAR(100), Playername VARCHAR(100), UUID VARCHAR(100))");

        Bukkit.getPluginManager().registerEvents(this, this);
        this.getCommand("createkey").setExecutor(this);
        this.getCommand("removebetauser").setExecutor(this);
    }

    @Override
    public void onDisable() {
        MySQL.disconnect();
    }

    /**
     * Writes defaults only when the config has no MySQL section; otherwise it returns at once and
     * leaves every key as it is.
     */
    private void setDefaults() {
        if (getConfig().contains("MySQL")) return;

        getConfig().set("MySQL.host", "localhost");
        getConfig().set("MySQL.port", "3306");
        getConfig().set("MySQL.database", "DATABASE");
        getConfig().set("MySQL.username", "USERNAME");
        getConfig().set("MySQL.password", "PASSWORD");

        getConfig().set("permissions.createKey", "betakey.createkey");
        getConfig().set("permissions.togglebeta", "betakey.togglebeta");
        getConfig().set("permissions.removebetauser", "betakey.removeuser");

        getConfig().set("messages.prefix", "&8[&aBeta&6Keys&8] &7");
        getConfig().set("messages.keycreated", "&7Erfolgreich erstellt: &e<key>");
        getConfig().set("messages.createkeyusage", "&c/createkey <Anzahl>");
        getConfig().set("messages.removebetauserusage", "&c/removebetauser <Spielername>");
        getConfig().set("messages.writekey", "&aBitte gib deinen &6Betakey &ain den Chat ein. &cDu hast 30 Sekunden Zeit!");
        getConfig().set("messages.keyNotInDatabase", "&7der angegebene Key ist &cnicht gültig&7!");
        getConfig().set("messages.kickedAfter30Seconds", "&cDu wurdest gekickt, da du zu lange gebraucht hast. Versuche es noch ein mal!");
        getConfig().set("messages.noRights", "&cDazu hast du keine Rechte");

        saveConfig();
    }


    /**
     * Copies the connection settings into the MySQL class's static fields and caches every
     * message, so config edits take effect only after the plugin is enabled again.
     */
    private void readData() {
        MySQL.host = getConfig().getString("MySQL.host");
        MySQL.port = getConfig().getString("MySQL.port");
        MySQL.database = getConfig().getString("MySQL.database");
        MySQL.username = getConfig().getString("MySQL.username");
        MySQL.password = getConfig().getString("MySQL.password");

        permissioncreateKey = getConfig().getString("permissions.createKey");
        permissiontoggleBeta = getConfig().getString("permissions.togglebeta");
        permissionremoveuser = getConfig().getString("permissions.removebetauser");

        // '&' is swapped for the section sign so config values can carry Minecraft color codes
        // such as &c; the permission nodes above are used as written.
        messagecreatekeyusage = getConfig().getString("messages.createkeyusage").replace('&', '§');
        messageremovebetauserusage = getConfig().getString("messages.removebetauserusage").replace('&', '§');

        prefix = getConfig().getString("messages.prefix").replace('&', '§');
        keycreated = getConfig().getString("messages.keycreated").replace('&', '§');
        writekey = getConfig().getString("messages.writekey").replace('&', '§');
        keynotindatabase = getConfig().getString("messages.keyNotInDatabase").replace('&', '§');
        kickmsg = getConfig().getString("messages.kickedAfter30Seconds").replace('&', '§');

        noRights = getConfig().getString("messages.noRights").replace('&', '§');
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage text and each error message
     * is sent here instead. Player senders are dispatched by label, while the console branch does
     * not look at the label and treats its arguments as a key count.
     */
    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String label, String[] args) {

        if (commandSender instanceof Player) {

            Player player = (Player) commandSender;

            if (label.equalsIgnoreCase("createkey")) {

                if (player.hasPermission(permissioncreateKey)) {

                    if (args.length == 0) {

                        String key = createkey();

                        // The key holds only lowercase letters, so only the creator's name goes
                        // through escape before being placed in the SQL string.
                        MySQL.update("INSERT INTO betakeys (Betakey, Creator) VALUES ('" + key + "', '" + escape(player.getName()) + "')");

                        TextComponent msg = new TextComponent();
                        msg.setText(prefix + keycreated.replace("<key>", key));
                        // Hovering shows a hint, and clicking puts the key into the player's chat
                        // box through SUGGEST_COMMAND.
                        msg.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§aZum kopieren §bklicken").create()));
                        msg.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, key));
                        player.spigot().sendMessage(msg);
                    } else if (args.length == 1 && args[0].matches("-?\\d{1,9}")) {
                        // A count that is no number of up to nine digits gets the usage message,
                        // and one of zero or less creates no keys. The bound is parsed every pass.
                        for (int i = 0; i < Integer.parseInt(args[0]); i++) {
                            // Each pass builds, stores and announces its own key, so a count of 3
                            // sends three separate clickable messages.
                            String key = createkey();

                            MySQL.update("INSERT INTO betakeys (Betakey, Creator) VALUES ('" + key + "', '" + escape(player.getName()) + "')");
                            TextComponent msg = new TextComponent();
                            msg.setText(prefix + keycreated.replace("<key>", key));
                            msg.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§aZum kopieren §bklicken").create()));
                            msg.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, key));
                            player.spigot().sendMessage(msg);
                        }
                    } else {
                        player.sendMessage(prefix + messagecreatekeyusage);
                    }
                } else {
                    player.sendMessage(prefix + noRights);

                }
            } else if (label.equalsIgnoreCase("removebetauser")) {
                if (player.hasPermission(permissionremoveuser)) {
                    if (args.length == 1) {
                            // Bukkit.getPlayer only finds players who are online, so an offline
                            // beta user gets the does-not-exist message and keeps their row.
                            Player target = Bukkit.getPlayer(args[0]);
                            if (target == null) {
                                player.sendMessage(prefix + "§cDieser Spieler existiert nicht");
                            } else {
                                // Rows are matched by the online target's exact name, and the kick
                                // that follows means the player must rejoin and pass the key check
                                // again.
                                MySQL.update("DELETE FROM betauser WHERE Playername = '" + escape(target.getName()) + "'");
                                player.sendMessage(prefix + "§7Der Spieler §a" + args[0] + " §7wurde von den betausern entfernt");
                                target.kickPlayer(prefix + "§cDein Beta Zugang wurde gesperrt!\n\n§eMelde dich bei uns falls das ein Fehler ist.");
                            }
                        } else {
                            player.sendMessage(prefix + messageremovebetauserusage);
                        }
                } else {
                    player.sendMessage("§cDazu hast du keine Rechte!");
                }
            }
        } else {
            if (args.length == 0) {

                String key = createkey();

                MySQL.update("INSERT INTO betakeys (Betakey, Creator) VALUES ('" + key + "', 'Console')");

                commandSender.sendMessage(prefix + keycreated.replace("<key>", key));

            } else if (args.length == 1 && args[0].matches("-?\\d{1,9}")) {
                for (int i = 0; i < Integer.parseInt(args[0]); i++) {
                    String key = createkey();

                    MySQL.update("INSERT INTO betakeys (Betakey, Creator) VALUES ('" + key + "', 'Console')");

                    commandSender.sendMessage(prefix + keycreated.replace("<key>", key));

                }
            } else {
                commandSender.sendMessage(prefix + messagecreatekeyusage);
            }

        }
        return true;
    }

    /**
     * Synchronized on the plugin, like onLeave and onChat, because onChat runs off the main thread
     * and all three touch the players list. If the database is not connected, the player gets no
     * prompt, countdown or blindness.
     */
    @EventHandler
    public synchronized void onJoin(PlayerJoinEvent event) throws SQLException {
        Player player = event.getPlayer();
        if (!players.contains(player.getName())) {
            if (!MySQL.isConnected()) return;
            ResultSet resultSet = MySQL.getResult("SELECT UUID FROM betauser WHERE UUID = '" + event.getPlayer().getUniqueId().toString() + "'");

            if (!resultSet.next()) {
                player.sendMessage(prefix + writekey);

                startScheduler(player);

                // 600 ticks of blindness with amplifier 2; at the standard 20 ticks per second,
                // this lasts the same 30 seconds as the kick countdown.
                player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 10 * 60, 2));
            } else {
                // Only players confirmed here are cached. A player who redeems a key later is not
                // added, so their later events query the database and find the new row.
                players.add(player.getName());
                player.sendMessage(prefix + "Betakey §aaktiv");
            }
            resultSet.close();
        }
    }

    @EventHandler
    public synchronized void onLeave(PlayerQuitEvent event) {
        if (players.contains(event.getPlayer().getName())) {
            players.remove(event.getPlayer().getName());
        }
    }

    /**
     * Runs for each movement event of an uncached player and queries the database each time, so a
     * key redeemed in chat frees the player on their next move.
     */
    @EventHandler
    public void onMove(PlayerMoveEvent event) throws SQLException {

        Player player = event.getPlayer();
        if (!players.contains(player.getName())) {
            if (!MySQL.isConnected()) return;
            ResultSet resultSet = MySQL.getResult("SELECT UUID FROM betauser WHERE UUID = '" + event.getPlayer().getUniqueId().toString() + "'");

            if (!resultSet.next()) {
                Location from = event.getFrom();
                // The player is pushed back when X or Z changes.
                if (from.getZ() != event.getTo().getZ() || from.getX() != event.getTo().getX()) {
                    // Only horizontal motion is undone; jumping, falling and turning the head
                    // pass, since X and Z are the only coordinates compared.
                    player.teleport(event.getFrom());
                }
            }
            resultSet.close();
        }
    }

    /**
     * This runs asynchronously, off the main server thread, for every chat line of an unconfirmed
     * player. Synchronized, so no two players redeem one key.
     */
    @EventHandler
    public synchronized void onChat(AsyncPlayerChatEvent event) throws SQLException {
        Player player = event.getPlayer();
        if (!players.contains(player.getName())) {
            if (!MySQL.isConnected()) return;
            ResultSet resultSet = MySQL.getResult("SELECT UUID FROM betauser WHERE UUID = '" + event.getPlayer().getUniqueId().toString() + "'");

            if (!resultSet.next()) {
                // Cancelling hides every line an unconfirmed player types from the other players,
                // whether or not it is a valid key.
                event.setCancelled(true);
                // The message is escaped once, and that value is reused in all three statements
                // below.
                String enteredKey = escape(event.getMessage());
                ResultSet resultSet2 = MySQL.getResult("SELECT Betakey FROM betakeys WHERE Betakey = '" + enteredKey + "'");
                if (!resultSet2.next()) {
                    player.sendMessage(prefix + keynotindatabase);
                } else {

                    // Removing the map entry yields the task id of this player's countdown and
                    // clears it in one step, stopping the kick.
                    Bukkit.getScheduler().cancelTask(kickcountdown.remove(player.getName()));

                    player.playSound(player.getLocation(), Sound.LEVEL_UP, 1, 1);
                    player.sendTitle("§7Betakey", "§aeingelöst");
                    player.sendMessage(prefix + "Betakey §aeingelöst");

                    player.removePotionEffect(PotionEffectType.BLINDNESS);

                    // Deleting the key makes it single-use, and the betauser row keeps the
                    // redeemed key next to the player's name and UUID.
                    MySQL.update("DELETE FROM betakeys WHERE Betakey = '" + enteredKey + "'");
                    MySQL.update("INSERT INTO betauser (Betakey, Playername, UUID) VALUES ('" + enteredKey + "', '" + escape(event.getPlayer().getName()) + "', '" + event.getPlayer().getUniqueId().toString() + "')");
                }
                resultSet2.close();
            }
            resultSet.close();
        }
    }

    private void startScheduler(Player player) {
        // The returned task id is stored under the player's name for onChat to cancel; a second
        // put for the same name replaces the earlier id.
        kickcountdown.put(player.getName(), Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {

            @Override
            public void run() {
                // Runs on the main thread after 600 ticks unless onChat cancelled it first.
                player.kickPlayer(prefix + kickmsg);
            }
        }, 10 * 60));
    }

    // Builds a random key of characters starting at 'a'
    private String createkey() {
        // Each of the 15 characters is drawn from the 26 codes starting at 97 ('a'). For example,
        // nextInt returning 0 gives 'a' and 25 gives 'z'.
        int STRING_LENGTH = 15;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < STRING_LENGTH; i++) {
            sb.append((char) (RANDOM.nextInt(26) + 97));
        }
        // 15 letters drawn from 26 give 26^15, about 1.7 × 10^21, possible keys.
        return sb.toString();
    }

    // Escapes a value for use inside a single-quoted SQL string literal
    private static String escape(String value) {
        // Backslashes are doubled and single quotes paired, so O'Neil becomes O''Neil and a\b
        // becomes a\\b inside the quoted literal.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns the enabled plugin object for other classes; it is null before onEnable runs.
     */
    public static BetaKey getInstance() {
        return instance;
    }
}
