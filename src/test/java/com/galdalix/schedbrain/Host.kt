package com.galdalix.schedbrain

import android.os.HandlerThread
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import standin.Framework
import java.io.File
import java.time.Duration

/** The host's part for the tests: a clean /data/system/schedbrain, then SchedBrain loaded as LSPosed loads it. */
class Host(conf: String = "", vararg files: Pair<String, String>) {
    val framework = Framework()
    private val cl = javaClass.classLoader!!

    init {
        // system_server runs one engine: the ticker of an earlier host's engine is stopped.
        sbTicks().forEach { it.quit(); it.join() }
        File(Config.DIR).deleteRecursively()
        File(Config.DIR).mkdirs()
        if (conf.isNotEmpty()) File(Config.CONF).writeText(conf)
        for ((name, text) in files) File(Config.DIR, name).writeText(text)
    }

    fun start(processName: String = "system_server"): Host = apply {
        framework.loadModules(processName, processName == "system_server")
        if (processName == "system_server") framework.systemServerStarting(cl)
    }

    fun packageLoaded(pkg: String) = framework.packageLoaded(pkg, cl)

    /** system_server focusing an activity of pkg. */
    fun focus(pkg: String) =
        framework.call("com.android.server.wm.DisplayContent", "setFocusedApp", null, FakeActivityRecord(pkg))

    /** system_server updating the display power state of dpc. */
    fun updatePowerState(dpc: FakeDisplayPowerController) =
        framework.call("com.android.server.display.DisplayPowerController", "updatePowerState", dpc)

    fun lines(text: String) = synchronized(framework.logLines) { framework.logLines.filter { it.contains(text) } }

    /** Advances the engine's clock in steps, letting the main looper and the ticker run each step. */
    fun advance(ms: Long, step: Long = 250) {
        repeat((ms / step).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            tickLooper()?.let { shadowOf(it).idle() }
        }
    }

    private fun sbTicks() =
        Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().filter { it.name == "sb-tick" && it.isAlive }

    private fun tickLooper(): Looper? = sbTicks().singleOrNull()?.looper

    fun state(): Map<String, String> = File(Config.STATE).readLines().filter { !it.startsWith("#") }
        .associate { it.substringBefore(' ') to it.substringAfter(' ') }

    fun brainLog(): String = File(Config.LOG).let { if (it.exists()) it.readText() else "" }
}

/** A system_server activity record, found by its class name and packageName field. */
class FakeActivityRecord(@JvmField val packageName: String)

/** A RootWindowContainer, polled through getTopResumedActivity(). */
class FakeRootWindowContainer(var top: Any?) {
    fun getTopResumedActivity(): Any? = top
}

/** A DisplayPowerController with mPowerState.mScreenState (1 off, 2 on, 3 doze, ...). */
class FakeDisplayPowerController(screenState: Int) {
    class PowerState(@JvmField var mScreenState: Int)
    @JvmField val mPowerState = PowerState(screenState)
}
