/*
 * Runs the group features end to end, with each App wrapping a Planner in its own temp folder and
 * an open vault. All Planners reach one another through one StubRelay, which is started once for
 * the class and announced through the topokin.relay system property. The group helper has the
 * first App create a group and each other App join by a fresh invite. It then polls every App's
 * snapshot until each sees all members online. Delivery through the relay is asynchronous, so most
 * tests act through one Planner and poll another's snapshot JSON with until. One test points the
 * property elsewhere and restores it in a finally block.
 */
package com.cyletor.desktop

import com.cyletor.StubRelay
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Lets the JSON arrays of a snapshot be walked as Kotlin lists of objects; an empty array gives an
 * empty list.
 */
private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

/** The group jobs as Bridge runs them: Planners of separate installations joined through the stand-in relay. */
class PlannerGroupTest {
    companion object {
        /**
         * Started once for the whole class; each test builds fresh Apps and a new group on it.
         */
        private lateinit var relay: StubRelay

        /**
         * The system property is how every Planner in this JVM finds the relay.
         */
        @BeforeAll @JvmStatic fun up() { relay = StubRelay(); System.setProperty("topokin.relay", relay.ws) }
        @AfterAll @JvmStatic fun down() = relay.close()
    }

    /** One installation with its vault open; the map and Bridge tests build theirs with it too. */
    class App(val dir: File = createTempDirectory("app").toFile(), log: (String) -> Unit = {}) {
        // The log callback receives the Planner's log lines; one test counts them to see relay
        // attempts.
        val p = Planner(dir, log)
        // A copy-on-write list, so the test thread can read it while the Planner keeps adding to
        // it.
        val notes = CopyOnWriteArrayList<String>()
        init {
            // The keyring holds the key where the machine has one; elsewhere a passphrase does.
            if (p.vault.state == Vault.State.NEEDS_NEW_PASSPHRASE) p.setPassphrase("correct horse")
            // Stores each notification as title, colon, body, the form the chat test looks for,
            // such as "Al: hello all".
            p.notify = { t, b -> notes += "$t: $b" }
        }
        // Each helper below takes a fresh snapshot, so it always sees the current state rather
        // than a cached one.
        fun snap(): JSONObject = p.snapshot()
        fun id(): String = snap().getString("me")
        fun rows(): List<JSONObject> = snap().getJSONArray("messages").objects()
        // Null when no message has exactly this text, which the until checks treat as "not arrived
        // yet".
        fun row(text: String) = rows().firstOrNull { it.getString("text") == text }
    }

    /**
     * Polls ok every 50 ms and throws IllegalStateException naming what once the deadline passes;
     * seconds = 15 puts the deadline 15 000 ms from now.
     */
    private fun until(what: String, seconds: Int = 15, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out waiting for $what" }; Thread.sleep(50) }
    }

    /** A new group with [n] members: the first creates it, the rest join by its invite. */
    private fun group(vararg names: String): List<App> = runBlocking {
        // Each App has its own temp folder, so each is a separate installation.
        val apps = names.map { App() }
        apps[0].p.createGroup(names[0])
        // The creator makes a new invite for each joiner; names[i + 1] pairs a joiner with its
        // name, since drop(1) shifts the indexes by one.
        apps.drop(1).forEachIndexed { i, a -> a.p.join(apps[0].p.invite(1, 1).getString("link"), names[i + 1]) }
        // Done only when every App counts all members online, such as 3 Apps each seeing 3 online;
        // otherwise until fails after 15 s.
        until("everyone online") { apps.all { a -> a.snap().getJSONArray("members").objects().count { it.getBoolean("online") } == apps.size } }
        apps
    }

    @Test
    fun vaultOpensAgainOnlyWithItsKeyAndResets() {
        // Destructuring a one-element list takes its only App.
        val (a) = group("Al")
        val me = a.id()
        // Chooses the branch below: "passphrase" means no keyring held the key, and any other mode
        // skips the unlock checks.
        val mode = a.snap().getJSONObject("vault").getString("mode")
        // As after a restart: a second Planner on the same folder.
        val again = Planner(a.dir) {}
        if (mode == "passphrase") {
            assertEquals(Vault.State.NEEDS_PASSPHRASE, again.vault.state)
            // On the Planner a wrong passphrase throws, whereas Vault.unlock in the next test
            // returns false.
            assertThrows<IllegalArgumentException> { again.unlock("wrong horse") }
            again.unlock("correct horse")
        }
        // Reopened with the same key, the Planner finds its group again with the admin role it had
        // as creator.
        until("back in the group") { again.snapshot().optString("role") == "admin" }
        // The asserts below show what a reset gives: an open vault, no group and a new member id.
        again.resetVault()
        // A keyring takes the new key at once; a passphrase vault asks for a new passphrase.
        if (mode == "passphrase") again.setPassphrase("battery staple")
        assertEquals(Vault.State.OPEN, again.vault.state)
        assertFalse(again.joined)
        assertNotEquals(me, again.snapshot().getString("me"))
    }

    /**
     * Works on a Vault directly, without a Planner, to check passphrase rules and the handling of
     * a damaged metadata file.
     */
    @Test
    fun passphraseVaultRefusesShortAndWrongPassphrases() {
        val dir = createTempDirectory("vault").toFile()
        // With an empty folder and an empty second argument, the vault starts out needing a new
        // passphrase.
        val v = Vault(dir, emptyList())
        assertEquals(Vault.State.NEEDS_NEW_PASSPHRASE, v.state)
        // A five-character passphrase is refused with IllegalArgumentException; the 11-character
        // "long enough" is taken.
        assertThrows<IllegalArgumentException> { v.setPassphrase("short") }
        v.setPassphrase("long enough")
        val sealed = v.seal("secret".toByteArray())
        // A second Vault on the same folder acts as a reopen: it must be unlocked before open
        // works, and a wrong passphrase gives false, not an exception.
        val again = Vault(dir, emptyList())
        assertFalse(again.unlock("not it at all"))
        assertTrue(again.unlock("long enough"))
        // Bytes sealed by the first instance open in the second once it is unlocked with the same
        // passphrase.
        assertEquals("secret", String(again.open(sealed)))
        // A vault.json cut short, as by a crash while it was written, is broken, not new: nothing is written over it.
        val meta = File(dir, "vault.json")
        meta.writeText(meta.readText().take(20))
        assertEquals(Vault.State.BROKEN, Vault(dir, emptyList()).state)
        // Still 20 characters: a BROKEN vault leaves the file as it found it.
        assertEquals(20, meta.readText().length)
    }

    @Test
    fun aGroupThatCannotBeCreatedLeavesNoClientTryingTheRelay() {
        // Copy-on-write, so tries() can count while the Planner keeps logging.
        val log = CopyOnWriteArrayList<String>()
        val a = App(log = { log += it })
        // Counts the log lines that begin with "relay ", taken here as one per connection attempt.
        fun tries() = log.count { it.startsWith("relay ") }
        // Points this Planner at an address where no relay answers, so createGroup fails; the
        // finally block puts back the shared relay for the other tests.
        System.setProperty("topokin.relay", "ws://127.0.0.1:9")
        try {
            assertThrows<IllegalStateException> { runBlocking { a.p.createGroup("Al") } }
            val before = tries()
            // The client tried after 1, 2, 4 and 8 s while the create waited; its next try would come 16 s on.
            Thread.sleep(18_000)
            assertEquals(before, tries())
        } finally {
            System.setProperty("topokin.relay", relay.ws)
        }
    }

    @Test
    fun createInviteJoinRenameAndLeave() = runBlocking {
        val (a, b) = group("Al", "Bo")
        // A second invite, separate from the group helper's; its QR comes as a PNG data URL.
        val invite = a.p.invite(2, 1)
        assertTrue(invite.getString("qr").startsWith("data:image/png;base64,"))
        // Cy is a throwaway App made only to take this invite.
        App().p.join(invite.getString("link"), "Cy")
        // The creator is admin and a joiner is a plain member.
        assertEquals("admin", a.snap().getString("role"))
        assertEquals("member", b.snap().getString("role"))
        b.p.rename("Bob")
        until("the new name") { a.snap().getJSONArray("members").objects().any { it.getString("name") == "Bob" } }
        b.p.leaveGroup()
        // joined turns false at once, before the others hear of it.
        assertFalse(b.p.joined)
        // Two members are left in Al's view: Al and Cy.
        until("Bob gone") { a.snap().getJSONArray("members").length() == 2 }
        // Cy used the invite up: the relay refuses Bob, and he stays out of the group.
        assertThrows<IllegalStateException> { b.p.join(invite.getString("link"), "Bob") }
        assertFalse(b.p.joined)
    }

    @Test
    fun onlyAdminsChangeRolesAndRemove() = runBlocking<Unit> {
        val (a, b, c) = group("Al", "Bo", "Cy")
        // A plain member cannot remove anyone; any exception type passes.
        assertThrows<Exception> { b.p.removeMember(c.id()) }
        // true makes Bo an admin, as the next wait confirms.
        a.p.setRole(b.id(), true)
        until("Bo an admin") { b.snap().optString("role") == "admin" }
        // Bo may remove Cy only once he sees himself as admin.
        b.p.removeMember(c.id())
        until("Cy removed") { a.snap().getJSONArray("members").objects().none { it.getString("id") == c.id() } }
        // Cy learns of the removal when his own snapshot no longer has a role.
        until("Cy told") { c.snap().isNull("role") }
        // A removed member's send throws IllegalStateException.
        assertThrows<IllegalStateException> { c.p.sendText("still here?") }
    }

    @Test
    fun chatSendsRepliesReactsReceiptsAndDeletes() = runBlocking {
        val (a, b, c) = group("Al", "Bo", "Cy")
        a.p.sendText("hello all")
        until("the line") { b.row("hello all") != null }
        // The notification follows the line into the store, so it may come a moment later.
        until("the notification") { "Al: hello all" in b.notes }
        val id = a.row("hello all")!!.getString("id")
        // got lists who received the line; with three members, 2 entries means both of the others.
        until("receipts") { a.row("hello all")!!.optJSONArray("got")?.length() == 2 }
        // replyTo takes the id of the line answered, and the reply's quote carries its author's
        // name, Al.
        b.p.sendText("on my way", replyTo = id)
        until("the reply") { a.row("on my way") != null }
        assertEquals("Al", a.row("on my way")!!.getJSONObject("reply").getString("name"))
        b.p.react(id, "👍")
        until("the reaction") { a.row("hello all")!!.getJSONArray("reactions").length() == 1 }
        // The same emoji again takes the reaction back, leaving none.
        b.p.react(id, "👍")
        until("the reaction taken back") { a.row("hello all")!!.getJSONArray("reactions").length() == 0 }
        // to makes a direct line; on Bo's side its thread is Al's id.
        a.p.sendText("just you", to = b.id())
        until("the direct line") { b.row("just you") != null }
        assertEquals(a.id(), b.row("just you")!!.getString("thread"))
        // Absence cannot be polled for, so the test waits half a second and then checks that Cy
        // has no copy of the direct line.
        Thread.sleep(500)
        assertEquals(null, c.row("just you"))
        a.p.deleteMessage(id)
        // The deletion shows in Al's own snapshot at once, with no polling.
        assertEquals(null, a.row("hello all"))
    }

    @Test
    fun aLateMemberCatchesUpOnWhatItMissed() = runBlocking {
        val (a, b) = group("Al", "Bo")
        a.p.sendText("before you came")
        until("Bo has it") { b.row("before you came") != null }
        // Cy joins only after the line was sent and Bo had it.
        val c = App()
        c.p.join(a.p.invite(1, 1).getString("link"), "Cy")
        // Joining brings earlier lines as well as new ones.
        until("the catch-up") { c.row("before you came") != null }
    }

    @Test
    fun pingIsAcknowledgedOrUnreachable() = runBlocking {
        val (a, b) = group("Al", "Bo")
        val bo = b.id()
        // The stage of each ping Al has sent, in snapshot order.
        fun stages() = a.snap().getJSONArray("pings").objects().map { it.getString("stage") }
        a.p.ping(bo)
        until("the ack") { "acknowledged" in stages() }
        // Bo's reset drops his connection, but he stays in the group: offline, not gone.
        b.p.resetVault()
        fun online() = a.snap().getJSONArray("members").objects()
            .filter { it.getBoolean("online") }.map { it.getString("id") }
        until("Bo offline") { bo !in online() }
        // This ping goes to a member who is still in the group but offline, and it ends as
        // unreachable.
        a.p.ping(bo)
        until("unreachable") { "unreachable" in stages() }
    }

    @Test
    fun mapItemsAreSharedRemovedHiddenAndRallied() = runBlocking {
        val (a, b) = group("Al", "Bo")
        a.p.sharePlace("Camp", 46.5, 7.9, "by the lake", "Trip")
        a.p.sendSketch("path", listOf(listOf(46.5 to 7.9, 46.6 to 8.0)))
        a.p.setRally(46.4, 7.8, "Hut")
        // One poll checks all three items, so the test goes on only once each has arrived.
        until("the items") { b.snap().let { it.getJSONArray("sketches").length() == 1 && it.optJSONObject("rally") != null && it.getJSONArray("places").length() == 2 } }
        val place = b.snap().getJSONArray("places").objects().first { it.getString("name") == "Camp" }
        assertEquals("by the lake", place.getString("note"))
        // Hiding is Bo's own view and takes effect at once, leaving one place fewer.
        b.p.hide(place.getString("id"))
        assertEquals(1, b.snap().getJSONArray("places").length())
        // unhideAll brings every hidden place back.
        b.p.unhideAll()
        assertEquals(2, b.snap().getJSONArray("places").length())
        val sketch = b.snap().getJSONArray("sketches").getJSONObject(0).getString("id")
        // Bo may not remove a sketch that Al drew: IllegalArgumentException.
        assertThrows<IllegalArgumentException> { b.p.removeSketch(sketch) }
        a.p.removeSketch(sketch)
        a.p.clearRally()
        until("removal and clearing") { b.snap().let { it.getJSONArray("sketches").length() == 0 && it.isNull("rally") } }
        // A waypoint and a route saved in Al's library reach Bo as a place and a sketch.
        val wp = a.p.library.saveWaypoint(null, "Spring", "water", null, "cold", 46.45, 7.85)
        a.p.shareWaypoint(wp)
        val route = a.p.library.saveRoute(null, "Loop", null, listOf(46.0 to 7.0, 46.1 to 7.1))
        a.p.shareRoute(route)
        // The shared route shows up as a sketch whose note holds the route's name, "Loop".
        until("the shared waypoint and route") { b.snap().let { s -> s.getJSONArray("places").objects().any { it.getString("name") == "Spring" } && s.getJSONArray("sketches").objects().any { it.getString("note") == "Loop" } } }
        // The share text links to the relay's HTTP address, with the coordinates after "/p#", such
        // as ".../p#46.5...".
        assertTrue(a.p.shareText("Camp", 46.5, 7.9).contains("${relay.http}/p#46.5"))
    }

    @Test
    fun aSharedPositionAndABearingReachTheGroup() = runBlocking {
        val (a, b) = group("Al", "Bo")
        // Starts the external dish process with latitude 46.5 and longitude 7.25 as arguments.
        val dish = ProcessBuilder("node", "stubs/starlink.js", "46.5", "7.25").start()
        try {
            // Waits for the process's first output line before the Field turns it on.
            dish.inputStream.bufferedReader().readLine()
            a.p.field.setStarlink(true)
            a.p.field.sharing = true
            // Allows 40 s instead of 15; the latitude must be exactly the dish's 46.5.
            until("Al's position", 40) { b.snap().getJSONArray("positions").objects().any { it.getString("id") == a.id() && it.getDouble("lat") == 46.5 } }
            // A bearing from Al's fix reaches Bo's map as a line from where Al stands.
            a.p.field.sendBearing(90.0, "Smoke Plume!")
            until("Al's bearing") { b.snap().getJSONArray("bearings").length() == 1 }
            val bearing = b.snap().getJSONArray("bearings").getJSONObject(0)
            // The target is lowercased with spaces and punctuation dropped: "Smoke Plume!" becomes
            // "smokeplume".
            assertEquals("smokeplume", bearing.getString("target"))
            val line = bearing.getJSONArray("lines").getJSONObject(0)
            // from holds longitude then latitude, so the list reads by, degrees, 7.25, 46.5.
            assertEquals(listOf("Al", 90.0, 7.25, 46.5), listOf(line.getString("by"), line.getDouble("deg")) + line.getJSONArray("from").toList())
        } finally { dish.destroy() }
    }

    @Test
    fun boardAiCodeFromASingleUseInvite() = runBlocking {
        val (a) = group("Al")
        // ifEmpty turns an empty code into null, so assertNotNull fails on both a missing code and
        // an empty one.
        assertNotNull(a.p.aiCode().optString("code").ifEmpty { null })
    }

    @Test
    fun unitsAreImperialOrMetric() {
        val a = App()
        // The setter accepts "metric", and the snapshot reports it back; an unknown unit throws
        // from the setter.
        a.p.units = "metric"
        assertEquals("metric", a.snap().getString("units"))
        assertThrows<IllegalArgumentException> { a.p.units = "furlongs" }
    }
}
