/*
 * Collects screen state, the top package, refresh-rate guard status and whether any listed game
 * process is running, and passes each to a Sink. start() loads Config, creates the Sink, installs
 * Xposed hooks on activity-task, window and display-power classes, tries to register the
 * refresh-rate guard, and then starts a background ticker. Hook callbacks push events as they
 * happen, while the ticker re-polls screen and foreground and runs its timed jobs: heartbeat, a 5s
 * config reload, guard retry or correction, power sampling and a 30s game-process check. Every
 * source is looked up by reflection and cached in a field once found, with fallbacks tried in a
 * fixed order. The hooked counter, raised by each hook group that attaches, stretches the poll
 * interval.
 */
package com.galdalix.schedbrain

import android.app.ActivityManager
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.Display
import io.github.libxposed.api.XposedInterface
import java.io.File
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

/**
 * 引擎：在 system_server 内收集屏幕态、前台包、刷新率守卫与游戏进程状态，交给 [Sink] 送出。
 * 同一类信息有多条来源，按顺序自动回退：
 *  · 屏幕态   —— DisplayPowerController hook / 轮询，回退 PowerManagerInternal 与 IPowerManager binder
 *  · 前台包   —— 焦点栈 hook 第一时间 + RootWindowContainer / ATMI 顶部活动兜底轮询
 *  · 存活心跳 —— 按 beatMs 周期发送
 */
class Engine(private val xp: XposedInterface, private val cl: ClassLoader) {

    /**
     * Candidate names for the power manager local service; pollScreen tries them in this order,
     * and the first that loads and yields a non-null service wins.
     */
    companion object {
        private val PMI_CLASSES = arrayOf(
            "android.os.PowerManagerInternal",
            "com.android.server.power.PowerManagerInternal",
        )
    }

    /**
     * Assigned in start() and replaced as a whole by reloadConfig; reading it before start()
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var cfg: Config
    /**
     * Created once in start(); its lambda reads the cfg field each time it is invoked, so it sees
     * configs swapped in by reloadConfig without the Sink being rebuilt.
     */
    private lateinit var sink: Sink
    /**
     * Built in start(); the ticker samples it only while cfg.powerStats is on.
     */
    private var power: PowerCollector? = null
    /**
     * Last-modified time of Config.CONF at the last load; reloadConfig compares against it.
     */
    private var cfgStamp = 0L
    /**
     * Uptime of the last reload check, which gates the 5s reload cadence.
     */
    private var lastCfgAt = 0L

    // 屏幕态
    @Volatile private var dpcRef: Any? = null
    /**
     * Power manager local service, resolved lazily by pollScreen; pmSource records which
     * PMI_CLASSES name produced it, for the status line.
     */
    private var pmInternal: Any? = null
    /**
     * Cached isInteractive method; once set, pollScreen skips the method search.
     */
    private var pmIsInteractive: Method? = null
    private var pmSource: String? = null

    // 前台
    private var rootContainer: Any? = null
    /**
     * Cached getTopResumedActivity method for rootContainer, which is filled by the systemReady
     * hook or by the resumeFocusedTasksTopActivities hook.
     */
    private var rootTopResumed: Method? = null
    private var atmInternal: Any? = null
    /**
     * Becomes true only together with a successful lookup, so while atmInternal is null the lookup
     * is retried on every foreground poll.
     */
    private var atmProbeDone = false

    /**
     * Counts hook groups that attached at least one method: systemReady, the four in
     * hookForeground and the two in hookScreen, for at most 7. At 3 or more, the poll interval is
     * floored at 1s.
     */
    private var hooked = 0
    /**
     * Starting at 0 makes the first tick send a beat whenever uptime already exceeds beatMs.
     */
    private var lastBeatAt = 0L
    private var lastPowerAt = 0L
    /**
     * Starting at 0 means the first tick runs refreshGameProc at once, because uptime is far past
     * 30000 by then.
     */
    private var lastGameAt = 0L
    // 粗游戏进程（gameproc 定时状态）
    private val gamePkgs = HashSet<String>()
    /**
     * mtime of cfg.gamesFile at the last load, 0 when the file is missing; a file that is missing
     * on the first check is never parsed, and gamePkgs stays empty.
     */
    private var gamesStamp = 0L
    // 进程枚举来源轮询：首选失效就按固定顺序向后探活，找到第一条真正能枚举的
    private var procSourceName: String? = null
    /**
     * Index into procSources of the last source that worked; the next search starts there.
     */
    private var procIdx = 0
    /**
     * Only results from the /proc scan are cached here; the other sources are re-run on each call.
     */
    private var procListCache: List<String>? = null
    private var procListAt = 0L
    /**
     * Limits the all-sources-failed message to once a minute.
     */
    private var procAllFailLoggedAt = 0L
    /**
     * A named enumerator whose run returns null when it cannot be used; runningProcessNames also
     * treats fewer than 10 names as unusable.
     */
    private class ProcSource(val name: String, val run: () -> List<String>?)
    /**
     * Built on first use; list order is the fallback order, and runningProcessNames treats the
     * last entry (/proc) specially.
     */
    private val procSources: List<ProcSource> by lazy { buildList {
        // Asks the ActivityManager obtained through the current ActivityThread for running app
        // processes; any reflective step that returns null makes the source yield null.
        add(ProcSource("activity-manager") {
            val at = Reflect.cls("android.app.ActivityThread", cl) ?: return@ProcSource null
            val thread = Reflect.method(at, "currentActivityThread")?.invoke(null)
                ?: return@ProcSource null
            val am = Reflect.method(thread.javaClass, "getSystemService", String::class.java)
                ?.invoke(thread, Context.ACTIVITY_SERVICE) as? ActivityManager ?: return@ProcSource null
            am.runningAppProcesses?.map { it.processName }
        })
        // Walks from the ActivityManagerInternal local service to its outer service, then into the
        // process list's name map, reading keys by index through size and keyAt so the concrete
        // map type does not need to be known.
        add(ProcSource("process-list") {
            val ami = Reflect.localService("android.app.ActivityManagerInternal", cl)
                ?: return@ProcSource null
            // this$0 is the outer-instance field of an inner class, so this step works only when
            // the local service object is an inner class of the manager service.
            val ams = Reflect.readField(ami, "this\$0") ?: return@ProcSource null
            val processList = Reflect.readField(ams, "mProcessList") ?: return@ProcSource null
            val names = Reflect.readField(processList, "mProcessNames") ?: return@ProcSource null
            val map = Reflect.readField(names, "mMap") ?: return@ProcSource null
            val sizeMethod = Reflect.method(map.javaClass, "size") ?: return@ProcSource null
            val keyAt = Reflect.method(map.javaClass, "keyAt", Int::class.javaPrimitiveType!!)
                ?: return@ProcSource null
            // If size does not come back as an Int, the source yields null.
            val size = sizeMethod.invoke(map) as? Int ?: return@ProcSource null
            (0 until size).mapNotNull { keyAt.invoke(map, it) as? String }
        })
        // 走 IActivityManager binder 直调
        add(ProcSource("iactivitymanager") {
            val amc = Reflect.cls("android.app.ActivityManager", cl) ?: return@ProcSource null
            val iam = Reflect.invokeStatic(amc, "getService") ?: return@ProcSource null
            val m = iam.javaClass.methods.firstOrNull { it.name == "getRunningAppProcesses" && it.parameterTypes.isEmpty() }
                ?: return@ProcSource null
            // setAccessible lets invoke proceed even when the implementing class is not public.
            m.isAccessible = true
            val list = m.invoke(iam) as? List<*> ?: return@ProcSource null
            list.mapNotNull { (it?.let { p -> Reflect.readField(p, "processName") }) as? String }
        })
        // 最后兜底：直接读 /proc，进程名取 cmdline
        add(ProcSource("proc") {
            val procDir = File("/proc")
            // File.list returns null when /proc cannot be read, which makes this source yield
            // null.
            val entries = procDir.list() ?: return@ProcSource null
            val names = mutableListOf<String>()
            for (entry in entries) {
                // Only numeric entries are process directories; names such as self are skipped.
                entry.toIntOrNull() ?: continue
                try {
                    val cmdline = File(procDir, "$entry/cmdline").readText().substringBefore('\u0000')
                    if (cmdline.isNotEmpty()) names.add(cmdline)
                } catch (_: Throwable) { /* 进程已结束等瞬态失败单条跳过 */ }
            }
            // Returned even when short; the caller applies the 10-name threshold.
            names
        })
    } }

    // 刷新率守卫：目标值与开关来自 cfg.refreshFile，被改写时写回
    private var refreshRate = 0
    /**
     * True only when the file enables the guard and the rate is positive; loadRefreshConf
     * recomputes both values together.
     */
    private var refreshEnabled = false
    /**
     * Running total of settings keys rewritten, sent with every emitGuard.
     */
    private var rateFixCount = 0
    /**
     * -1 matches neither a real mtime nor the 0 used for a missing file, so the first
     * loadRefreshConf always parses.
     */
    private var refreshStamp = -1L

    /**
     * Order matters: cfg must exist before the Sink, the Sink before anything that reports through
     * it (the guard's ctxDiag included), and the ticker comes last so its first run already sees
     * the power collector and the guard state.
     */
    fun start() {
        cfg = Config.load()
        L.verbose = cfg.verbose
        // Seeding the stamp keeps the first reloadConfig from loading the unchanged file again.
        cfgStamp = stamp()
        sink = Sink { cfg }
        sink.start()

        hookAtmsReady()           // 拿 RootWindowContainer
        hookForeground()          // 焦点栈 hook
        hookScreen()              // 屏幕态 hook

        // If no Context is available yet, guardRegistered stays false and the ticker retries every
        // 20s.
        tryGuardInstall()         // 刷新率守卫
        power = PowerCollector(cfg.powerMs.toLong(), PowerCollector.DEFAULT_FILE)
        startTicker()
        L.i("引擎启动: poll=${cfg.pollMs}ms hooked=$hooked socket=${cfg.useSocket} file=${cfg.useFile}")
    }

    // ───────── 调度公共 ─────────

    /** 轮询间隔：hook 足够多时主要靠事件，轮询间隔至少 1s */
    private fun pollIntervalMs(): Long =
        if (hooked >= 3) maxOf(cfg.pollMs.toLong(), 1000L) else cfg.pollMs.toLong()

    /**
     * Set by a successful guard install or by fixRefresh, so the four-step search in systemContext
     * runs only until one step succeeds.
     */
    private var cachedCtx: Context? = null
    /**
     * Returns the first Context found by four independent attempts. Each attempt sits in its own
     * try, so an exception moves on to the next one, and every outcome goes through ctxDiag. The
     * result is null only when all four fail.
     */
    private fun systemContext(): Context? {
        // 依次尝试：ActivityThread 当前实例 → ActivityThread.systemMain() → AMS.mContext → AppGlobals
        try {
            val at = Reflect.cls("android.app.ActivityThread", cl)
                ?.let { Reflect.method(it, "currentActivityThread") }?.invoke(null)
            if (at == null) ctxDiag("ActivityThread.currentActivityThread()=null")
            else {
                // getSystemContext is tried before getSystemUiContext; the first one that returns
                // a Context is used.
                for (m in arrayOf("getSystemContext", "getSystemUiContext")) {
                    (Reflect.method(at.javaClass, m)?.invoke(at) as? Context)?.let { ctxDiag("上下文来源: ActivityThread.$m"); return it }
                }
                ctxDiag("ActivityThread 上 getSystemContext/getSystemUiContext 都不可用")
            }
        } catch (t: Throwable) { ctxDiag("① 失败 ${t.javaClass.simpleName}: ${t.message}") }
        try {
            val sysThread = Reflect.cls("android.app.ActivityThread", cl)?.let { Reflect.invokeStatic(it, "systemMain") }
            (sysThread?.let { Reflect.method(it.javaClass, "getSystemContext") }?.invoke(sysThread) as? Context)?.let {
                ctxDiag("上下文来源: ActivityThread.systemMain().getSystemContext()"); return it
            }
            ctxDiag("② systemMain 路径没拿到 Context")
        } catch (t: Throwable) { ctxDiag("② 失败 ${t.javaClass.simpleName}: ${t.message}") }
        try {
            val ami = Reflect.localService("android.app.ActivityManagerInternal", cl)
            // Same this$0 outer-instance step as the process-list source, reaching the manager
            // service's mContext.
            val ams = ami?.let { Reflect.readField(it, "this\$0") }
            (ams?.let { Reflect.readField(it, "mContext") } as? Context)?.let {
                ctxDiag("上下文来源: ActivityManagerService.mContext"); return it }
            ctxDiag("③ AMS.mContext 读不到（ami=${ami != null} ams=${ams != null}）")
        } catch (t: Throwable) { ctxDiag("③ 失败 ${t.javaClass.simpleName}: ${t.message}") }
        try {
            (Reflect.cls("android.app.AppGlobals", cl)?.let { Reflect.invokeStatic(it, "getInitialApplication") } as? Context)?.let {
                ctxDiag("上下文来源: AppGlobals.getInitialApplication()"); return it
            }
            ctxDiag("④ AppGlobals 返回 null")
        } catch (t: Throwable) { ctxDiag("④ 失败 ${t.javaClass.simpleName}: ${t.message}") }
        return null
    }

    private fun ctxDiag(msg: String) {
        // sink.diag is wrapped so a throw from it can never break the context search that called
        // it.
        L.i("[ctx] $msg"); try { sink.diag("ctx $msg") } catch (_: Throwable) {}
    }

    // ───────── 刷新率守卫 ─────────
    /** ContentObserver + 轮询兜底：刷新率相关设置键被改走时写回目标值 */

    private var guardRegistered = false
    /**
     * Uptime of the last install attempt; the ticker retries 20s after it while the guard is
     * unregistered.
     */
    private var guardAttemptAt = 0L
    private var guardAttempts = 0
    /**
     * Text for the status line: why the last attempt failed, or "已注册" once registered.
     */
    private var guardReason = "未尝试"
    /**
     * Moves only when a write actually happened, so the 800ms hold-off follows real corrections,
     * not every call.
     */
    private var lastGuardFixAt = 0L
    /**
     * Sets the 5s cadence of ticker-driven fixRefresh calls once the guard is registered.
     */
    private var lastPollFixAt = 0L
    /**
     * Main-looper handler; the observer callbacks and the debounced fixRefresh run on it.
     */
    private var guardHandler: Handler? = null

    /**
     * Each namespace and key pair is both observed and rewritten; "secure" and "system" choose
     * Settings.Secure and Settings.System, and any other value falls through to Settings.Global.
     */
    private val guardKeys = listOf(
        Triple("secure", "miui_refresh_rate", 1),
        Triple("secure", "peak_refresh_rate", 1),
        Triple("secure", "user_refresh_rate", 1),
        Triple("system", "miui_refresh_rate", 1),
        Triple("system", "peak_refresh_rate", 1),
        Triple("system", "user_refresh_rate", 1),
        Triple("global", "user_preferred_refresh_rate", 1),
    )

    /** 读刷新率配置（文件未变则跳过）：行格式 key=value，# 后为注释，认 rate 与 enabled */
    private fun loadRefreshConf() {
        val f = File(cfg.refreshFile)
        // A missing file gives 0, so a file seen as missing is not reparsed until it reappears.
        val ver = if (f.exists()) f.lastModified() else 0L
        if (ver == refreshStamp) return
        // The stamp is updated before parsing, so a read that fails is not retried until the file
        // changes again.
        refreshStamp = ver
        var rate = 0
        var enabled = false
        try {
            // For a deleted file, forEachLine throws and the exception is swallowed, leaving rate
            // 0 and the guard off.
            f.forEachLine { raw ->
                val line = raw.substringBefore('#').trim()
                val eq = line.indexOf('=')
                // eq <= 0 drops lines with no '=' and lines with an empty key, such as "=60".
                if (eq <= 0) return@forEachLine
                val key = line.substring(0, eq).trim().lowercase()
                val value = line.substring(eq + 1).trim()
                // An unparsable rate becomes 0, which disables the guard; when a key repeats, the
                // later line wins.
                if (key == "rate") rate = value.toIntOrNull() ?: 0
                else if (key == "enabled") enabled = value == "1" || value.equals("true", true)
            }
        } catch (_: Throwable) {}
        // Examples: rate=120 with enabled=true gives 120 and enabled; rate=2000 is clamped to
        // 1000; rate=-5 becomes 0, and the next line then disables the guard.
        refreshRate = rate.coerceIn(0, 1000)
        refreshEnabled = enabled && refreshRate > 0
        L.i("刷新率守卫: enabled=$refreshEnabled rate=$refreshRate (${cfg.refreshFile})")
    }

    /** 安装守卫；未成功时由 ticker 每 20s 重试，超过 30 次后不再记录重试日志 */
    private fun tryGuardInstall() {
        // Stamped before the attempt, so the 20s retry gap counts from the start of this try.
        guardAttemptAt = SystemClock.uptimeMillis()
        guardAttempts++
        val wasRegistered = guardRegistered
        installRefreshGuard()
        val ok = guardRegistered
        if (ok || guardAttempts > 30) {
            // The success message is issued only on the transition from unregistered to
            // registered.
            if (!wasRegistered && ok) L.i("刷新率守卫: 第 $guardAttempts 次尝试成功")
        } else L.i("刷新率守卫: 第 $guardAttempts 次安装未成功（$guardReason），20s 后重试")
    }

    /**
     * Reloads the conf, finds a Context, and registers one shared observer on every guard key;
     * guardRegistered becomes true only when the whole registration loop completes without
     * throwing.
     */
    private fun installRefreshGuard() {
        loadRefreshConf()
        val ctx = systemContext()
        if (ctx == null) {
            guardReason = "无 Context"
            L.i("[-] 刷新率守卫: 拿不到 system context，保持 daemon 兜底重放")
            try { sink.diag("guard 注册失败: 无 Context（见上面 ctx 诊断）") } catch (_: Throwable) {}
            return
        }
        cachedCtx = ctx
        // Main-looper handler, so the observer callbacks and the delayed fix run on the main
        // thread, not on the ticker thread.
        val h = Handler(Looper.getMainLooper())
        guardHandler = h
        // One observer instance serves all seven keys, so a change to any of them feeds the same
        // debounce.
        val obs = object : ContentObserver(h) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                // 连续改写合并成一次写回
                guardHandler?.removeCallbacks(fixRefreshRunnable)
                guardHandler?.postDelayed(fixRefreshRunnable, 350)
            }
        }
        try {
            for ((ns, key, _) in guardKeys) {
                val uri = when (ns) {
                    "secure" -> Settings.Secure.getUriFor(key)
                    "system" -> Settings.System.getUriFor(key)
                    else -> Settings.Global.getUriFor(key)
                }
                // With notifyForDescendants false, only changes to this exact key URI trigger
                // onChange.
                ctx.contentResolver.registerContentObserver(uri, /*notifyForDescendants*/ false, obs)
            }
            guardRegistered = true
            guardReason = "已注册"
            L.i("[+] 刷新率守卫已注册（${guardKeys.size} 个键）")
            // Reports the guard as active (1) together with the current correction total.
            sink.emitGuard(1, rateFixCount)
        } catch (t: Throwable) {
            guardReason = "注册异常 ${t.javaClass.simpleName}: ${t.message}"
            L.i("[-] 刷新率守卫注册失败: ${t.javaClass.simpleName}: ${t.message}")
            try { sink.diag("guard 注册失败: ${t.javaClass.simpleName}: ${t.message}") } catch (_: Throwable) {}
        }
    }

    /**
     * A single shared instance is required because removeCallbacks in the observer cancels only
     * this exact Runnable.
     */
    private val fixRefreshRunnable = Runnable { fixRefresh() }

    /**
     * Synchronized because it is reached from the main-looper observer path and from the ticker
     * thread, and both update the same stamps and counters.
     */
    @Synchronized private fun fixRefresh() {
        // Reloading here lets edits to the refresh file take effect without re-registering the
        // guard.
        loadRefreshConf()
        if (!refreshEnabled || refreshRate <= 0) return
        // 距上次写回不足 800ms 不再写
        if (SystemClock.uptimeMillis() - lastGuardFixAt < 800) return
        // Prefers the cached Context and caches a newly found one; without a Context nothing is
        // written.
        val ctx = cachedCtx ?: systemContext()?.also { cachedCtx = it } ?: return
        val cr = ctx.contentResolver
        // 先读后写，已是目标值的键不重写（否则写入又触发观察者）
        var fixed = 0
        for ((ns, key, _) in guardKeys) {
            // -1 stands for absent or unreadable; it never equals a positive target rate, so a
            // missing key gets written.
            val cur = try { when (ns) {
                "secure" -> Settings.Secure.getInt(cr, key, -1)
                "system" -> Settings.System.getInt(cr, key, -1)
                else -> Settings.Global.getInt(cr, key, -1)
            } } catch (_: Throwable) { -1 }
            if (cur == refreshRate) continue
            // A write counts as successful when putInt returns without throwing.
            val ok = try { when (ns) {
                "secure" -> Settings.Secure.putInt(cr, key, refreshRate)
                "system" -> Settings.System.putInt(cr, key, refreshRate)
                else -> Settings.Global.putInt(cr, key, refreshRate)
            }; true } catch (_: Throwable) { false }
            if (ok) fixed++
        }
        // Example: if three of the seven keys differ from 120, fixed is 3 and rateFixCount grows
        // by 3.
        if (fixed > 0) {
            lastGuardFixAt = SystemClock.uptimeMillis(); rateFixCount += fixed
            L.i("刷新率守卫: 被改回，已写回 ${refreshRate}Hz（${fixed} 个键，累计 $rateFixCount）")
            sink.emitGuard(1, rateFixCount)
        }
    }

    // ───────── 调度 ─────────

    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * Runs one self-reposting Runnable on a background HandlerThread, first 800ms after start and
     * then every pollIntervalMs(). Each job has its own uptime gate, so it runs at its cadence but
     * only on tick boundaries: with pollMs 2000, a 5000ms gate next fires at the third tick after
     * it last ran.
     */
    private fun startTicker() {
        val t = HandlerThread("sb-tick", Process.THREAD_PRIORITY_BACKGROUND).also { it.start() }
        thread = t
        handler = Handler(t.looper).also { h ->
            h.postDelayed(object : Runnable {
                override fun run() {
                    // One timestamp per tick is shared by every gate below.
                    val now = SystemClock.uptimeMillis()
                    try {
                        // When the config is disabled, only screen and foreground polling stop;
                        // heartbeat, reload, guard, power and game-process jobs keep running.
                        if (cfg.enabled) {
                            // 屏幕态拉取兜底
                            pollScreen()
                            // 前台轮询兜底，补 hook 漏报
                            pollForeground()
                        }
                        // 存活心跳：无状态变化也发
                        if (now - lastBeatAt >= cfg.beatMs) { lastBeatAt = now; sink.beat() }
                        if (now - lastCfgAt >= 5000L) { lastCfgAt = now; reloadConfig() }
                        // 守卫未注册时 20s 重试安装；已注册则 5s 定时纠偏
                        if (!guardRegistered) { if (now - guardAttemptAt >= 20000L) tryGuardInstall() }
                        else if (now - lastPollFixAt >= 5000L) { lastPollFixAt = now; fixRefresh() }
                        // 能耗统计：每 powerMs 采一次样
                        if (cfg.powerStats) {
                            val p = power
                            if (p != null && now - lastPowerAt >= cfg.powerMs) {
                                lastPowerAt = now
                                // Passes the Sink's currentTop and currentScreen values to the
                                // collector for this sample.
                                p.tick(sink.currentTop, sink.currentScreen)
                            }
                        }
                        // 粗游戏进程状态：30s 一次
                        if (now - lastGameAt >= 30000L) { lastGameAt = now; refreshGameProc() }
                        // 每 60 秒一行状态诊断
                        if (now - lastDiagAt >= 60000L) {
                            lastDiagAt = now
                            // Summarises every source: the power service name, root container,
                            // hook count, process source, guard state and reason, correction total
                            // and the current interval.
                            sink.diag("status ${sink.statusLine()} pmi=${pmSource ?: "未获取"} root=${rootContainer?.let { "ok" } ?: "null"} hooked=$hooked proc=${procSourceName ?: "-"} guard=$guardRegistered($guardReason) ratefix=$rateFixCount poll=${pollIntervalMs()}ms")
                        }
                    } catch (t: Throwable) { L.e("tick 异常", t) }
                    // Reposting after the try keeps the ticker alive even when a step throws; the
                    // interval is recomputed each time, so a changed pollMs or a new hook count
                    // applies to the next post.
                    handler?.postDelayed(this, pollIntervalMs())
                }
            }, 800)
        }
    }

    /**
     * Uptime of the last status line, which gates the 60s diagnostics.
     */
    private var lastDiagAt = 0L

    /** 读游戏包名列表（文件未变则跳过），每行一个包名，# 后为注释 */
    private fun loadGamesIfNeeded() {
        val f = File(cfg.gamesFile)
        val ver = if (f.exists()) f.lastModified() else 0L
        // An unchanged mtime, or one still 0 for a missing file, keeps the current set as it is.
        if (ver == gamesStamp) return
        gamesStamp = ver
        // Cleared before reparsing so that removed entries disappear; a failed read then leaves
        // the set empty.
        gamePkgs.clear()
        try { f.forEachLine { val p = it.substringBefore('#').trim(); if (p.isNotEmpty()) gamePkgs.add(p) } } catch (_: Throwable) {}
        L.i("游戏列表: ${gamePkgs.size} 个包 (${cfg.gamesFile})")
    }

    /** 依次尝试各进程表来源，成功的来源记住顺位；/proc 扫描结果缓存 2 分钟 */
    private fun runningProcessNames(): List<String>? {
        // Searches the sources as a ring starting from the last good one and returns the first
        // list with at least 10 names.
        val all = procSources
        // /proc 在末尾作兜底，不作为起点
        val start = if (procIdx >= all.size - 1) 0 else procIdx
        for (attempt in all.indices) {
            val idx = (start + attempt) % all.size
            val src = all[idx]
            // The last index is the /proc scan.
            val isProc = idx == all.size - 1
            val cached = procListCache
            // Within 2 minutes of a scan, the cached /proc list is returned without rescanning,
            // though the earlier sources in the ring were already tried first.
            if (isProc && cached != null && SystemClock.uptimeMillis() - procListAt < 120_000) {
                if (procSourceName != src.name) { procSourceName = src.name; procIdx = idx; L.i("[+] 进程表来源: ${src.name}（缓存，${cached.size} 个进程）") }
                return cached
            }
            val list = try { src.run() } catch (_: Throwable) { null }
            // A list with fewer than 10 names is handled like a failure, and the next source is
            // tried.
            if (list != null && list.size >= 10) {
                if (isProc) { procListCache = list; procListAt = SystemClock.uptimeMillis() }
                if (procSourceName != src.name) { procSourceName = src.name; procIdx = idx; L.i("[+] 进程表来源: ${src.name}（${list.size} 个进程）") }
                return list
            }
        }
        // procSourceName is cleared so the next working source is logged again.
        if (procSourceName != null) { L.i("[-] 进程表来源 $procSourceName 失效，换下一个"); procSourceName = null }
        val t = SystemClock.uptimeMillis()
        // Limited to one message per 60s while every source keeps failing.
        if (t - procAllFailLoggedAt > 60_000) { procAllFailLoggedAt = t; L.i("[-] 所有进程表来源都不可用，gameproc 报 ?（daemon 会自己扫 /proc）") }
        return null
    }

    /** gameproc：-1 无名单或无法枚举进程、0 未命中、1 命中 */
    private fun refreshGameProc() {
        // Reloads the list only if the file changed, then reports -1, 0 or 1 through emitGameProc.
        loadGamesIfNeeded()
        // 空名单直接报 -1，不枚举进程
        if (gamePkgs.isEmpty()) { sink.emitGameProc(-1); return }
        val names = runningProcessNames() ?: run { sink.emitGameProc(-1); return }
        // A process matches a package exactly or as one of its named subprocesses: for com.a.b,
        // "com.a.b" and "com.a.b:push" match, but "com.a.bc" does not.
        val hit = names.any { p -> gamePkgs.any { g -> p == g || p.startsWith("$g:") } }
        sink.emitGameProc(if (hit) 1 else 0)
    }

    /**
     * 屏幕态三级回退：① DisplayPowerController 的 mPowerState.mScreenState → ② PowerManagerInternal.isInteractive
     * → ③ IPowerManager binder 直调（仅在已拿到 PMI 但②无结果时）。
     */
    private fun pollScreen() {
        // ①主源
        rawScreenState()?.let { if (it != Display.STATE_UNKNOWN) { sink.emitScreen(screenOnOf(it), dozeOf(it)); return } }
        // ②PMI.isInteractive
        val pmi = pmInternal ?: run {
            // Each distinct failure message is keyed in pmTried, so it appears once for the life
            // of the process; if no class yields a service, pmInternal stays null and pollScreen
            // returns here.
            for (cls in PMI_CLASSES) {
                val pmClass = Reflect.cls(cls, cl)
                if (pmClass == null) {
                    // 每类诊断只记一次
                    if (pmTried.add("cls:$cls")) L.i("[-] 类不存在: $cls")
                    continue
                }
                val svc = try { Reflect.invokeStatic(Reflect.cls("com.android.server.LocalServices", cl), "getService", pmClass) } catch (t: Throwable) {
                    if (pmTried.add("svc:$cls")) L.i("[-] LocalServices.getService($cls) 抛异常: ${t.javaClass.simpleName}: ${t.message}"); null
                }
                // The first class that yields a service is recorded in both pmInternal and
                // pmSource, and the loop stops.
                if (svc != null) { pmSource = cls; pmInternal = svc; break }
                if (pmTried.add("null:$cls")) L.i("[-] LocalServices 里没有 $cls（可能还没注册）")
            }
            pmInternal?.also { L.i("[+] PowerManagerInternal 已获取: $pmSource") }
        } ?: return
        val screenOn = pmi.let { pm ->
            try {
                // Found once and cached in pmIsInteractive; setAccessible is applied before
                // caching.
                val m = pmIsInteractive ?: pickInteractive(pm.javaClass)
                    ?.apply { isAccessible = true }?.also { pmIsInteractive = it }
                if (m != null) {
                    (if (m.parameterTypes.isEmpty()) m.invoke(pm) else m.invoke(pm, 0)) as? Boolean
                } else {
                    // 无 isInteractive 变体 → 一次性列出候选方法名
                    if (pmTried.add("m:${pm.javaClass.name}")) {
                        // Lists up to 12 distinct public method names mentioning interactive,
                        // powered or wakefulness, issued once per service class to help find an
                        // alternative method.
                        val candidates = try {
                            pm.javaClass.methods.map { it.name }
                                .filter {
                                    it.contains("interactive", true) || it.contains("powered", true) ||
                                            it.contains("wakefulness", true)
                                }.distinct().take(12)
                        } catch (_: Throwable) { emptyList() }
                        L.i("[-] LocalService 无 isInteractive 变体: ${pm.javaClass.name} 候选=$candidates")
                    }
                    null
                }
            } catch (t: Throwable) {
                // Keyed by exception type, so a failure that repeats on every poll produces one
                // message.
                if (pmTried.add("inv:${t.javaClass.simpleName}")) L.i("[-] isInteractive() 调用失败: ${t.javaClass.simpleName}: ${t.message}")
                null
            }
        }
        // ③power binder 直调
        val resolved = screenOn ?: screenFromPowerBinder()
        // Only the on/off value is passed; unlike the DisplayPowerController path, no doze flag is
        // supplied.
        if (resolved != null) sink.emitScreen(resolved)
    }

    /**
     * Matches only public, no-argument methods that return primitive boolean; runCatching turns
     * any throw during the search into null.
     */
    private fun pickInteractive(c: Class<*>): Method? =
        runCatching { c.methods.firstOrNull { it.name == "isInteractive" && it.parameterTypes.isEmpty() && it.returnType == Boolean::class.javaPrimitiveType } }.getOrNull()

    /** 经 ServiceManager 取 power binder，直调 IPowerManager.isInteractive() */
    private fun screenFromPowerBinder(): Boolean? {
        // Gets the raw "power" binder from ServiceManager, wraps it with
        // IPowerManager.Stub.asInterface, then finds and invokes isInteractive reflectively. Any
        // null step returns null, and success is reported once through the binder:ok key.
        return try {
            val binder = Reflect.invokeStatic(Reflect.cls("android.os.ServiceManager", cl), "getService", "power")
                ?: return null
            val stub = Reflect.cls("android.os.IPowerManager\$Stub", cl) ?: return null
            val ip = Reflect.invokeStatic(stub, "asInterface", binder) ?: return null
            val m = ip.javaClass.methods.firstOrNull { it.name == "isInteractive" && it.parameterTypes.isEmpty() && it.returnType == Boolean::class.javaPrimitiveType }
                ?: return null
            m.isAccessible = true
            (m.invoke(ip) as? Boolean)?.also { if (pmTried.add("binder:ok")) L.i("[+] 屏幕状态来源已切到 binder(IPowerManager.isInteractive)") }
        } catch (t: Throwable) {
            if (pmTried.add("binder:${t.javaClass.simpleName}")) L.i("[-] binder isInteractive 失败: ${t.javaClass.simpleName}: ${t.message}")
            null
        }
    }

    /**
     * A concurrent set, because pollScreen runs both on the ticker and inside display-power hook
     * callbacks; add() returning true serves as the once-only gate for each message key.
     */
    private val pmTried: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Stops at the first source whose result emitFrom accepts; the task-manager path is reached
     * only when the root container is missing, throws or yields nothing usable.
     */
    private fun pollForeground() {
        // ① 优先 RootWindowContainer.getTopResumedActivity
        rootContainer?.let { root ->
            try {
                // The method is looked up once and cached for later polls.
                val m = rootTopResumed ?: (Reflect.method(root.javaClass, "getTopResumedActivity")
                    ?.also { rootTopResumed = it })
                if (m != null && emitFrom(m.invoke(root))) return
            } catch (t: Throwable) { L.d("pollForeground#1: ${t.message}") }
        }
        // ② ATMI.getTopActivity / getTopRunningActivity
        try {
            // Looks up the task-manager internal service only while it is still missing.
            if (atmInternal == null && !atmProbeDone) {
                atmInternal = Reflect.localService("com.android.server.wm.ActivityTaskManagerInternal", cl)
                atmProbeDone = atmInternal != null
                if (atmInternal != null) L.i("[+] ActivityTaskManagerInternal 已获取")
            }
            atmInternal?.let { ati ->
                for (name in arrayOf("getTopActivity", "getTopRunningActivity")) {
                    // Every overload of each name is tried, but only three shapes are invoked: no
                    // arguments, a single boolean (passed true) or a single int (passed 0).
                    for (m in ati.javaClass.methods) {
                        if (m.name != name) continue
                        val params = m.parameterTypes
                        val v = when {
                            params.isEmpty() -> safeInvoke(m, ati)
                            params.size == 1 && params[0] == Boolean::class.javaPrimitiveType -> safeInvoke(m, ati, true)
                            params.size == 1 && params[0] == Int::class.javaPrimitiveType -> safeInvoke(m, ati, 0)
                            else -> null
                        }
                        // Returns at the first value that yields a package; otherwise the scan
                        // continues through the remaining overloads and names.
                        if (v != null && emitFrom(v)) return
                    }
                }
            }
        } catch (t: Throwable) { L.d("pollForeground#2: ${t.message}") }
    }

    /**
     * Turns any failure into null, so one bad overload does not end the loop.
     */
    private fun safeInvoke(m: Method, target: Any, vararg args: Any?): Any? = try {
        m.isAccessible = true
        m.invoke(target, *args)
    } catch (_: Throwable) { null }

    /** 从返回值里提顶层包名 → emitTop；返回 true 表已发出（使 poll 能提前结束） */
    private fun emitFrom(v: Any?): Boolean {
        // A null result lets the caller move on to its next source.
        if (v == null) return false
        if (v is String) {
            // A String counts as a package only if it contains a dot: "com.example.app" is sent,
            // "launcher" is not.
            if (v.contains('.') && v.isNotEmpty()) { sink.emitTop(v); return true }
            return false
        }
        // Other objects go through Reflect.packageOf; a null package means nothing is sent.
        val pkg = Reflect.packageOf(v) ?: return false
        sink.emitTop(pkg); return true
    }

    // ───────── hook: ATMS.systemReady → rootContainer ─────────

    /** hook ATMS.systemReady，拿到 RootWindowContainer 供前台轮询 */
    private fun hookAtmsReady() {
        val atmsClass = Reflect.cls("com.android.server.wm.ActivityTaskManagerService", cl)
        if (atmsClass == null) { L.e("找不到 ActivityTaskManagerService，将只依赖事件 hook"); return }
        // systemReady 可能多签名重载，全拦
        var count = 0
        // Uses declaredMethods, so every systemReady overload declared on the class is
        // intercepted, including non-public ones.
        for (m in atmsClass.declaredMethods) if (m.name == "systemReady") {
            try {
                // The interceptor binds the root container before calling proceed, so binding
                // happens before systemReady itself runs; a failed binding is swallowed, so
                // proceed is still reached.
                xp.hook(m).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept { c ->
                    try { bindRootContainer(c.thisObject) } catch (_: Throwable) {}
                    c.proceed()
                }
                count++
            } catch (t: Throwable) { L.i("[!] ATMS.systemReady hook 失败: ${t.message}") }
        }
        // Counts as one hook group however many overloads attached.
        if (count > 0) { hooked++; L.i("[+] ActivityTaskManagerService.systemReady ×$count") }
        else {
            // 用 getMethod 查一下是否存在，写进日志
            val pub = Reflect.method(atmsClass, "systemReady")
            L.e("ATMS.systemReady 未挂上（getMethod 兜底: ${pub?.name ?: "无"}），前台检测改走 ATMI/hook 路径")
        }
    }

    /**
     * The first binding wins, and later calls return at once; the resumeFocusedTasksTopActivities
     * hook can also set the container.
     */
    private fun bindRootContainer(atms: Any?) {
        if (rootContainer != null) return
        // Reads the container from the ATMS instance handed over by the hook.
        val f = Reflect.readField(atms, "mRootWindowContainer")
        if (f == null) { L.e("ATMS 上没有 mRootWindowContainer 字段"); return }
        rootContainer = f
        L.i("[+] RootWindowContainer 已绑定: ${f.javaClass.name}")
    }

    // ───────── hook: 前台焦点栈 ─────────

    private fun hookForeground() {
        // 统一 hook 闭包：参数里碰到 ActivityRecord 就直接发 emitTop
        val doHook: (XposedInterface.Chain) -> Unit = { c ->
            for (a in c.args) if (Reflect.looksLikeActivity(a)) Reflect.packageOf(a)?.let { sink.emitTop(it) }
        }

        // 焦点变化主源
        count(hookAll("com.android.server.wm.DisplayContent", "setFocusedApp", "焦点", doHook))
        // 兜底：新 activity 起/恢复
        count(hookAll("com.android.server.wm.ActivityTaskSupervisor", "realStartActivityLocked", "启动", doHook))
        // Each successful hookAll adds one to hooked, so the four calls here can raise it by up to
        // four. doHook emits every argument that Reflect.looksLikeActivity accepts, so a call with
        // two activity arguments emits twice, and the later one is sent last.
        count(hookAll("com.android.server.wm.ActivityTaskSupervisor", "activityResumedLocked", "恢复", doHook))
        // 恢复兜底：保证 rootContainer 已绑（即使 hookAtmsReady 没拦住）
        count(hookAll("com.android.server.wm.RootWindowContainer", "resumeFocusedTasksTopActivities", "复位") { c ->
            if (rootContainer == null) (c.thisObject)?.let { rootContainer = it; L.i("[+] RootWindowContainer 已绑定(hook): ${it.javaClass.name}") }
            // After binding the hooked instance itself as the root container, the same argument
            // scan runs as for the other hooks.
            doHook(c)
        })
    }


    // ───────── 屏幕态 ─────────

    /**
     * hook DisplayPowerController.updatePowerState / setDisplayState：首次命中时持有实例，
     * 之后读原始屏幕态发出；读不到时退回 pollScreen。
     */
    private fun hookScreen() {
        // The first non-null thisObject becomes dpcRef. The raw state is read straight from it,
        // and only an unknown or unreadable state falls back to the whole pollScreen chain.
        // Because hookAll runs this after the original method, the fields already hold the update
        // that was just made.
        val doHook: (XposedInterface.Chain) -> Unit = { c ->
            c.thisObject?.let { if (dpcRef == null) { dpcRef = it; L.i("[+] DisplayPowerController 实例已持有（轮询与 hook 共用同一来源）") } }
            val raw = rawScreenState()
            if (raw != null && raw != Display.STATE_UNKNOWN) sink.emitScreen(screenOnOf(raw), dozeOf(raw)) else pollScreen()
        }
        // updatePowerState and setDisplayState count as separate hook groups, adding up to two to
        // hooked.
        count(hookAll("com.android.server.display.DisplayPowerController", "updatePowerState", "显示状态", doHook))
        count(hookAll("com.android.server.display.DisplayPowerController", "setDisplayState", "显示状态2", doHook))
    }

    /** 原始 mScreenState：1 OFF / 2 ON / 3 DOZE / 4 DOZE_SUSPEND / 5 VR / 6 ON_SUSPEND（Doze 细档靠它区分） */
    private fun rawScreenState(): Int? {
        // Null until the display-power hook has set dpcRef; a value that is not an Int also gives
        // null.
        val dpc = dpcRef ?: return null
        val ps = Reflect.readField(dpc, "mPowerState") ?: return null
        return Reflect.readField(ps, "mScreenState") as? Int
    }

    /**
     * True only for STATE_DOZE and STATE_DOZE_SUSPEND; these count as screen off.
     */
    private fun dozeOf(raw: Int): Boolean = raw == Display.STATE_DOZE || raw == Display.STATE_DOZE_SUSPEND

    /**
     * Examples: STATE_DOZE (3) gives on false with doze true; STATE_ON_SUSPEND (6) gives on true
     * with doze false; STATE_OFF gives false for both.
     */
    private fun screenOnOf(raw: Int): Boolean =
        when (raw) {
            Display.STATE_ON, Display.STATE_VR, Display.STATE_ON_SUSPEND -> true
            else -> false
        }

    /**
     * Maps the raw state to true, false or null for any other value; isPowered on mPowerState is
     * asked only when mScreenState cannot be read as an Int.
     */
    private fun screenFromDisplayPowerController(obj: Any): Boolean? {
        val ps = Reflect.readField(obj, "mPowerState") ?: return null
        (Reflect.readField(ps, "mScreenState") as? Int)?.let { s ->
            return when (s) { Display.STATE_ON, Display.STATE_VR, Display.STATE_ON_SUSPEND -> true; Display.STATE_OFF, Display.STATE_DOZE, Display.STATE_DOZE_SUSPEND -> false; else -> null }
        }
        try {
            (Reflect.method(ps.javaClass, "isPowered")?.invoke(ps) as? Boolean)?.let { return it }
        } catch (_: Throwable) {}
        return null
    }

    // ───────── hook 小工具 ─────────

    private fun count(ok: Boolean) { if (ok) hooked++ }

    /** 对某类的所有同名方法挂 after 回调；返回是否至少挂上一个 */
    private fun hookAll(className: String, methodName: String, tag: String,
                        after: (XposedInterface.Chain) -> Unit): Boolean {
        val cls = Reflect.cls(className, cl)
        if (cls == null) { L.i("[-] 类不存在: $className"); return false }
        // declaredMethods covers only methods declared on this class, not inherited ones; any
        // reflection failure is treated as no matching methods.
        val methods = runCatching { cls.declaredMethods.filter { it.name == methodName } }.getOrDefault(emptyList())
        if (methods.isEmpty()) { L.i("[-] $className 无方法 $methodName"); return false }
        var ok = 0
        for (m in methods) {
            try {
                // proceed runs first and the callback runs in finally, so the callback sees the
                // state after the call even when the original throws; the callback's own
                // exceptions are swallowed.
                xp.hook(m).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept { c ->
                    try { c.proceed() } finally { try { after(c) } catch (_: Throwable) {} }
                }
                ok++
            } catch (t: Throwable) {
                // The parameter count in the message tells overloads apart.
                L.i("[!] $className.$methodName(${m.parameterTypes.size}) 挂载失败: ${t.message}")
            }
        }
        if (ok > 0) L.i("[+] $className.$methodName ×$ok ($tag)")
        // True when at least one overload attached, which is what count() adds to hooked.
        return ok > 0
    }

    // ───────── 运行期配置同步（5s 节拍）─────────

    private fun stamp(): Long = runCatching {
        // Any failure collapses to 0, the same value as a missing file.
        val f = File(Config.CONF); if (f.exists()) f.lastModified() else 0L
    }.getOrDefault(0L)

    private fun reloadConfig() {
        try {
            // 0 means the file is missing or unreadable, and the current config is kept rather
            // than reset.
            val s = stamp(); if (s == 0L || s == cfgStamp) return
            // cfgStamp is updated before Config.load, so a load that throws is not retried until
            // the file changes again; hooks and the guard are not re-installed, and only code that
            // reads cfg later sees the new values.
            cfgStamp = s; val old = cfg; cfg = Config.load(); L.verbose = cfg.verbose
            L.i("配置已重载: enabled=${cfg.enabled} poll=${cfg.pollMs} socket=${cfg.useSocket} file=${cfg.useFile} verbose=${cfg.verbose}")
            // socket_name 改名只能重启 system_server 生效，这里只记一行
            if (old.socketName != cfg.socketName)
                L.i("socket_name 已变更，需重启 system_server 才生效（当前仍用 @${old.socketName}）")
        } catch (e: Throwable) { L.e("重载配置失败", e) }
    }
}
