/*
 * Drives the engine through the hooks and ticker that Host exposes and reads the results back from
 * the state file, the diagnostics log and Android settings. Focus and power changes arrive by
 * direct hook calls. The container poll, the refresh-rate guard, the process scan and log trimming
 * happen only as Host.advance steps the main looper and the sb-tick looper. Real sleep processes
 * with chosen names feed the process scan and are killed after each test.
 */
package com.galdalix.schedbrain

import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    /**
     * Every process started by process() is killed in stopProcesses, so that its name cannot show
     * up in a later test's scan.
     */
    private val processes = ArrayList<Process>()

    @After
    fun stopProcesses() = processes.forEach { it.destroyForcibly() }

    /**
     * exec -a turns the bash process into sleep with the given name as argv[0], so its command
     * line carries that name.
     */
    private fun process(name: String) =
        ProcessBuilder("bash", "-c", "exec -a $name sleep 600").start().also { processes.add(it) }

    @Test
    fun foregroundFromHookThenPoll() {
        val host = Host().start()
        host.focus("com.example.game")
        // The same package focused twice must still leave one TOP line in the log.
        host.focus("com.example.game")
        assertEquals("com.example.game", host.state()["TOP"])
        assertEquals(1, Regex("] TOP com.example.game").findAll(host.brainLog()).count())

        // Once the hook has seen this container, the ticker is expected to poll
        // getTopResumedActivity, so changing top and advancing 1000 ms moves TOP to mail.
        val root = FakeRootWindowContainer(FakeActivityRecord("com.example.game"))
        host.framework.call("com.android.server.wm.RootWindowContainer", "resumeFocusedTasksTopActivities", root)
        root.top = FakeActivityRecord("com.example.mail")
        host.advance(1000)
        assertEquals("com.example.mail", host.state()["TOP"])
    }

    @Test
    fun screenAndDozeFromHookAndTicker() {
        val host = Host().start()
        // Screen state 2 gives SCREEN 1; state 3 gives SCREEN 0 with DOZE 1.
        val dpc = FakeDisplayPowerController(2)
        host.updatePowerState(dpc)
        assertEquals("1", host.state()["SCREEN"])
        Thread.sleep(1100)
        dpc.mPowerState.mScreenState = 3
        host.updatePowerState(dpc)
        assertEquals(listOf("0", "1"), listOf(host.state()["SCREEN"], host.state()["DOZE"]))
        Thread.sleep(1100)
        dpc.mPowerState.mScreenState = 2
        // The return to state 2 is made with no hook call, so only the ticker can report it.
        host.advance(1000)
        assertEquals(listOf("1", "0"), listOf(host.state()["SCREEN"], host.state()["DOZE"]))
        // This change comes with no real-time sleep after the previous one and is expected to be
        // dropped as jitter, leaving SCREEN at 1 and a DIAG line.
        dpc.mPowerState.mScreenState = 1
        host.updatePowerState(dpc)
        assertEquals("1", host.state()["SCREEN"])
        assertTrue(host.brainLog().contains("DIAG 丢弃抖动 SCREEN 0"))
    }

    @Test
    fun invokeStaticMatchesPrimitiveParameters() {
        // The boxed Integer argument must be matched to Math.abs(int) among its overloads, giving
        // 3.
        assertEquals(3, Reflect.invokeStatic(Math::class.java, "abs", -3))
    }

    @Test
    fun refreshGuardWritesBack() {
        // With rate=120 enabled, within 5000 ms all three settings tables hold 120, GUARD reads 1
        // and RATEFIX reads 7.
        val host = Host("", "refresh.conf" to "enabled=1\nrate=120\n").start()
        val cr = RuntimeEnvironment.getApplication().contentResolver
        host.advance(5000)
        assertEquals(120, Settings.Secure.getInt(cr, "peak_refresh_rate", -1))
        assertEquals(120, Settings.System.getInt(cr, "miui_refresh_rate", -1))
        assertEquals(120, Settings.Global.getInt(cr, "user_preferred_refresh_rate", -1))
        assertEquals(listOf("1", "7"), listOf(host.state()["GUARD"], host.state()["RATEFIX"]))

        host.advance(1000)
        // An outside write of 60 plus a change notification stays visible after 250 ms and is
        // restored to 120 after 500 ms, moving RATEFIX from 7 to 8.
        Settings.Secure.putInt(cr, "peak_refresh_rate", 60)
        cr.notifyChange(Settings.Secure.getUriFor("peak_refresh_rate"), null)
        host.advance(250)
        assertEquals(60, Settings.Secure.getInt(cr, "peak_refresh_rate", -1))
        host.advance(250)
        assertEquals(120, Settings.Secure.getInt(cr, "peak_refresh_rate", -1))
        assertEquals("8", host.state()["RATEFIX"])

        // No notification is sent for this key, so the 5000 ms of ticks alone must restore it.
        Settings.System.putInt(cr, "user_refresh_rate", 60)
        host.advance(5000)
        assertEquals(120, Settings.System.getInt(cr, "user_refresh_rate", -1))
        assertEquals("9", host.state()["RATEFIX"])
    }

    @Test
    fun nothingWrittenWhenDisabled() {
        // Both a disabled guard and rate=0 must leave the settings unset and RATEFIX at 0.
        for (conf in listOf("enabled=0\nrate=120\n", "enabled=1\nrate=0\n")) {
            val host = Host("", "refresh.conf" to conf).start()
            host.advance(6000)
            val cr = RuntimeEnvironment.getApplication().contentResolver
            assertEquals(-1, Settings.Secure.getInt(cr, "peak_refresh_rate", -1))
            assertEquals("0", host.state()["RATEFIX"])
        }
    }

    @Test
    fun gameProcessFromProc() {
        // Ten filler processes plus com.example.gamex, whose name only starts with the listed
        // package, must not count as a game process.
        repeat(10) { process("filler") }
        process("com.example.gamex")
        val host = Host("", "games.conf" to "# games\ncom.example.game\n").start()
        host.advance(30000, 1000)
        assertEquals("0", host.state()["GAMEPROC"])
        // A process of the listed package with a :push suffix still reads 0 after 30 s, but 1
        // after a further 120 s; with games.conf deleted the value becomes "?".
        process("com.example.game:push")
        host.advance(30000, 1000)
        assertEquals("0", host.state()["GAMEPROC"])
        host.advance(120000, 1000)
        assertEquals("1", host.state()["GAMEPROC"])
        File(Config.DIR, "games.conf").delete()
        host.advance(30000, 1000)
        assertEquals("?", host.state()["GAMEPROC"])
    }

    @Test
    fun stateFile() {
        val host = Host().start()
        val state = host.state()
        // The key order is fixed, and before any event TOP is empty and the next three read "?".
        assertEquals(listOf("TOP", "SCREEN", "DOZE", "GAMEPROC", "GUARD", "RATEFIX", "TS"), state.keys.toList())
        assertEquals(listOf("", "?", "?", "?"), listOf(state["TOP"], state["SCREEN"], state["DOZE"], state["GAMEPROC"]))

        // With channel_file=0 the file written at start is never rewritten, even after a focus and
        // 11 s of ticks.
        val off = Host("channel_file=0\n").start()
        val first = File(Config.STATE).readText()
        off.focus("com.example.game")
        off.advance(11000, 1000)
        assertEquals(first, File(Config.STATE).readText())
    }

    @Test
    fun diagnosticsLog() {
        val host = Host().start()
        host.focus("com.example.game")
        host.advance(60000, 1000)
        val log = host.brainLog()
        assertTrue(log.contains("] TOP com.example.game\n"))
        assertTrue(log.contains("] DIAG status top=com.example.game"))

        File(Config.LOG).writeText((1..1000).joinToString("") { "line $it ${"x".repeat(60)}\n" })
        host.focus("com.example.mail")
        val lines = File(Config.LOG).readLines()
        assertEquals(201, lines.size)
        assertTrue(lines[0].startsWith("line 801 "))
        assertTrue(lines[200].endsWith("] TOP com.example.mail"))

        // With verbose=0 no log file is created, since Host has wiped the directory beforehand.
        val quiet = Host("verbose=0\n").start()
        quiet.focus("com.example.game")
        quiet.advance(60000, 1000)
        assertFalse(File(Config.LOG).exists())
    }
}
