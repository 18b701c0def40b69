/*
 * Tracks battery drain while discharging, charging the whole system's power at each sample to the
 * current foreground package, or to a separate screen-off bucket, and keeps a JSON snapshot on
 * disk. tick() drives everything: it measures the gap since the last call, estimates stalls,
 * honours a reset marker and the charging state, reads current and voltage from sysfs, drops
 * implausible samples, then updates the per-app totals and per-minute buckets and saves at most
 * once a minute. clearAll() ends a cycle: it archives through archiveCycle() first, then wipes
 * memory and deletes the snapshot. Nothing here synchronizes the mutable fields.
 */
package com.galdalix.schedbrain

import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.math.abs

/**
 * 功耗统计采集器：每个采样 tick 读电流×电压算功率，按前台应用累计。
 *
 * 口径：放电时的系统总功耗（含屏幕等共享部分）。各 App 是按其在前台的时间
 * 累计的功率（即把系统当时的总功率记到当时的前台 App 上），不精确分摊硬件成本；
 * 熄屏时间单独归到熄屏桶、不算到任何 App。
 *
 * 接电超过 1 分钟则归档本轮并清空。数据每分钟最多原子写盘一次，
 * 写入 power.json，历史轮次写入同目录的 power_history.json。
 */
class PowerCollector(
    private val intervalMs: Long,     // 标称采样间隔，用于推断停摆
    private val filePath: String,
) {
    /**
     * Per-package totals. save() and archiveCycle() report the time-weighted mean wms/fgMs, while
     * powerSum/samples would give an unweighted mean.
     */
    private class Acc {
        var fgMs = 0L          // 前台累计时长（毫秒）
        var powerSum = 0.0     // 功率和（瓦），samples 为其计数
        var samples = 0
        var mah = 0.0          // 累计耗电量（毫安时）
        var wms = 0.0          // 功率×时间积分（瓦·毫秒，算平均功率用）
        /**
         * Wall-clock milliseconds. 0 means never set, and such entries are exempt from the 7-day
         * pruning in save().
         */
        var lastSeen = 0L      // 最近一次有功耗归属的时刻（裁剪用）
    }

    /**
     * Keyed in buckets by wall-clock minute number (epoch ms / 60000). Only screen-on samples land
     * here.
     */
    private class Bucket {     // 曲线分钟桶
        var n = 0
        var ms = 0L
        var sumW = 0.0
        var mah = 0.0
        var wms = 0.0        // 功率×时间积分（瓦·毫秒）
        var wh = 0.0         // 该分钟总功耗（瓦时）
        /**
         * -1 means no reading this minute, and save() then falls back to startBatt.
         */
        var batt = -1          // 分钟内最后一次读到的电量%
        val pkgMs = HashMap<String, Long>()   // 该分钟各 App 前台毫秒（取主导应用）
    }

    private val acc = HashMap<String, Acc>()
    /**
     * Insertion order makes the first key the oldest minute. A minute key seen again after a clock
     * jump reuses its entry without moving it.
     */
    private val buckets = LinkedHashMap<Long, Bucket>()
    /**
     * Screen-off bucket: time, mAh, and power×ms, charged to no app.
     */
    private var sbMs = 0L
    private var sbMah = 0.0
    private var sbWms = 0.0
    /**
     * Sum of excess gap time across detected stalls. It is reported only, and never added to any
     * bucket.
     */
    private var lostMs = 0L     // 进程停摆估算掉的时长
    private var lastTickAt = 0L
    private var lastSaveAt = 0L  // 节流用 elapsedRealtime，单调时钟不受时间跳变影响
    private var chargingSince = 0L // 接电开始时刻，>1 分钟整段清空
    private var loggedOnce = false
    private var rawLogs = 0      // 原始采样日志计数（仅前 5 条）
    /**
     * Wall-clock ms, with 0 meaning no valid sample yet this cycle. archiveCycle() skips archiving
     * when it is 0.
     */
    private var cycleStartAt = 0L // 本轮统计起点（首个有效样本时刻）
    private var startBatt = -1    // 本轮起始电量%
    // 历史文件放进 power.json 同目录
    private val historyPath = "${File(filePath).parent ?: Config.DIR}/power_history.json"

    /** 数据重置标记：存在就清空并删除。 */
    private fun checkReset(): Boolean {
        val marker = File(RESET_REQ)
        if (!marker.exists()) return false
        // clearAll() archives the current cycle before wiping, so a reset request still keeps its
        // history record.
        clearAll()
        runCatching { marker.delete() }
        L.i("功耗统计: 已按请求清空")
        return true
    }

    /**
     * 每个采样 tick 调用一次。topPkg 为当前前台包名（null=取不到）。
     * screen=0 即熄屏：功耗归熄屏桶、不记到任何 App。
     */
    fun tick(topPkg: String?, screen: Int = 1) {
        val now = SystemClock.elapsedRealtime()
        val first = lastTickAt == 0L
        // With intervalMs=2000, the first call uses a 2000 ms gap, and later calls use the real
        // elapsed time.
        val gapMs = if (first) intervalMs else now - lastTickAt   // 首次按标称间隔算
        lastTickAt = now
        // 停摆：采样间隔超过 3 倍标称间隔时，把多出的时长记入 lostMs（上限 12 小时）
        if (!first && gapMs > 3L * intervalMs) {
            // Example: interval 2000 and gap 10000 exceed 6000, so lostMs grows by 8000.
            lostMs += (gapMs - intervalMs).coerceIn(0L, 12 * 3_600_000L)
        }
        // A 60 s stall yields span 30000, so one sample never stands for more than 30 s of usage.
        val span = gapMs.coerceIn(500L, 30_000L)        // 前台累计用真实间隔（500ms~30s），不用标称间隔
        // Checked after lastTickAt is updated, so the next tick measures its gap from this one.
        if (checkReset()) return                    // 清后就是新一轮，本 tick 不再统计
        val status = readText(STATUS).orEmpty()
        // 状态非空且不是 Discharging 即视为接电
        val discharging = status.startsWith("Discharging", ignoreCase = true)
        // An unreadable status yields an empty string, which counts as not on power, so sampling
        // continues.
        val onPower = !discharging && status.isNotEmpty()

        if (!loggedOnce) {      // 启动诊断：一行说清状态与口径
            loggedOnce = true
            L.i("功耗统计: 已启动 interval=${intervalMs}ms status=$status discharging=$discharging")
        }
        // No sample is taken while on power. After each clear the timer restarts on the next tick,
        // so a long charge clears every minute or so, but later archives find cycleStartAt=0 and
        // write nothing.
        if (onPower) {
            // 接电：连续超过 1 分钟则归档并清空本轮统计
            if (chargingSince == 0L) chargingSince = now
            else if (now - chargingSince >= CHARGE_CLEAR_MS) {
                L.i("功耗统计: 充电超过 1 分钟，清空上一段统计")
                clearAll()
                chargingSince = 0L
            }
            return
        }
        chargingSince = 0L   // 放电中，重置接电计时
        // The first tick only sets the baseline, because its gap is nominal rather than measured.
        if (first) return     // 首次只记基准时刻

        // 亮屏但取不到前台包名：本 tick 不记
        if (screen != 0 && topPkg.isNullOrEmpty()) return

        val rawCur = readLong(CURRENT) ?: return
        val rawVol = readLong(VOLTAGE) ?: return
        var curMa = abs(rawCur).toDouble()
        // Values above 10000 are taken as µA: 450000 becomes 450 mA, while 800 is kept as 800 mA.
        // The sign is dropped, so either sysfs sign convention works.
        if (abs(rawCur) > 10_000L) curMa /= 1000.0        // 微安 --> 毫安（手机不会到 10A）
        var vol = rawVol.toDouble()
        // Example: 3850000 µV becomes 3.85 V. Values at or below 100000 are assumed to be volts
        // already.
        if (rawVol > 100_000L) vol /= 1_000_000.0           // 微伏 --> 伏
        if (curMa <= 20.0) return      // <=20mA 视为无效，不记
        if (vol < 2.5) return          // 电压须合理

        // 功率 = V × I（W = V × A）
        val power = curMa / 1000.0 * vol
        // Example: 450 mA × 3.85 V gives 1.7325 W.
        if (power > 25.0) return       // 单次>25W 当尖峰丢
        if (power < 0.05) return       // <0.05W 视为无效

        val spanD = span.toDouble()
        // Example: 450 mA over a 2000 ms span gives 450×2/3600 = 0.25 mAh.
        val mahStep = curMa * (spanD / 1000.0) / 3600.0     // mA × 秒 ÷ 3600 = 毫安时
        val spanH = spanD / 3_600_000.0
        // Since mahStep equals curMa×spanH, this rejects samples only when curMa exceeds 20000 mA.
        if (mahStep > 20000.0 * spanH) return   // 当步毫安时超过 20A 等效当尖峰丢

        if (rawLogs < 5) { rawLogs++; L.i("功耗样本: I=${curMa.toInt()}mA V=${vol} dt=${span}ms → ${round3(power)}W") }
        // Backdated by span so the first sample's duration falls inside the cycle. A screen-off
        // sample can also start a cycle.
        if (cycleStartAt == 0L) { cycleStartAt = System.currentTimeMillis() - span; startBatt = readCapacity() ?: -1 }

        if (screen == 0) {   // 熄屏：归熄屏桶，不入任何 App
            sbMs += span; sbMah += mahStep; sbWms += power * spanD
            return
        }
        // This also lets Kotlin treat topPkg as non-null below.
        if (topPkg.isNullOrEmpty()) return

        val a = acc.getOrPut(topPkg) { Acc() }
        a.fgMs += span
        a.samples++
        a.powerSum += power
        a.wms += power * span
        a.mah += mahStep
        a.lastSeen = System.currentTimeMillis()

        // 曲线按分钟分桶
        val minute = System.currentTimeMillis() / 60_000L
        val b = buckets.getOrPut(minute) { Bucket() }
        b.sumW += power; b.n++; b.ms += span; b.wms += power * span; b.wh += power * spanH; b.mah += mahStep
        // The battery level is read on every attributed tick, so the bucket keeps the last value
        // of its minute.
        readCapacity()?.let { b.batt = it }   // 记该分钟最近一次读到的电量
        b.pkgMs[topPkg] = (b.pkgMs[topPkg] ?: 0L) + span   // 该分钟各 App 前台时长，写盘时取主导应用

        // 防失控：超限丢最老（LinkedHashMap 按插入序，首个=最老）
        if (buckets.size > MAX_BUCKETS) buckets.remove(buckets.keys.first())

        // lastSaveAt starts at 0, so the first attributed sample saves right away. Screen-off
        // ticks return earlier and never trigger a save.
        if (now - lastSaveAt >= 60_000L) save()
    }

    /** 本轮满 5 分钟且耗电 ≥1mAh 才归档；历史只保留 7 天内的轮次。 */
    private fun archiveCycle() {
        if (cycleStartAt == 0L) return
        val until = System.currentTimeMillis()
        if (until - cycleStartAt < ARCHIVE_MIN_MS) return    // 不足 5 分钟不入档
        // Only app mAh counts toward the threshold and the total. Screen-off mAh is recorded
        // separately as sbMah.
        val mah = acc.values.sumOf { it.mah }
        if (mah < 1.0) return   // <1mAh 视为噪声，不归档
        // Foreground time-weighted average in watts across all apps: the sum of wms divided by the
        // sum of fgMs.
        val avgw = acc.values.let { l -> val ms = l.sumOf { it.fgMs }; if (ms > 0) l.sumOf { it.wms } / ms else 0.0 }
        val apps = JSONArray()
        // Keeps the 5 packages with the highest mAh.
        acc.entries.sortedByDescending { it.value.mah }.take(5).forEach { (pkg, a) ->
            apps.put(JSONObject().apply { put("pkg", pkg); put("mah", round3(a.mah)); put("fgMs", a.fgMs)
                put("aw", round3(if (a.fgMs > 0) a.wms / a.fgMs else 0.0)) })   // aw=前台平均功率(W)
        }
        val rec = JSONObject().apply {
            put("since", cycleStartAt); put("until", until); put("battStart", startBatt)
            put("battEnd", readCapacity() ?: -1); put("mah", round3(mah)); put("avgw", round3(avgw)) // 平均功率 W
            put("sbMs", sbMs); put("sbMah", round3(sbMah))   // 熄屏桶
            put("lostMs", lostMs)                             // 停摆估算漏记
            put("apps", apps)
        }
        runCatching {
            val hf = File(historyPath)
            // A missing or unparsable history file starts a fresh array instead of failing the
            // archive.
            val arr = if (hf.exists()) runCatching { JSONArray(hf.readText()) }.getOrElse { JSONArray() } else JSONArray()
            arr.put(rec)
            val cutoff = until - HISTORY_KEEP_MS
            val kept = JSONArray()
            // Records older than 7 days, or lacking until (read as 0), are dropped, including the
            // records just read from disk.
            for (i in 0 until arr.length()) { val o = arr.optJSONObject(i); if (o != null && o.optLong("until") >= cutoff) kept.put(o) }
            val tmp = File("$historyPath.tmp"); tmp.writeText(kept.toString()); tmp.setReadable(true, false)
            // If rename fails, the file is written directly, so a reader may briefly see partial
            // content.
            if (!tmp.renameTo(hf)) { hf.writeText(kept.toString()); tmp.delete() }
            hf.setReadable(true, false)
            L.i("功耗统计: 归档一轮 ${mah.toInt()}mAh，历史共 ${kept.length()} 条")
        }
    }

    /** 先归档本轮，再清空内存统计并删除数据文件。 */
    private fun clearAll() {
        // Must run before the reset because it reads the fields being cleared. Its failure never
        // blocks the wipe.
        runCatching { archiveCycle() }
        sbMs = 0L; sbMah = 0.0; sbWms = 0.0; lostMs = 0L
        acc.clear(); buckets.clear()
        // startBatt and lastTickAt are left alone. startBatt is overwritten when the next cycle
        // starts.
        cycleStartAt = 0L; lastSaveAt = 0L
        runCatching { File(filePath).delete() }
    }

    /** 原子写盘（写 .tmp 再 rename，读端永远见完整 JSON）。落 App、熄屏桶与曲线。 */
    fun save() {
        // Set before the work, so a failed write still waits a minute before the next attempt.
        lastSaveAt = SystemClock.elapsedRealtime()
        runCatching {
            val appsObj = JSONObject()
            // 裁剪：超过 7 天未见的 App 从内存和磁盘中去掉
            val cutoff7 = System.currentTimeMillis() - (7 * 86_400_000L)
            // The range 1 until cutoff7 excludes lastSeen=0.
            acc.entries.removeAll { it.value.lastSeen in 1 until cutoff7 }
            acc.forEach { (pkg, a) ->
                appsObj.put(pkg, JSONObject().apply {
                    put("ms", a.fgMs); put("n", a.samples)
                    put("ws", round3(a.powerSum))
                    put("mah", round3(a.mah))
                    put("aw", round3(if (a.fgMs > 0) a.wms / a.fgMs else 0.0))   // 前台平均功率（瓦）
                })
            }
            // 曲线：每分钟 [时刻, 电量%, 毫安时, 主导应用]
            val curveArr = JSONArray()
            buckets.forEach { (m, b) -> if (b.n > 0) curveArr.put(JSONArray().apply {
                // The minute index converts back to epoch ms.
                put(m * 60_000L); put(if (b.batt >= 0) b.batt else startBatt)
                // The dominant app is the package with the most foreground ms that minute. On a
                // tie, maxByOrNull keeps the first one iterated.
                put(round3(b.mah)); put(b.pkgMs.maxByOrNull { it.value }?.key.orEmpty())
            }) }
            val capacity = readCapacity() ?: -1     // 当前电量%
            val root = JSONObject().apply {
                put("v", 3)
                put("iv", intervalMs)
                put("up", System.currentTimeMillis())
                put("batt", capacity)
                put("since", cycleStartAt)            // 当轮统计起点
                val fgAll = acc.values.sumOf { it.fgMs }
                val avgw = if (fgAll > 0L) acc.values.sumOf { it.wms } / fgAll else 0.0
                put("avgw", round3(avgw))             // 前台平均功率（瓦）
                put("lost", lostMs)                   // 停摆估算漏记时长
                put("sb", JSONObject().apply { put("ms", sbMs); put("mah", round3(sbMah)); put("aw", round3(if (sbMs > 0) sbWms / sbMs else 0.0)) })   // 熄屏桶：时长、毫安时、平均功率
                put("apps", appsObj)
                put("curve", curveArr)
            }
            val f = File(filePath)
            val tmp = File("$filePath.tmp")
            // 写完直接 rename 覆盖，不用先删旧文件。
            tmp.writeText(root.toString())
            tmp.setReadable(true, false)
            // The tmp-then-rename order lets readers replace power.json in one step. The fallback
            // gives up that guarantee.
            if (!tmp.renameTo(f)) { f.writeText(root.toString()); tmp.delete() }   // rename 失败则直写兜底
        }
    }

    /** 读电量 %，取不到或不在 0..100 内返回 null。 */
    private fun readCapacity(): Int? = readLong(CAPACITY)?.toInt()?.takeIf { it in 0..100 }

    /**
     * Math.round returns a Long: 1.7325 becomes 1733, which gives 1.733.
     */
    private fun round3(d: Double) = Math.round(d * 1000) / 1000.0

    /**
     * Any read or parse failure gives null, and tick() treats null as a reason to skip the sample.
     */
    private fun readLong(path: String): Long? =
        runCatching { File(path).readText().trim().toLongOrNull() }.getOrNull()

    private fun readText(path: String): String? =
        runCatching { File(path).readText().trim() }.getOrNull()

    companion object {
        const val DEFAULT_FILE = "/data/system/schedbrain/power.json"
        const val RESET_REQ = "/data/system/schedbrain/power_reset"
        private const val HISTORY_KEEP_MS = 7 * 86_400_000L
        private const val CHARGE_CLEAR_MS = 60_000L   // 接电超过 1 分钟清空
        private const val ARCHIVE_MIN_MS = 300_000L    // 轮次短于 5 分钟不入档
        // 7200 minute buckets make 5 days.
        private const val MAX_BUCKETS = 7200   // 曲线桶上限，约 5 天的分钟桶
        private const val STATUS = "/sys/class/power_supply/battery/status"
        private const val CURRENT = "/sys/class/power_supply/battery/current_now"
        private const val VOLTAGE = "/sys/class/power_supply/battery/voltage_now"
        private const val CAPACITY = "/sys/class/power_supply/battery/capacity"
    }
}
