/*
 * Keeps one static JDBC connection to MySQL, which connect builds from the five static fields, so
 * those must be set first. update and getResult send raw SQL text over it and print any
 * SQLException to standard output instead of throwing it. isConnected only tests for a non-null
 * connection, so it stays true after the link breaks, until disconnect clears it.
 */
package de.pelnonix.betakey;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Holds the plugin's one connection to the MySQL database that config.yml names.
 */
public class MySQL {

    public static String host;
    public static String port;
    public static String database;
    public static String username;
    public static String password;

    private static Connection connection;

    public static void connect() {
        try {
            connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, username, password);
            System.out.println("[BetaKey] MySQL-Verbindung aufgebaut");
        } catch (SQLException e) {
            // The plugin goes on unconnected: the handlers return while isConnected is false.
            System.out.println("[BetaKey] MySQL-Verbindung fehlgeschlagen: " + e.getMessage());
        }
    }

    public static void disconnect() {
        try {
            if (isConnected()) connection.close();
        } catch (SQLException e) {
            System.out.println("[BetaKey] " + e.getMessage());
        }
        // Cleared even when close throws, so isConnected is false afterwards.
        connection = null;
    }

    public static boolean isConnected() {
        return connection != null;
    }

    public static void update(String sql) {
        // Without a connection, the statement is skipped silently.
        if (!isConnected()) return;
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        } catch (SQLException e) {
            System.out.println("[BetaKey] MySQL-Fehler bei " + sql + ": " + e.getMessage());
        }
    }

    // Returns null when the query fails. Closing the ResultSet also closes its statement.
    public static ResultSet getResult(String sql) {
        try {
            // Unlike update, there is no isConnected check here, so callers must check first; only
            // SQLException is caught.
            Statement statement = connection.createStatement();
            // The statement can't be closed here because its result set is returned, so it closes
            // itself together with that result set.
            statement.closeOnCompletion();
            return statement.executeQuery(sql);
        } catch (SQLException e) {
            System.out.println("[BetaKey] MySQL-Fehler bei " + sql + ": " + e.getMessage());
            return null;
        }
    }
}
