/*
 * Stand-in for LSPosed, the Xposed framework that loads SchedBrain into system_server: it loads
 * the modules that META-INF/xposed/java_init.list names, prints and keeps each log line, records
 * each hook, and lets the host's part call a hooked method as system_server would. The original
 * method bodies are system_server's and are not run here: the last proceed() returns null.
 */
package standin

import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import java.lang.reflect.Method
import java.util.Collections

class Framework : XposedInterface {
    val logLines: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val hooks = LinkedHashMap<Method, MutableList<XposedInterface.Hooker>>()
    val modules = ArrayList<XposedModule>()

    override fun getFrameworkName() = "LSPosed stand-in"
    override fun getFrameworkVersion() = "1.0"
    override fun getFrameworkVersionCode() = 1L

    override fun log(priority: Int, tag: String, msg: String) {
        val line = "${"??VDIWEA".getOrElse(priority) { '?' }}/$tag: $msg"
        logLines.add(line)
        println(line)
    }

    override fun hook(origin: Method): XposedInterface.HookBuilder = object : XposedInterface.HookBuilder {
        override fun setExceptionMode(mode: XposedInterface.ExceptionMode) = this
        override fun intercept(hooker: XposedInterface.Hooker) {
            synchronized(hooks) { hooks.getOrPut(origin) { ArrayList() }.add(hooker) }
        }
    }

    /** Creates each module that java_init.list names, attaches this framework and calls onModuleLoaded. */
    fun loadModules(processName: String, isSystemServer: Boolean, cl: ClassLoader = javaClass.classLoader!!) {
        val list = cl.getResourceAsStream("META-INF/xposed/java_init.list")!!.bufferedReader().readLines()
        for (name in list.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val m = cl.loadClass(name).getDeclaredConstructor().newInstance() as XposedModule
            m.attachFramework(this)
            modules.add(m)
            m.onModuleLoaded(object : XposedModuleInterface.ModuleLoadedParam {
                override fun getProcessName() = processName
                override fun isSystemServer() = isSystemServer
            })
        }
    }

    fun systemServerStarting(cl: ClassLoader) = modules.forEach {
        it.onSystemServerStarting(object : XposedModuleInterface.SystemServerStartingParam {
            override fun getClassLoader() = cl
        })
    }

    fun packageLoaded(packageName: String, cl: ClassLoader) = modules.forEach {
        it.onPackageLoaded(object : XposedModuleInterface.PackageLoadedParam {
            override fun getPackageName() = packageName
            override fun getDefaultClassLoader() = cl
        })
    }

    /** Calls the hooked method className.methodName with args as system_server would, through its hookers. */
    fun call(className: String, methodName: String, thisObject: Any?, vararg args: Any?): Any? {
        val hookers = synchronized(hooks) {
            hooks.entries.first { (m, _) ->
                m.declaringClass.name == className && m.name == methodName && m.parameterCount == args.size
            }.value.toList()
        }
        return Call(thisObject, args.toList(), hookers, 0).proceed()
    }

    private class Call(
        private val thisObject: Any?,
        private val args: List<Any?>,
        private val hookers: List<XposedInterface.Hooker>,
        private val index: Int,
    ) : XposedInterface.Chain {
        override fun getThisObject() = thisObject
        @Suppress("UNCHECKED_CAST")
        override fun getArgs() = args as List<Any>
        override fun proceed(): Any? =
            if (index < hookers.size) hookers[index].intercept(Call(thisObject, args, hookers, index + 1)) else null
    }
}
