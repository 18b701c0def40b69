/*
 * Takes scheduling decisions from the emit methods, drops values that repeat the last one, and
 * sends the rest to the executor. There are two outputs: line signals to one connected
 * local-socket client, and a state file that is replaced on each write. Each last value sits in a
 * volatile field, and the status line, the STATE snapshot and the file are all built from those
 * fields. Call start() first: it prepares the directories, starts the accept thread and writes the
 * first file. Socket lines sent while no client is connected are lost, and a newly connected
 * client gets the full current state at once.
 */
package com.galdalix.schedbrain

import android.net.LocalServerSocket
import android.net.LocalSocket
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import kotlin.text.Charsets

/**
 * 把大脑的判断输出给执行器。两条并行通道（conf 的开关管哪条用）：
 *
 *  1) socket —— LocalServerSocket（名字取自 conf）。执行器连入后按行收信号：
 *       TOP com.x.y      前台变更（与上次相同则不发）
 *       SCREEN 0|1       亮/灭屏
 *       STATE top=… screen=… doze=… …   状态快照（接入时及每次状态变更时发）
 *       PING ts          心跳
 *
 *  2) state 文件（conf 的 file 开关）—— /data/system/schedbrain/state，
 *     内容为"键 值"行（TOP/SCREEN/DOZE/GAMEPROC/GUARD/RATEFIX/TS），原子落盘（写 .tmp + rename）。
 *
 *  3) diag —— verbose 开时写 /data/system/schedbrain/brain.log（调试用）。
 *
 *  — 本模块只向对端写，不读对端发来的数据。
 */
class Sink(private val conf: () -> Config) {
    /**
     * Holds the current state and also serves as the key for dropping repeats; it is never reset
     * to null, so the same package sent again later is still skipped.
     */
    @Volatile private var lastTop: String? = null
    @Volatile private var lastScreen = -1
    private var lastScreenAt = 0L
    @Volatile private var lastDoze = -1
    @Volatile private var lastGameProc = -1   // -1=未知（状态快照字段）
    @Volatile private var lastGuard = -1      // 刷新率守卫开关 -1=未知 0/1
    @Volatile private var lastRateFix = -1    // 刷新率补钉成功次数
    private val lock = Any()
    /**
     * Calls conf() on every read, so toggles such as useSocket, useFile and verbose take effect on
     * the next call without a restart.
     */
    private val c: Config get() = conf()

    fun start() {
        Config.ensureDir()
        Config.ensureDefaultConf()
        if (c.useSocket) startServer()
        writeState()
    }

    // ── socket 通道（服务端）────────────────────────────────
    private var server: LocalServerSocket? = null
    private var client: LocalSocket? = null
    private var out: BufferedWriter? = null
    @Volatile private var connects = 0

    private fun startServer() {
        val name = c.socketName
        try {
            server = LocalServerSocket(name)
            spawn("sb-accept") { acceptLoop() }
            L.i("socket 通道就绪: @$name")
        } catch (t: Throwable) {
            L.e("socket 通道不可用，仅文件通道", t)
            runCatching { server?.close() }
            server = null
        }
    }

    private fun acceptLoop() {
        while (true) {
            // Exits the loop, and ends the thread, if the server is null, accept throws or accept
            // returns null.
            val s = try {
                val srv = server ?: return
                srv.accept()
            } catch (t: Throwable) { L.e("accept 终止", t); return } ?: return
            try {
                // Only one client is kept: a new connection closes the previous writer and socket
                // under the same lock that writeSocket uses, so a write never goes to a
                // half-replaced stream.
                synchronized(lock) {
                    closeClient()
                    client = s
                    out = BufferedWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8))
                }
                connects++
                L.i("执行器已接入（第 $connects 次）")
                // Replays the current state right away, because signals sent before the connection
                // were dropped, not queued.
                pushAll()
            } catch (t: Throwable) {
                L.e("接入处理失败", t)
                closeClientQuietly()
            }
        }
    }

    private fun closeClient() {
        runCatching { out?.close() }; runCatching { client?.close() }; out = null; client = null
    }
    private fun closeClientQuietly() { synchronized(lock) { closeClient() } }

    // ── 决策点调用 ──────────────────────────────────────
    fun emitTop(pkg: String?) {
        if (pkg == null || pkg.isEmpty() || pkg == lastTop) return   // 空或与上次相同则不发
        lastTop = pkg
        emit("TOP $pkg")
        emitState()
    }

    fun emitScreen(on: Boolean, doze: Boolean = false) {
        // Returns early only when both screen and doze match the last values, so a doze-only
        // change still passes and is not held back by the flip limit.
        if ((if (on) 1 else 0) == lastScreen && (if (doze) 1 else 0) == lastDoze) return
        val now = System.currentTimeMillis()
        // 抖动限流：亮/灭状态翻转距上一次变更不足 1s 则丢弃
        if (lastScreen >= 0 && on != (lastScreen == 1) && now - lastScreenAt < 1000L) {
            if (c.verbose) appendLog("DIAG 丢弃抖动 SCREEN ${if (on) 1 else 0}（上一次 $lastScreen，${now - lastScreenAt}ms 前）")
            return
        }
        lastScreen = if (on) 1 else 0; lastDoze = if (doze) 1 else 0; lastScreenAt = now
        emit("SCREEN ${if (on) 1 else 0}")
        emitState()
    }

    /** 游戏进程状态变更 → 状态快照携带 */
    fun emitGameProc(v: Int) { if (v != lastGameProc) { lastGameProc = v; emitState() } }

    /** 刷新率守卫开关 / 刷新率补钉成功计数变更 → 状态快照携带 */
    fun emitGuard(on: Int, fixes: Int) {
        if (on != lastGuard || fixes != lastRateFix) { lastGuard = on; lastRateFix = fixes; emitState() }
    }

    /** 心跳：socket 发 PING；file 模式下重写一次 state 文件（刷新 TS） */
    fun beat() {
        if (c.useSocket) writeSocket("PING ${System.currentTimeMillis()}")
        if (c.useFile) writeState()
    }

    val currentTop: String? get() = lastTop
    val currentScreen: Int get() = lastScreen

    /** 状态快照行（不写入 brain.log） */
    fun statusLine(): String =
        "top=${lastTop ?: "-"} screen=$lastScreen doze=$lastDoze gameproc=$lastGameProc " +
        "guard=$lastGuard ratefix=$lastRateFix links=$connects"

    /** 诊断文案落盘（verbose 开才写；不是发给对端的信号） */
    fun diag(line: String) { if (c.verbose) appendLog("DIAG $line") }

    // ── 输出（仅发信号/写 diag，不记投递结果）──────────────────────
    private fun pushAll() {
        // TOP and SCREEN are sent only when known; STATE and PING are always sent, and the state
        // file is rewritten too.
        lastTop?.let { writeSocket("TOP $it") }
        if (lastScreen >= 0) writeSocket("SCREEN $lastScreen")
        writeSocket(stateLine())
        writeSocket("PING ${System.currentTimeMillis()}")
        writeState()
    }

    /**
     * Negative fields print as "?", the unknown marker that the state file also uses.
     */
    private fun stateLine(): String =
        "STATE top=${lastTop ?: "-"} screen=${if (lastScreen < 0) "?" else lastScreen} " +
            "doze=${if (lastDoze < 0) "?" else lastDoze} gameproc=${if (lastGameProc < 0) "?" else lastGameProc} " +
            "guard=${if (lastGuard < 0) "?" else lastGuard} ratefix=${if (lastRateFix < 0) "?" else lastRateFix} ts=${System.currentTimeMillis()}"

    /**
     * Sends no separate line on its own; emitTop and emitScreen call it after their own signal, so
     * the client gets the signal first and then a snapshot.
     */
    private fun emitState() {
        if (c.useSocket) writeSocket(stateLine())
        if (c.useFile) writeState()
    }

    private fun emit(line: String) {
        if (c.useSocket) writeSocket(line)
        L.d("→ $line")
        if (c.verbose) appendLog(line)
    }

    private fun writeSocket(line: String) {
        synchronized(lock) {
            val w = out ?: return            // 未连接：直接丢弃，不排队
            try { w.write(line); w.write("\n"); w.flush() }
            catch (t: Throwable) { L.i("连接断开（${t.message}），等待重连"); closeClient() }
        }
    }

    /**
     * Synchronized on the Sink instance, the same monitor as appendLog, so file writes and log
     * writes never overlap each other.
     */
    @Synchronized private fun writeState() {
        // 原子落盘：写 .tmp + rename，读者读不到写一半的文件
        try {
            val now = System.currentTimeMillis()
            val body = buildString {
                append("# schedbrain state\n")
                append("TOP ").append(lastTop ?: "").append('\n')
                append("SCREEN ").append(if (lastScreen < 0) "?" else lastScreen).append('\n')
                append("DOZE ").append(if (lastDoze < 0) "?" else lastDoze).append('\n')
                append("GAMEPROC ").append(if (lastGameProc < 0) "?" else lastGameProc).append('\n')
                append("GUARD ").append(if (lastGuard < 0) "?" else lastGuard).append('\n')
                append("RATEFIX ").append(if (lastRateFix < 0) "?" else lastRateFix).append('\n')
                append("TS ").append(now).append('\n')
            }
            val stateF = File(Config.STATE)
            val tmp = File("${Config.STATE}.tmp")
            tmp.writeText(body)
            // If rename fails, for example because the target exists on some filesystems, the old
            // file is deleted and the rename is tried once more.
            if (!tmp.renameTo(stateF)) { stateF.delete(); tmp.renameTo(stateF) }
            runCatching { stateF.setReadable(true, false) }   // 对所有用户可读
        } catch (t: Throwable) { L.d("写状态文件失败: ${t.message}") }
    }

    @Synchronized private fun appendLog(line: String) {
        try {
            val f = File(Config.LOG)
            // The size is checked before appending. Example: a 70000-byte log is cut to its last
            // 200 lines, and then the new line is added.
            if (f.exists() && f.length() > 65536) {   // 超过 64KB 只保留末尾 200 行
                val tail = f.readLines().takeLast(200)
                f.writeText(tail.joinToString("\n", postfix = "\n"))
            }
            f.appendText("[${System.currentTimeMillis()}] $line\n")
        } catch (_: Throwable) { /* 日志失败忽略 */ }
    }

    private fun spawn(name: String, body: () -> Unit) {
        // Errors from the body are logged here instead of ending the process; daemon threads do
        // not keep the JVM alive.
        Thread({ try { body() } catch (t: Throwable) { L.e("$name 线程异常", t) } }, name)
            .apply { isDaemon = true }.start()
    }
}
