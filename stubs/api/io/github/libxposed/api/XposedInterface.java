/*
 * Stand-in for the libxposed API (io.github.libxposed:api), which LSPosed provides at run time
 * and no registry serves: only the members that SchedBrain calls.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;
import java.util.List;

public interface XposedInterface {
    String getFrameworkName();

    String getFrameworkVersion();

    long getFrameworkVersionCode();

    void log(int priority, String tag, String msg);

    HookBuilder hook(Method origin);

    enum ExceptionMode { PROTECTIVE }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        void intercept(Hooker hooker);
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** One call of a hooked method, as a hooker sees it. */
    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        /** Hands the call on to the next hooker, and after the last to the original method. */
        Object proceed() throws Throwable;
    }
}
