/*
 * Tests how the engine reads and reloads its configuration through a fresh Host per test. It
 * covers how Config.load parses and clamps the conf file, that start writes a default file only
 * when none exists, that a changed file is picked up as the clock advances, and that debug lines
 * depend on verbose. Host wipes Config.DIR on creation, so no file carries over between tests.
 */
package com.galdalix.schedbrain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    @Test
    fun loadRules() {
        // Mixes a commented line, upper-case keys, a trailing comment, junk values and lines
        // without a key; ENABLED=0 with its trailing comment is still expected to turn the engine
        // off.
        Host(
            """
            # enabled=1
            ENABLED=0   # off
            Channel_File=0
            channel_file=yes
            channel_socket=maybe
            socket_name=
            poll_ms=50
            beat_ms=abc
            power_ms=0
            verbose=off
            no equals sign
            =1
            """.trimIndent()
        )
        val c = Config.load()
        assertFalse(c.enabled)
        assertTrue(c.useFile)
        assertTrue(c.useSocket)
        assertEquals("sched_brain", c.socketName)
        // poll_ms=50 lies below the floor and is raised to 100, while power_ms=0 and beat_ms=abc
        // fall back to the defaults 5000 and 10000 rather than a floor.
        assertEquals(100, c.pollMs)
        assertEquals(10000, c.beatMs)
        assertEquals(5000, c.powerMs)
        assertFalse(c.verbose)
        // Out-of-range values are clamped: beat 999999 becomes 60000, poll 9999 becomes 5000,
        // power 10 becomes 1000.
        File(Config.CONF).writeText("beat_ms=999999\npoll_ms=9999\npower_ms=10\n")
        Config.load().let { assertEquals(60000, it.beatMs); assertEquals(5000, it.pollMs); assertEquals(1000, it.powerMs) }
    }

    @Test
    fun defaultFileWrittenOnlyWhenMissing() {
        Host().start()
        val text = File(Config.CONF).readText()
        assertTrue(text.startsWith("# SchedBrain"))
        assertTrue(text.contains("\nenabled=1\n"))
        // A file that already exists is kept as written, even with a single line.
        Host("verbose=0\n").start()
        assertEquals("verbose=0\n", File(Config.CONF).readText())
    }

    @Test
    fun changedFileReloadedWithin5s() {
        val host = Host("verbose=1\n").start()
        host.advance(1000)
        assertTrue(L.verbose)
        // The timestamp is moved 10 s forward so that the file counts as changed; the reload must
        // then show within the next 5000 ms of advance.
        File(Config.CONF).apply { writeText("verbose=0\nsocket_name=other\n"); setLastModified(lastModified() + 10_000) }
        host.advance(5000)
        assertFalse(L.verbose)
        // Exactly one reload line, with poll back at 250 because the new file has no poll_ms, and
        // one separate line for the socket name change.
        assertEquals(1, host.lines("配置已重载: enabled=true poll=250 socket=true file=true verbose=false").size)
        assertEquals(1, host.lines("socket_name 已变更").size)
    }

    @Test
    fun debugLinesOnlyWhileVerbose() {
        // With verbose off, no D/ lines appear, while the info and error lines still do.
        val quiet = Host("verbose=0\n").start()
        quiet.focus("com.example.a")
        L.e("error line")
        assertTrue(quiet.lines("D/SchedBrain").isEmpty())
        assertEquals(1, quiet.lines("I/SchedBrain: 引擎启动").size)
        assertEquals(1, quiet.lines("E/SchedBrain: error line").size)

        val loud = Host("verbose=1\n").start()
        loud.focus("com.example.a")
        assertEquals(1, loud.lines("D/SchedBrain: → TOP com.example.a").size)
    }
}
