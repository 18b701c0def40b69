/*
 * Tests the module's reaction to the framework callbacks. It expects one load line with the
 * framework's name and version, a scope error and no engine outside system_server, and one engine
 * start from whichever comes first of onSystemServerStarting and onPackageLoaded("android").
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
class ModuleTest {
    @Test
    fun loadLinesAndScopeError() {
        val host = Host().start()
        assertEquals(1, host.lines("I/SchedBrain: SchedBrain 加载: framework=LSPosed stand-in 1.0 (1)").size)
        assertEquals(1, host.lines("进程=system_server isSystemServer=true").size)
        assertTrue(host.lines("作用域错误").isEmpty())

        // In com.android.systemui the module logs a scope error, starts no engine and writes no
        // state file.
        val other = Host().start("com.android.systemui")
        assertEquals(1, other.lines("进程=com.android.systemui isSystemServer=false").size)
        assertEquals(1, other.lines("E/SchedBrain: 作用域错误").size)
        assertTrue(other.lines("引擎启动").isEmpty())
        assertFalse(File(Config.STATE).exists())
    }

    @Test
    fun oneEngineFromEitherCallback() {
        val host = Host().start()
        host.packageLoaded("android")
        assertEquals(1, host.lines("bootstrap via onSystemServerStarting").size)
        assertEquals(1, host.lines("引擎启动").size)

        // A package load other than "android" starts nothing; once "android" has started the
        // engine, a later systemServerStarting adds no second start.
        val late = Host()
        late.framework.loadModules("system_server", true)
        late.packageLoaded("com.example.app")
        assertTrue(late.lines("bootstrap").isEmpty())
        late.packageLoaded("android")
        late.framework.systemServerStarting(javaClass.classLoader!!)
        assertEquals(1, late.lines("bootstrap via onPackageLoaded(android)").size)
        assertEquals(1, late.lines("引擎启动").size)
        assertTrue(File(Config.STATE).exists())
    }
}
