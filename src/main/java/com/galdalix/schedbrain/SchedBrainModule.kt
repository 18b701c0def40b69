/*
 * libxposed entry point that attaches the logger, logs load details, and starts one Engine with
 * system_server's class loader. Two callbacks can trigger bootstrap, and the AtomicBoolean lets
 * only the first through, so at most one Engine is created per process. The logger is attached in
 * onModuleLoaded, so later entries can log.
 */
package com.galdalix.schedbrain

import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Xposed 模块入口（libxposed）。
 *
 * 在 system_server 中启动 [Engine]。
 */
class SchedBrainModule : XposedModule() {

    @Volatile private var engine: Engine? = null
    private val started = AtomicBoolean(false)

    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        L.attach(this)
        L.i("==========================================")
        L.i("SchedBrain 加载: framework=$frameworkName $frameworkVersion ($frameworkVersionCode)")
        L.i("进程=${param.processName} isSystemServer=${param.isSystemServer}")
        // This branch only logs; it does not block later callbacks.
        if (!param.isSystemServer) {
            // 本模块只在 system_server 工作；其它作用域只记录错误
            L.e("作用域错误：本模块只应在 system_server 中运行，请把作用域设为「系统框架」")
        }
        L.i("==========================================")
    }

    /**
     * 主入口：onSystemServerStarting。
     */
    override fun onSystemServerStarting(param: XposedModuleInterface.SystemServerStartingParam) {
        bootstrap(param.getClassLoader(), "onSystemServerStarting")
    }

    /**
     * 兜底入口：system_server 的 packageName 是 "android"。
     * bootstrap 有 CAS 幂等，不会重复初始化。
     */
    override fun onPackageLoaded(param: XposedModuleInterface.PackageLoadedParam) {
        if (param.packageName != "android") return
        bootstrap(param.defaultClassLoader, "onPackageLoaded(android)")
    }

    private fun bootstrap(cl: ClassLoader, from: String) {
        // The flag is set before the Engine is built, so if construction or start() throws,
        // bootstrap is not retried and engine stays null.
        if (!started.compareAndSet(false, true)) return
        try {
            L.i("bootstrap via $from, cl=${cl.javaClass.name}")
            val e = Engine(this, cl)
            e.start()
            // Assigned only after start() returns normally.
            engine = e
        } catch (t: Throwable) {
            L.e("bootstrap 失败", t)
        }
    }
}
