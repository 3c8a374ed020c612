/*
 * Integration tests that run BetaKey inside StandInServer against a live MySQL database on
 * localhost:3306. They compare what the server prints with the rows the plugin leaves in the
 * betakeys and betauser tables. Each test starts with both tables dropped and a new temporary
 * folder. Standard output goes into a buffer, so run returns exactly the text its console lines
 * produce. query reads the tables over a second, direct JDBC connection, and confirm inserts a
 * betauser row that gives a player access without redeeming a key.
 */
package de.pelnonix.betakey;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import server.StandInServer;

/** Drives BetaKey through the stand-in server against the database that .ci/run creates. */
class BetaKeyTest {

    /**
     * Kept so stop can restore the real standard output after each test.
     */
    private static final PrintStream STDOUT = System.out;
    /**
     * Collects everything printed, both the lines the Player stub prints for each player and the
     * plugin's MySQL messages.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    @TempDir
    File folder;
    private Connection db;
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        db = DriverManager.getConnection("jdbc:mysql://localhost:3306/betakey", "betakey", "betakey");
        // With both tables dropped, every test sees only tables the plugin itself creates on
        // enable.
        query("DROP TABLE IF EXISTS betakeys, betauser");
        // Redirected before the server starts, so connection messages also land in the buffer;
        // autoflush makes each println visible at once.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        start("betakey");
    }

    @AfterEach
    void stop() throws Exception {
        // Stopping disables the plugin and shuts the scheduler thread down with shutdownNow, which
        // drops any delayed task still waiting, such as a kick countdown.
        server.stop();
        System.setOut(STDOUT);
        db.close();
    }

    /** The first start writes config.yml, which is then pointed at the database for the second. */
    private void start(String password) throws Exception {
        // The config is edited through getInstance after this first server has stopped, and
        // saveConfig writes it into the same data folder that the second server then loads.
        new StandInServer(folder).stop();
        FileConfiguration config = BetaKey.getInstance().getConfig();
        config.set("MySQL.database", "betakey");
        config.set("MySQL.username", "betakey");
        // A wrong password starts the plugin without a working connection, as
        // unreachableDatabaseAsksNothing does.
        config.set("MySQL.password", password);
        BetaKey.getInstance().saveConfig();
        server = new StandInServer(folder);
    }

    private String run(String... lines) throws Exception {
        // Clearing first keeps output from earlier lines and from server start out of the returned
        // text.
        out.reset();
        for (String line : lines) {
            // handle blocks until the line has finished on the server thread, so the text is
            // complete when it is read; delayed tasks are not waited for.
            server.handle(line);
        }
        return out.toString("UTF-8");
    }

    private List<String> query(String sql, String... params) throws Exception {
        List<String> rows = new ArrayList<>();
        // Parameters bind in order as strings, and only the first column of each row is kept; a
        // statement without a result set gives an empty list.
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setString(i + 1, params[i]);
            }
            if (statement.execute()) {
                ResultSet result = statement.getResultSet();
                while (result.next()) {
                    rows.add(result.getString(1));
                }
            }
        }
        return rows;
    }

    private void confirm(String name) throws Exception {
        // The UUID is taken from the online player, so the player must have joined first, or
        // getPlayer returns null and this throws.
        query("INSERT INTO betauser (Playername, UUID) VALUES (?, ?)", name, Bukkit.getPlayer(name).getUniqueId().toString());
    }

    @Test
    void enableWritesDefaultsOnceAndCreatesTables() throws Exception {
        FileConfiguration config = BetaKey.getInstance().getConfig();
        assertEquals("&cDazu hast du keine Rechte", config.getString("messages.noRights"));
        assertEquals("betakey", config.getString("MySQL.database"));
        // A cross join of the two tables fails if either table is missing, and it is empty only
        // while both are empty.
        assertTrue(query("SELECT Creator FROM betakeys, betauser").isEmpty());
    }

    @Test
    void consoleCreatesKeysOfLetters() throws Exception {
        run("createkey", "createkey 20");
        List<String> keys = query("SELECT Betakey FROM betakeys WHERE Creator = 'Console'");
        // One key from the bare createkey plus twenty from createkey 20.
        assertEquals(21, keys.size());
        keys.forEach(key -> assertTrue(key.matches("[a-z]{15}")));
        // Two arguments are refused with the usage text.
        assertTrue(run("createkey 1 2").contains("/createkey <Anzahl>"));
    }

    @Test
    void playerCreatesKeysWithPermissionOnly() throws Exception {
        assertTrue(run("join Alice", "chat Alice /createkey").contains("keine Rechte"));
        String printed = run("op Alice", "chat Alice /createkey");
        List<String> keys = query("SELECT Betakey FROM betakeys WHERE Creator = 'Alice'");
        assertEquals(1, keys.size());
        // A player's key is sent as a clickable message; the stub prints the suggested text, which
        // must be the stored key.
        assertTrue(printed.contains("(click suggests: " + keys.get(0) + ")"));
        run("chat Alice /createkey 2");
        // One key from the first /createkey after op plus two more; the refused call before op
        // adds none.
        assertEquals(3, query("SELECT Betakey FROM betakeys").size());
    }

    @Test
    void joinAsksForKeyOnlyWithoutAccess() throws Exception {
        String printed = run("join Alice", "join Bob");
        assertTrue(printed.contains("[Alice] message: §8[§aBeta§6Keys§8] §7§aBitte gib deinen"));
        // The stub PotionEffect prints type, duration and amplifier, so this is blindness for 600
        // ticks at amplifier 2.
        assertTrue(printed.contains("[Alice] effect added: BLINDNESS 600 2"));
        confirm("Bob");
        // Bob joins again after his betauser row exists, so he gets the active message and no
        // blindness.
        printed = run("quit Bob", "join Bob");
        assertTrue(printed.contains("Betakey §aaktiv") && !printed.contains("BLINDNESS"));
    }

    @Test
    void chatRedeemsAKeyOnce() throws Exception {
        run("join Alice", "join Bob", "createkey");
        String key = query("SELECT Betakey FROM betakeys").get(0);
        String printed = run("chat Alice falsch");
        // The server prints <Alice> falsch only for chat that is not cancelled, so the missing
        // word shows the wrong key was kept out of chat.
        assertTrue(printed.contains("nicht gültig") && !printed.contains("falsch"));
        printed = run("chat Alice " + key);
        assertTrue(printed.contains("[Alice] title: §7Betakey / §aeingelöst") && printed.contains("[Alice] sound: LEVEL_UP"));
        assertTrue(printed.contains("[Alice] effect removed: BLINDNESS"));
        assertTrue(query("SELECT Betakey FROM betakeys").isEmpty());
        // Redeeming removes the key from betakeys and stores it in betauser with Alice's name and
        // UUID.
        assertEquals(Bukkit.getPlayer("Alice").getUniqueId().toString(), query("SELECT UUID FROM betauser WHERE Betakey = ? AND Playername = 'Alice'", key).get(0));
        // The same key can't be redeemed a second time.
        assertTrue(run("chat Bob " + key).contains("nicht gültig"));
    }

    @Test
    void countdownKicksOnlyWhoTypedNoKey() throws Exception {
        run("join Alice", "join Bob", "createkey");
        run("chat Alice " + query("SELECT Betakey FROM betakeys").get(0));
        // The delayed kick runs on the scheduler thread and prints straight into the buffer, so
        // out is read directly instead of through run.
        Thread.sleep(31_000);
        assertTrue(out.toString("UTF-8").contains("[Bob] kicked: §8[§aBeta§6Keys§8] §7§cDu wurdest gekickt"));
        // A kick calls quit, which removes the player from Bukkit.players.
        assertNull(Bukkit.getPlayer("Bob"));
        assertNotNull(Bukkit.getPlayer("Alice"));
    }

    @Test
    void moveTeleportsBackOnlyWithoutAccess() throws Exception {
        run("join Alice", "join Bob");
        confirm("Bob");
        // A move along x alone or along z alone sends a player without access back to 0 0.
        assertTrue(run("move Alice 5 0").contains("[Alice] teleported to 0.0 0.0"));
        assertTrue(run("move Alice 0 5").contains("[Alice] teleported to 0.0 0.0"));
        // A confirmed player moves without any output.
        assertEquals("", run("move Bob 5 0"));
    }

    @Test
    void quitForgetsConfirmedPlayer() throws Exception {
        run("join Alice");
        confirm("Alice");
        run("quit Alice", "join Alice", "quit Alice");
        // With the row deleted, a new join asks for a key again, so the plugin must not remember
        // Alice as confirmed across quit.
        query("DELETE FROM betauser");
        assertTrue(run("join Alice").contains("Bitte gib deinen"));
    }

    @Test
    void removeBetaUser() throws Exception {
        run("join Alice", "join Bob", "op Alice");
        confirm("Bob");
        // Bob is not op, so the stub's hasPermission refuses him whatever permission is asked for.
        assertTrue(run("chat Bob /removebetauser Alice").contains("[Bob] message: §cDazu hast du keine Rechte!"));
        assertTrue(run("chat Alice /removebetauser").contains("/removebetauser <Spielername>"));
        assertTrue(run("chat Alice /removebetauser Nobody").contains("existiert nicht"));
        String printed = run("chat Alice /removebetauser Bob");
        assertTrue(printed.contains("§aBob §7wurde von den betausern entfernt") && printed.contains("[Bob] kicked: "));
        // Removal both kicks Bob and deletes his betauser row.
        assertTrue(printed.contains("gesperrt") && query("SELECT UUID FROM betauser").isEmpty());
    }

    @Test
    void unreachableDatabaseAsksNothing() throws Exception {
        // The server from setup is stopped first so that start can replace it; the AfterEach stop
        // then stops the new one.
        server.stop();
        start("falsch");
        // The connection failure is printed at start and cleared by run, so the join itself prints
        // nothing.
        assertEquals("", run("join Alice"));
    }
}
