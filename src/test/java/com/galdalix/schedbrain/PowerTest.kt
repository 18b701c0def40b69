/*
 * Tests the power collector, which samples battery status, current and voltage, charges time and
 * energy to the focused app or to the screen-off bucket "sb", and keeps totals in power.json and
 * archived cycles in power_history.json. battery() writes the battery files for each case, and
 * running() uses power_ms=1000 so that each 1000 ms advance step can take one sample.
 * moveCycleStartBack shortens waits by editing the collector's cycle start through reflection.
 */
package com.galdalix.schedbrain

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PowerTest {
    private val power = File(Config.DIR, "power.json")
    private val history = File(Config.DIR, "power_history.json")
    private val dpc = FakeDisplayPowerController(2)

    /**
     * Current and voltage are in micro-units: 500000 and 3850000 give 500 mA at 3.85 V, which is
     * 1.925 W.
     */
    private fun battery(status: String = "Discharging", current: Long = 500000, voltage: Long = 3850000) {
        val b = "/sys/class/power_supply/battery"
        File("$b/status").writeText("$status\n")
        File("$b/current_now").writeText("$current\n")
        File("$b/voltage_now").writeText("$voltage\n")
    }

    /** Discharging with com.example.game in front and the screen on, ticking every second. */
    private fun running(): Host {
        battery()
        val host = Host("power_ms=1000\n").start()
        host.focus("com.example.game")
        host.updatePowerState(dpc)
        return host
    }

    private fun json() = JSONObject(power.readText())

    /** Moves the running collector's cycle start back, instead of waiting on the wall clock. */
    private fun moveCycleStartBack(host: Host, ms: Long) {
        // Reads the private fields engine, power and cycleStartAt by name, so renaming any of them
        // breaks this helper.
        fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }
        val module = host.framework.modules[0]
        val engine = field(module, "engine").get(module)
        val collector = field(engine, "power").get(engine)
        field(collector, "cycleStartAt").let { it.setLong(collector, it.getLong(collector) - ms) }
    }

    @Test
    fun perAppAndScreenOffTotals() {
        val host = running()
        host.advance(61000, 1000)
        val game = json().getJSONObject("apps").getJSONObject("com.example.game")
        // The game is credited 55 to 61 s, and mah is ms × 500 / 3600000; for example, 60000 ms
        // gives about 8.33 mAh.
        assertTrue(game.getLong("ms") in 55000..61000)
        assertEquals(game.getLong("ms") * 500.0 / 3_600_000, game.getDouble("mah"), 0.01)
        assertEquals(1.925, game.getDouble("aw"), 0.001)
        val point = json().getJSONArray("curve").getJSONArray(0)
        // The first curve point holds 80 at index 1 and the package at index 3.
        assertEquals(listOf(80, "com.example.game"), listOf(point.getInt(1), point.getString(3)))
        assertEquals(5, host.lines("功耗样本: I=500mA V=3.85 dt=1000ms → 1.925W").size)

        // The real-time sleeps keep each screen change more than a second apart, and about 10 s
        // with the screen off (state 1) go to "sb" instead of the game.
        Thread.sleep(1100)
        dpc.mPowerState.mScreenState = 1
        host.advance(10000, 1000)
        Thread.sleep(1100)
        dpc.mPowerState.mScreenState = 2
        host.advance(60000, 1000)
        val sb = json().getJSONObject("sb")
        assertTrue(sb.getLong("ms") in 9000..11000)
        assertEquals(1.925, sb.getDouble("aw"), 0.001)
        assertEquals(0L, json().getLong("lost"))
    }

    @Test
    fun samplesOutOfRangeDroppedAndGapsLost() {
        val host = running()
        // Each pair is out of range (20 mA, 2.4 V, 7 A), so none yields a sample line.
        for ((current, voltage) in listOf(20000L to 3850000L, 500000L to 2400000L, 7000000L to 3850000L)) {
            battery(current = current, voltage = voltage)
            host.advance(3000, 1000)
        }
        assertTrue(host.lines("功耗样本").isEmpty())
        battery()
        host.advance(61000, 1000)
        // One 10000 ms step opens a gap between samples, and 9000 ms of it, the gap less one 1000
        // ms interval, is expected to count as lost.
        host.advance(10000, 10000)
        host.advance(61000, 1000)
        assertEquals(9000L, json().getLong("lost"))
    }

    @Test
    fun chargingArchivesLongCyclesAndClears() {
        val host = running()
        host.advance(61000, 1000)
        // Charging after a short cycle removes both files without archiving anything.
        battery(status = "Charging")
        host.advance(62000, 1000)
        assertFalse(power.exists())
        assertFalse(history.exists())

        battery()
        host.advance(61000, 1000)
        // Moving the cycle start back 300 s makes the next charge archive a record with the game
        // as its first app and at least 1 mAh, while power.json is still removed.
        moveCycleStartBack(host, 300_000)
        battery(status = "Charging")
        host.advance(62000, 1000)
        assertFalse(power.exists())
        val rec = JSONArray(history.readText()).getJSONObject(0)
        assertEquals("com.example.game", rec.getJSONArray("apps").getJSONObject(0).getString("pkg"))
        assertTrue(rec.getDouble("mah") >= 1.0)
    }

    @Test
    fun resetMarkerClears() {
        val host = running()
        host.advance(61000, 1000)
        assertTrue(power.exists())
        // An empty marker file at RESET_REQ is consumed within 1000 ms, and the totals file is
        // cleared with it.
        val marker = File(PowerCollector.RESET_REQ).apply { writeText("") }
        host.advance(1000)
        assertFalse(marker.exists())
        assertFalse(power.exists())
        assertEquals(1, host.lines("功耗统计: 已按请求清空").size)
    }
}
