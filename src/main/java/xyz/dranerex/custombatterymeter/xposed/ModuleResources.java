/*
 * Creates a context for the module's own package from a host context and returns its Resources,
 * caching the context in a static field. Only the first call that finds appContext unset builds a
 * new context, so later calls ignore the context they pass in.
 */
package xyz.dranerex.custombatterymeter.xposed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class ModuleResources {
    private static Context appContext;
    private static ModuleResources instance;

    private ModuleResources(Context systemContext) {
        instance = this;
        try {
            appContext = systemContext.createPackageContext("xyz.dranerex.custombatterymeter",
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    public static Resources getModuleResources(Context systemContext) {
        if (appContext == null) {
            instance = new ModuleResources(systemContext);
        }
        return appContext.getResources();
    }
}
