/*
 * Stand-in for the libxposed API (io.github.libxposed:api), which LSPosed provides at run time
 * and no registry serves: only the members that SchedBrain calls.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        String getProcessName();

        boolean isSystemServer();
    }

    interface SystemServerStartingParam {
        ClassLoader getClassLoader();
    }

    interface PackageLoadedParam {
        String getPackageName();

        ClassLoader getDefaultClassLoader();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {}

    default void onSystemServerStarting(SystemServerStartingParam param) {}

    default void onPackageLoaded(PackageLoadedParam param) {}
}
