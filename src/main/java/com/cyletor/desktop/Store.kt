/*
 * Keeps one SQLite connection over the given file and creates all five tables in the constructor,
 * so any method works right after construction. Every public method is @Synchronized on the Store,
 * so threads take turns on the shared connection. Messages and positions are insert-only, with
 * duplicate keys dropped; waypoints, routes and settings are overwritten by id or key. Reading
 * positions first deletes old fixes, so that read also writes. After close(), further calls run
 * against a closed connection.
 */
package com.cyletor.desktop

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet

/** SQLite persistence for messages, positions, waypoints, routes and small key/value settings. */
class Store(file: File) : AutoCloseable {
    /**
     * The URL uses the absolute path, so the database location does not depend on the process's
     * working directory.
     */
    private val db: Connection = DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}")

    init {
        db.createStatement().use {
            // SQLite keeps WAL mode in the database file, so later opens of the same file stay in
            // WAL.
            it.executeUpdate("PRAGMA journal_mode=WAL")
            it.executeUpdate(
                """CREATE TABLE IF NOT EXISTS messages (
                    id TEXT PRIMARY KEY, from_id TEXT NOT NULL, from_name TEXT NOT NULL, to_id TEXT, text TEXT NOT NULL,
                    sent_at INTEGER NOT NULL, received_at INTEGER NOT NULL, outgoing INTEGER NOT NULL)"""
            )
            // Serves the sent_at filter and ordering in messages().
            it.executeUpdate("CREATE INDEX IF NOT EXISTS messages_sent ON messages(sent_at)")
            it.executeUpdate("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
            it.executeUpdate(
                """CREATE TABLE IF NOT EXISTS waypoints (
                    id TEXT PRIMARY KEY, name TEXT NOT NULL, kind TEXT NOT NULL, folder TEXT, note TEXT,
                    lat REAL NOT NULL, lon REAL NOT NULL, created_at INTEGER NOT NULL, source_id TEXT)"""
            )
            it.executeUpdate(
                """CREATE TABLE IF NOT EXISTS positions (
                    person_id TEXT NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, at INTEGER NOT NULL, accuracy REAL, battery INTEGER,
                    PRIMARY KEY (person_id, at))"""
            )
            it.executeUpdate(
                """CREATE TABLE IF NOT EXISTS routes (
                    id TEXT PRIMARY KEY, name TEXT NOT NULL, folder TEXT, points TEXT NOT NULL, created_at INTEGER NOT NULL)"""
            )
        }
    }

    data class Message(
        val id: String, val fromId: String, val fromName: String, val toId: String?, val text: String,
        val sentAt: Long, val receivedAt: Long, val outgoing: Boolean,
    )

    /** Persist a message, ignoring duplicates with the same id. */
    @Synchronized
    fun add(m: Message): Boolean = db.prepareStatement("INSERT OR IGNORE INTO messages VALUES (?,?,?,?,?,?,?,?)").use { ps ->
        ps.setString(1, m.id); ps.setString(2, m.fromId); ps.setString(3, m.fromName); ps.setString(4, m.toId)
        ps.setString(5, m.text); ps.setLong(6, m.sentAt); ps.setLong(7, m.receivedAt); ps.setInt(8, if (m.outgoing) 1 else 0)
        /**
         * INSERT OR IGNORE affects 0 rows when the id already exists, so this is true only for a
         * newly stored message.
         */
        ps.executeUpdate() == 1
    }

    /** The most recent messages (after [sinceMs]) capped to [limit], oldest-first for display. */
    @Synchronized
    fun messages(sinceMs: Long = 0, limit: Int = 5000): List<Message> =
        db.prepareStatement("SELECT * FROM (SELECT * FROM messages WHERE sent_at >= ? ORDER BY sent_at DESC LIMIT ?) ORDER BY sent_at").use { ps ->
            ps.setLong(1, sinceMs); ps.setInt(2, limit)
            // The sequence is lazy, so toList must run inside use. Otherwise rows would be read
            // after the ResultSet closed.
            ps.executeQuery().use { rs -> generateSequence { if (rs.next()) rs.toMessage() else null }.toList() }
        }

    @Synchronized
    fun clearMessages() {
        db.createStatement().use { it.executeUpdate("DELETE FROM messages") }
    }

    @Synchronized
    fun setting(key: String): String? = db.prepareStatement("SELECT value FROM settings WHERE key = ?").use { ps ->
        ps.setString(1, key)
        // value is NOT NULL, so null here always means the key is absent.
        ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
    }

    @Synchronized
    fun setSetting(key: String, value: String?) {
        // A null value removes the key, so a later setting(key) reads null, the same as never set.
        if (value == null) {
            db.prepareStatement("DELETE FROM settings WHERE key = ?").use { ps -> ps.setString(1, key); ps.executeUpdate() }
        } else {
            db.prepareStatement("INSERT OR REPLACE INTO settings VALUES (?, ?)").use { ps ->
                ps.setString(1, key); ps.setString(2, value); ps.executeUpdate()
            }
        }
    }

    data class Waypoint(
        val id: String,
        val name: String,
        val kind: String,
        val folder: String?,
        val note: String?,
        val lat: Double,
        val lon: Double,
        val createdAt: Long,
        val sourceId: String? = null,
    )

    @Synchronized
    fun putWaypoint(w: Waypoint): Int = db.prepareStatement("INSERT OR REPLACE INTO waypoints VALUES (?,?,?,?,?,?,?,?,?)").use { ps ->
        ps.setString(1, w.id); ps.setString(2, w.name); ps.setString(3, w.kind); ps.setString(4, w.folder); ps.setString(5, w.note)
        ps.setDouble(6, w.lat); ps.setDouble(7, w.lon); ps.setLong(8, w.createdAt); ps.setString(9, w.sourceId); ps.executeUpdate()
    }

    @Synchronized
    fun waypoints(): List<Waypoint> = db.prepareStatement("SELECT * FROM waypoints ORDER BY created_at").use { ps ->
        ps.executeQuery().use { rs ->
            generateSequence {
                if (rs.next()) Waypoint(
                    rs.getString("id"), rs.getString("name"), rs.getString("kind"), rs.getString("folder"),
                    rs.getString("note"), rs.getDouble("lat"), rs.getDouble("lon"), rs.getLong("created_at"),
                    rs.getString("source_id"),
                ) else null
            }.toList()
        }
    }

    data class Route(val id: String, val name: String, val folder: String?, val points: List<Pair<Double, Double>>, val createdAt: Long)

    /** Store a position fix. Duplicates (same person + timestamp) are ignored. */
    @Synchronized
    fun addPosition(p: Position) {
        db.prepareStatement("INSERT OR IGNORE INTO positions VALUES (?,?,?,?,?,?)").use { ps ->
            ps.setString(1, p.personId); ps.setDouble(2, p.lat); ps.setDouble(3, p.lon); ps.setLong(4, p.atMs)
            // Nullable fields are bound as SQL NULL so that positions() can recover them as null
            // through wasNull.
            if (p.accuracyM != null) ps.setDouble(5, p.accuracyM) else ps.setNull(5, java.sql.Types.REAL)
            if (p.battery != null) ps.setInt(6, p.battery) else ps.setNull(6, java.sql.Types.INTEGER)
            ps.executeUpdate()
        }
    }

    /** All positions since sinceMs, per person; others' kept ≤24h, our own ([self]) ≤30d. */
    @Synchronized
    fun positions(sinceMs: Long, self: String? = null): Map<String, List<Position>> {
        val now = System.currentTimeMillis()
        // Others' fixes older than 24h and anyone's older than 30d are removed. A 2-day-old fix
        // survives for self but is deleted for anyone else. With self null, "" is bound, so every
        // non-empty person_id falls under the 24h rule.
        db.prepareStatement("DELETE FROM positions WHERE (person_id != ? AND at < ?) OR at < ?").use { ps ->
            ps.setString(1, self ?: ""); ps.setLong(2, now - 24 * HOUR_MS); ps.setLong(3, now - 30 * DAY_MS); ps.executeUpdate()
        }
        return db.prepareStatement("SELECT * FROM positions WHERE at >= ? ORDER BY person_id, at").use { ps ->
            ps.setLong(1, sinceMs)
            ps.executeQuery().use { rs ->
                generateSequence {
                    if (rs.next()) Position(
                        rs.getString("person_id"), rs.getDouble("lat"), rs.getDouble("lon"), rs.getLong("at"),
                        rs.getDouble("accuracy").takeUnless { rs.wasNull() },
                        rs.getInt("battery").takeUnless { rs.wasNull() },
                    ) else null
                }.toList()
            }
        }.groupBy { it.personId }
    }

    @Synchronized
    fun clearPositions() {
        db.createStatement().use { it.executeUpdate("DELETE FROM positions") }
    }

    private companion object {
        const val HOUR_MS = 3_600_000L
        const val DAY_MS = 86_400_000L
    }

    data class Position(val personId: String, val lat: Double, val lon: Double, val atMs: Long, val accuracyM: Double?, val battery: Int?)

    @Synchronized
    fun putRoute(r: Route): Int = db.prepareStatement("INSERT OR REPLACE INTO routes VALUES (?,?,?,?,?)").use { ps ->
        ps.setString(1, r.id); ps.setString(2, r.name); ps.setString(3, r.folder)
        /**
         * Pairs are encoded as "first,second" joined by ';'. For example, [(1.5, 2.0), (3.0, 4.0)]
         * becomes "1.5,2.0;3.0,4.0". Double.toString never emits ',' or ';', so the split in
         * routes() is unambiguous.
         */
        ps.setString(4, r.points.joinToString(";") { "${it.first},${it.second}" }); ps.setLong(5, r.createdAt)
        ps.executeUpdate()
    }

    @Synchronized
    fun routes(): List<Route> = db.prepareStatement("SELECT * FROM routes ORDER BY created_at").use { ps ->
        ps.executeQuery().use { rs ->
            generateSequence {
                if (rs.next()) Route(
                    rs.getString("id"), rs.getString("name"), rs.getString("folder"),
                    rs.getString("points").split(';').filter { it.isNotBlank() }.map {
                        val p = it.split(','); p[0].toDouble() to p[1].toDouble()
                    },
                    rs.getLong("created_at"),
                ) else null
            }.toList()
        }
    }

    /** Delete rows from [table] (waypoints/routes) whose id is in [ids]. */
    @Synchronized
    fun delete(table: String, ids: Collection<String>) {
        // The table name is interpolated into the SQL and can't be bound, so only these two names
        // pass. Any other throws IllegalArgumentException.
        require(table == "waypoints" || table == "routes")
        // One prepared statement is reused for each id. Ids with no matching row delete nothing.
        db.prepareStatement("DELETE FROM $table WHERE id = ?").use { ps ->
            for (id in ids) {
                ps.setString(1, id); ps.executeUpdate()
            }
        }
    }

    /**
     * Columns are read by name. outgoing was stored as 1/0 by add, so only 1 maps back to true.
     */
    private fun ResultSet.toMessage() = Message(
        getString("id"), getString("from_id"), getString("from_name"), getString("to_id"), getString("text"),
        getLong("sent_at"), getLong("received_at"), getInt("outgoing") == 1,
    )

    override fun close() = db.close()
}
