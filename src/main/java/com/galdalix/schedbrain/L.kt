/*
 * Sends each log line under one tag both through the attached libxposed interface and to logcat;
 * before attach, only logcat receives output. Debug lines are dropped unless verbose is set, and
 * errors append the throwable's class and message but no stack trace.
 */
package com.galdalix.schedbrain

import android.util.Log
import io.github.libxposed.api.XposedInterface

/**
 * 日志封装。
 *
 * 双写：
 *  - [io.github.libxposed.api.XposedInterface.log]：经 libxposed 框架输出日志；
 *  - [android.util.Log]：直达 logcat。
 */
object L {
    private const val TAG = "SchedBrain"

    @Volatile
    private var mod: XposedInterface? = null

    /** 由 [SchedBrainModule.onModuleLoaded] 注入 */
    fun attach(m: XposedInterface) { mod = m }

    @Volatile
    var verbose: Boolean = true

    fun i(msg: String) = out(Log.INFO, msg)
    fun d(msg: String) { if (verbose) out(Log.DEBUG, msg) }
    fun e(msg: String, t: Throwable? = null) {
        val full = if (t != null) "$msg | ${t.javaClass.simpleName}: ${t.message}" else msg
        out(Log.ERROR, full)
    }

    /**
     * Each sink is tried separately, so a failure in one still lets the other write.
     */
    private fun out(priority: Int, msg: String) {
        try { mod?.log(priority, TAG, msg) } catch (_: Throwable) {}
        try { Log.println(priority, TAG, msg) } catch (_: Throwable) {}
    }
}
