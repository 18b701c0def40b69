/*
 * Reflection helpers that resolve classes, fields and methods by name and try several candidate
 * names so one call works across framework versions. Lookups are cached in concurrent maps keyed
 * by class name plus member name, and by parameter type names for methods. A shared NONE sentinel
 * records misses so repeated failed lookups skip reflection. readField and readString build on
 * findField, and packageOf chains the getter cache, field reads and recursion into linked objects
 * to pull a package name from objects of unknown type. Lookup failures come back as null instead
 * of being thrown.
 */
package com.galdalix.schedbrain

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

/**
 * 跨版本反射工具。
 *
 * 按候选字段名兜底，字段沿父类逐级搜索。
 *
 * 所有查找结果按 (Class, 字段/方法名) 缓存。
 */
object Reflect {

    /** 内部占位符表示"查过、确实没有"，避免每次都重走反射 */
    private val NONE = Any()

    /**
     * Each value is a Field or NONE, keyed as "com.x.Foo#mName".
     */
    private val fieldCache = ConcurrentHashMap<String, Any>(256)
    private val methodCache = ConcurrentHashMap<String, Any>(64)
    /**
     * Keyed by the Class object itself, not by its name.
     */
    private val pkgGetterCache = ConcurrentHashMap<Class<*>, Any>(32)

    /**
     * initialize=false, so looking up a class does not run its static initializers.
     */
    fun cls(name: String, cl: ClassLoader?): Class<*>? =
        try { Class.forName(name, false, cl) } catch (_: Throwable) { null }

    /** 在类族里按名查字段（含父类），返回已 setAccessible 的 Field，未命中为 null */
    fun findField(c: Class<*>, name: String): Field? {
        val key = "${c.name}#$name"
        (fieldCache[key])?.let { return if (it === NONE) null else it as Field }
        var cur: Class<*>? = c
        // Walks up the superclass chain but stops before Object; when a subclass redeclares a
        // name, the most-derived field wins.
        while (cur != null && cur != Any::class.java) {
            try {
                val f = cur.getDeclaredField(name)
                f.isAccessible = true
                fieldCache[key] = f
                return f
            } catch (_: Throwable) {
                cur = cur.superclass
            }
        }
        // Misses are cached too, so later calls return null without searching again.
        fieldCache[key] = NONE
        return null
    }

    /** 尝试依次读多个候选字段名，返回**第一个非 null** 的值 */
    fun readField(obj: Any?, vararg names: String): Any? {
        if (obj == null) return null
        // Candidate order matters: a field that exists but holds null falls through to the next
        // name.
        for (n in names) {
            val f = findField(obj.javaClass, n) ?: continue
            try { val v = f.get(obj); if (v != null) return v } catch (_: Throwable) {}
        }
        return null
    }

    /** 读字符串字段，候选字段名兜底，类型不对/无内容返回 null */
    fun readString(obj: Any?, vararg names: String): String? {
        val v = readField(obj, *names)
        // A non-String value gives null; it is not converted with toString.
        return (v as? String)?.takeIf { it.isNotEmpty() }
    }

    /** 按名+参数类型查方法：先查本类声明（含私有），再查公开方法（含继承），未命中为 null */
    fun method(c: Class<*>, name: String, vararg types: Class<*>): Method? {
        // Key example: "com.x.Foo#bar(int,java.lang.String)".
        val key = "${c.name}#$name(${types.joinToString(",") { it.name }})"
        (methodCache[key])?.let { return if (it === NONE) null else it as Method }
        val m = try {
            // getDeclaredMethod sees only c's own methods, including private ones; the getMethod
            // fallback adds inherited public ones, so inherited non-public methods are not found.
            c.getDeclaredMethod(name, *types).also { it.isAccessible = true }
        } catch (_: Throwable) {
            try {
                c.getMethod(name, *types).also { it.isAccessible = true }
            } catch (_: Throwable) { null }
        }
        methodCache[key] = m ?: NONE
        return m
    }

    /**
     * 按方法名调用静态方法（参数逐一匹配，null 参数视为匹配）。
     * 调用失败则继续尝试下一个同名方法。
     */
    fun invokeStatic(target: Class<*>?, name: String, vararg args: Any?): Any? {
        if (target == null) return null
        // Only public methods, including inherited ones, are scanned, in reflection order. An
        // instance method matched here throws on invoke(null), is caught, and the next candidate
        // is tried.
        for (m in target.methods) {
            if (m.name != name || m.parameterTypes.size != args.size) continue
            // A null argument matches any parameter type. A primitive parameter type is matched by
            // its boxed type, since the arguments arrive boxed.
            if (!m.parameterTypes.indices.all { i ->
                    args[i] == null || m.parameterTypes[i].kotlin.javaObjectType.isAssignableFrom(args[i]!!.javaClass)
                }) continue
            try {
                m.isAccessible = true
                return m.invoke(null, *args)
            } catch (_: Throwable) {}
        }
        return null
    }

    /**
     * 通过系统侧的 `LocalServices.getService(class)` 拿服务实例。
     */
    fun localService(name: String, cl: ClassLoader?): Any? {
        return try {
            // Both classes are resolved through the given loader; if either is absent, the result
            // is null.
            val localServices = cls("com.android.server.LocalServices", cl) ?: return null
            val svcClass = cls(name, cl) ?: return null
            val get = localServices.getMethod("getService", Class::class.java)
            get.isAccessible = true
            get.invoke(null, svcClass)
        } catch (_: Throwable) { null }
    }

    /**
     * 从未知对象里提取「包名」，靠多候选方法/字段兜底。
     */
    fun packageOf(obj: Any?): String? {
        // Sources are tried in order, and the first non-empty name wins.
        if (obj == null) return null
        // 1) 公开的 getPackageName() 方法
        pkgGetter(obj.javaClass)?.let {
            try {
                val v = it.invoke(obj)
                if (v is String && v.isNotEmpty()) return v
            } catch (_: Throwable) {}
        }
        // 2) 常见包名字段
        readString(obj, "packageName", "mPackageName", "mPackage")?.let { return it }
        // 3) info / mInfo 里的 packageName
        readField(obj, "info", "mInfo")?.let { info ->
            readString(info, "packageName", "mPackageName")?.let { return it }
        }
        // 4) 组件字段上的 getPackageName()
        readField(obj, "mActivityComponent", "activityComponent", "topActivity", "mTopActivity")?.let { cn ->
            try {
                // Unlike pkgGetter, this lookup is not cached and runs on every call.
                val m = cn.javaClass.getMethod("getPackageName")
                m.isAccessible = true
                (m.invoke(cn) as? String)?.takeIf { it.isNotEmpty() }?.let { return it }
            } catch (_: Throwable) {}
        }
        // 5) 递归到关联的 ActivityRecord / Task
        readField(obj, "mActivityRecord", "mTask", "task")?.let { t ->
            if (t !== obj) return packageOf(t)
        }
        // A linked object that is not obj itself returns its own result, even null, so this line
        // is reached only when no link exists or the link points back to obj.
        return null
    }

    /**
     * Caches per class, storing NONE when getPackageName is absent.
     */
    private fun pkgGetter(cls: Class<*>): Method? {
        (pkgGetterCache[cls])?.let { return if (it === NONE) null else it as Method }
        try { val m = cls.getMethod("getPackageName"); m.isAccessible = true; pkgGetterCache[cls] = m; return m } catch (_: Throwable) {}
        pkgGetterCache[cls] = NONE
        return null
    }

    /** 按类名判断对象是否像 Activity/Task 相关对象 */
    fun looksLikeActivity(obj: Any?): Boolean {
        // Matches by name only: any class whose name contains these fragments counts, and ".Task"
        // needs a package prefix.
        if (obj == null) return false
        val name = obj.javaClass.name
        return name.contains("ActivityRecord") ||
               name.contains("AppWindowToken") ||
               name.contains("RunningTaskInfo") ||
               name.endsWith(".Task")
    }
}
