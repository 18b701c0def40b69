/*
 * Acts as the executor by connecting to the Unix socket that ShadowLocalServerSocket binds as
 * sched_brain in java.io.tmpdir, then checks what the engine sends over it. On connect it expects
 * a replay of TOP, SCREEN, a STATE summary and a PING, followed by live lines for each event. It
 * also checks that PING lines arrive every beat_ms and that a new client takes over from the old
 * one.
 */
package com.galdalix.schedbrain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.BufferedReader
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Path

@RunWith(RobolectricTestRunner::class)
class SocketTest {
    private class Executor : AutoCloseable {
        /**
         * Connects in the constructor, so the engine must already be started and listening.
         */
        val channel: SocketChannel =
            SocketChannel.open(UnixDomainSocketAddress.of(Path.of(System.getProperty("java.io.tmpdir"), "sched_brain")))
        val reader: BufferedReader = Channels.newReader(channel, Charsets.UTF_8).buffered()
        fun lines(n: Int) = List(n) { reader.readLine() }
        override fun close() = channel.close()
    }

    @Test
    fun replayLiveLinesAndReconnect() {
        val host = Host().start()
        host.focus("com.example.game")
        host.updatePowerState(FakeDisplayPowerController(2))
        val first = Executor()
        val replay = first.lines(4)
        // The replay comes in the order TOP, SCREEN, STATE, PING; gameproc reads ? because no
        // games.conf exists.
        assertEquals(listOf("TOP com.example.game", "SCREEN 1"), replay.take(2))
        assertTrue(replay[2].startsWith("STATE top=com.example.game screen=1 doze=0 gameproc=? guard=1 ratefix=0 ts="))
        assertTrue(replay[3].startsWith("PING "))
        host.focus("com.example.mail")
        assertEquals("TOP com.example.mail", first.reader.readLine())
        assertTrue(first.reader.readLine().startsWith("STATE top=com.example.mail "))

        // A second client takes over: it gets the replay, and the first client reads end of stream
        // (null).
        val second = Executor()
        assertEquals("TOP com.example.mail", second.reader.readLine())
        assertNull(first.reader.readLine())
        second.lines(3)
        // Once the client has closed, the next focus is expected to log one disconnect, and the
        // next client is logged as connection number 3.
        second.close()
        host.focus("com.example.game")
        assertEquals(1, host.lines("连接断开").size)
        Executor().use { assertEquals(listOf("TOP com.example.game", "SCREEN 1"), it.lines(2)) }
        assertEquals(1, host.lines("执行器已接入（第 3 次）").size)
    }

    @Test
    fun heartbeatEveryBeat() {
        // With beat_ms=3000, 7000 ms of advance is expected to bring two more PING lines.
        val host = Host("beat_ms=3000\n").start()
        Executor().use { executor ->
            assertTrue(executor.lines(2).last().startsWith("PING "))
            val ts = host.state()["TS"]
            host.advance(4000)
            // The 2 ms real sleep makes sure that TS in the state file becomes strictly larger
            // than before.
            Thread.sleep(2)
            host.advance(3000)
            executor.lines(2).forEach { assertTrue(it.startsWith("PING ")) }
            assertTrue(host.state()["TS"]!!.toLong() > ts!!.toLong())
            host.focus("com.example.game")
            assertEquals("TOP com.example.game", executor.reader.readLine())
        }
    }
}
