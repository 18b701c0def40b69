/*
 * Stand-in for the libxposed API (io.github.libxposed:api), which LSPosed provides at run time
 * and no registry serves: only the members that SchedBrain calls.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;

/** A module's entry class: each XposedInterface call goes to the framework that the host attaches. */
public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private XposedInterface base;

    /** Called by the host once it has created the module. */
    public final void attachFramework(XposedInterface framework) {
        base = framework;
    }

    @Override public String getFrameworkName() { return base.getFrameworkName(); }

    @Override public String getFrameworkVersion() { return base.getFrameworkVersion(); }

    @Override public long getFrameworkVersionCode() { return base.getFrameworkVersionCode(); }

    @Override public void log(int priority, String tag, String msg) { base.log(priority, tag, msg); }

    @Override public HookBuilder hook(Method origin) { return base.hook(origin); }
}
