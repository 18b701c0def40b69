/*
 * Loads runtime settings from a key=value file in the data directory into an immutable Config. Any
 * key that is missing, unparsable or out of range falls back to a built-in default. load first
 * collects lines into a map with lowercased keys; small typed readers then turn entries into
 * booleans, positive ints or non-empty strings, and numeric values are clamped to fixed ranges.
 * ensureDir must run before ensureDefaultConf, or the default file cannot be written and the error
 * is swallowed.
 */
package com.galdalix.schedbrain

import java.io.File

/**
 * SchedBrain 配置层。
 *
 * 配置文件格式：key=value，'#' 之后为注释，key 大小写不敏感。
 * 找不到/读不到配置文件时使用硬编码默认值。
 */
class Config(
    /** 总开关 */
    val enabled: Boolean,

    /** 通道 A：本地 socket */
    val useSocket: Boolean,
    /** 通道 B：状态文件 */
    val useFile: Boolean,

    /** 本地 socket 名 */
    val socketName: String,

    /** 轮询兜底周期(ms)。hook 全部不命中时才回落到这个轮询 */
    val pollMs: Int,

    /** 游戏包名列表文件路径（由 daemon 写，本模块读） */
    val gamesFile: String,
    /** 刷新率守卫目标文件路径（由 daemon 写） */
    val refreshFile: String,
    /** 心跳间隔(ms) */
    val beatMs: Int,

    /** 是否上报 power 统计 */
    val powerStats: Boolean,
    /** power 统计上报周期(ms) */
    val powerMs: Int,

    /** 详细日志（debug 级） */
    val verbose: Boolean,
) {
    /**
     * Every path here is a compile-time constant built from DIR.
     */
    companion object {
        const val DIR = "/data/system/schedbrain"
        const val CONF = "$DIR/brain.conf"
        const val LOG = "$DIR/brain.log"
        const val STATE = "$DIR/state"       // 状态文件

        /** 读取配置文件；读不到/非法则用默认值。永不抛异常 */
        fun load(): Config {
            // Keys are lowercased on insert, so duplicate keys differing only in case collapse and
            // the last line in the file wins.
            val map = HashMap<String, String>()
            try {
                val f = File(CONF)
                if (f.exists() && f.canRead()) {
                    f.forEachLine { raw ->
                        val line = raw.substringBefore('#').trim()
                        if (line.isEmpty()) return@forEachLine
                        val eq = line.indexOf('=')
                        // Skips lines without '=' and lines starting with '=' (no key); only the
                        // first '=' splits, so a value may contain further '='.
                        if (eq <= 0) return@forEachLine
                        map[line.substring(0, eq).trim().lowercase()] =
                            line.substring(eq + 1).trim()
                    }
                }
            } catch (_: Throwable) {
                // 读配置失败不影响功能，走默认值
            }
            // Values are matched case-insensitively; anything unrecognized, such as "2", gives the
            // default.
            fun b(key: String, def: Boolean): Boolean =
                when (map[key]?.lowercase()) {
                    "1", "true", "yes", "on" -> true
                    "0", "false", "no", "off" -> false
                    else -> def
                }
            // Non-numeric, zero or negative values give the default, so poll_ms=0 yields 250
            // rather than being clamped to 100.
            fun i(key: String, def: Int): Int =
                map[key]?.toIntOrNull()?.takeIf { it > 0 } ?: def
            // A key written with nothing after '=' gets the default.
            fun s(key: String, def: String): String =
                map[key]?.takeIf { it.isNotEmpty() } ?: def
            // Clamping happens after the default check: poll_ms=50 passes as 50 and becomes 100,
            // while poll_ms=99999 becomes 5000; power_stats and power_ms are not in DEFAULT_CONF,
            // so they keep their defaults unless added by hand.
            return Config(
                enabled = b("enabled", true),
                useSocket = b("channel_socket", true),
                useFile = b("channel_file", true),
                socketName = s("socket_name", "sched_brain"),
                pollMs = i("poll_ms", 250).coerceIn(100, 5000),
                gamesFile = s("games_file", "$DIR/games.conf"),
                refreshFile = s("refresh_file", "$DIR/refresh.conf"),
                beatMs = i("beat_ms", 10000).coerceIn(3000, 60000),
                powerStats = b("power_stats", true),
                powerMs = i("power_ms", 5000).coerceIn(1000, 60000),
                verbose = b("verbose", true),
            )
        }

        /** 确保数据目录存在 */
        fun ensureDir() {
            // mkdirs also creates missing parents; failures are ignored.
            try {
                val d = File(DIR)
                if (!d.exists()) d.mkdirs()
            } catch (_: Throwable) {}
        }

        /**
         * 若无配置文件则写出带注释的默认文件。
         * 注意：不会覆盖已存在的文件。
         */
        fun ensureDefaultConf() {
            try {
                val f = File(CONF)
                // An existing file is left untouched even if it lacks newer keys.
                if (f.exists()) return
                f.writeText(DEFAULT_CONF)
                // Grants read permission to every user, not only the owner.
                try { f.setReadable(true, false) } catch (_: Throwable) {}
            } catch (_: Throwable) {}
        }

        /**
         * trimIndent strips the shared indentation and a trailing newline is appended; the key
         * names here must match the ones load reads.
         */
        private val DEFAULT_CONF = """
            # SchedBrain 运行配置（改完 5 秒内热生效；socket_name 需重启 system_server）
            # 1/0 或 true/false

            # 总开关
            enabled=1

            # 通道：本地 socket（低延迟）/ 状态文件（零 SELinux 风险，可 adb cat）
            channel_socket=1
            channel_file=1
            socket_name=sched_brain

            # 兜底轮询周期（毫秒）。hook 全部失败时靠它，250ms 足够；
            # hook 齐全时实际按 max(poll_ms, 1000) 跑（事件由 hook 驱动）
            poll_ms=250

            # 心跳间隔（毫秒）。daemon 侧 25 秒收不到任何一行就回落到自带轮询
            beat_ms=10000

            # 游戏包名列表（daemon 写入）。读不到时 gameproc 回报 -1，daemon 自行扫 /proc
            games_file=/data/system/schedbrain/games.conf

            # 刷新率守卫目标（daemon 写入，本模块据此把被改回的键写回）
            refresh_file=/data/system/schedbrain/refresh.conf

            # 详细日志（debug 级）
            verbose=1
        """.trimIndent() + "\n"
    }
}
