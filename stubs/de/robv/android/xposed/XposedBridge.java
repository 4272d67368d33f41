// Stand-in for the Xposed API (not served by any registry). Real Xposed changes a hooked method in
// place; a stand-in cannot change compiled code, so the stand-in host calls hooked constructors and
// methods through invokeHooked, which runs the registered callbacks around the original as Xposed does.
package de.robv.android.xposed;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> hooks = new ConcurrentHashMap<>();

    private XposedBridge() {}

    public static XC_MethodHook.Unhook hookMethod(Member method, XC_MethodHook callback) {
        hooks.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(callback);
        return callback.new Unhook(method);
    }

    public static Set<XC_MethodHook.Unhook> hookAllConstructors(Class<?> clazz, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> unhooks = new HashSet<>();
        for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
            unhooks.add(hookMethod(constructor, callback));
        }
        return unhooks;
    }

    static void unhookMethod(Member method, XC_MethodHook callback) {
        List<XC_MethodHook> callbacks = hooks.get(method);
        if (callbacks != null) {
            callbacks.remove(callback);
        }
    }

    public static void log(String text) {
        System.err.println("Xposed: " + text);
    }

    public static void log(Throwable t) {
        t.printStackTrace();
    }

    /**
     * Calls a constructor or method as hooked code runs under Xposed: the before-callbacks in turn,
     * then the original unless one of them set a result, then the after-callbacks of those that ran,
     * last first. A constructor returns the new object.
     */
    public static Object invokeHooked(Member method, Object thisObject, Object... args) throws Throwable {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.thisObject = thisObject;
        param.args = args;
        List<XC_MethodHook> callbacks = new ArrayList<>(hooks.getOrDefault(method, new ArrayList<>()));
        int ran = 0;
        while (ran < callbacks.size() && !param.returnEarly) {
            // A throwing callback ends the call here; Xposed logs it and goes on.
            callbacks.get(ran++).beforeHookedMethod(param);
        }
        if (!param.returnEarly) {
            ((AccessibleObject) method).setAccessible(true);
            try {
                if (method instanceof Constructor) {
                    param.thisObject = ((Constructor<?>) method).newInstance(param.args);
                } else {
                    param.setOriginalResult(((Method) method).invoke(param.thisObject, param.args));
                }
            } catch (InvocationTargetException e) {
                // Here the after-callbacks are skipped; Xposed runs them with the exception set on
                // the param.
                throw e.getCause();
            }
        }
        while (ran > 0) {
            callbacks.get(--ran).afterHookedMethod(param);
        }
        return method instanceof Constructor ? param.thisObject : param.getResult();
    }
}
