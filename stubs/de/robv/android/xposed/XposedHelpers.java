// Stand-in for the Xposed API (not served by any registry): finds classes, methods and fields up the
// class chain and reads, writes and calls them by reflection.
package de.robv.android.xposed;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class XposedHelpers {
    private static final Map<Object, Map<String, Object>> additionalFields = new WeakHashMap<>();

    private XposedHelpers() {}

    public static Class<?> findClass(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            // Real Xposed throws its own XposedHelpers.ClassNotFoundError here, where this stub
            // throws NoClassDefFoundError.
            throw new NoClassDefFoundError(className);
        }
    }

    /** The first method of that name, from the class up, whose parameters accept the given types. */
    public static Method findMethodBestMatch(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        // Real Xposed weighs every method that fits and returns the closest, where this stub
        // returns the first it meets from the class upward.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), parameterTypes)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + methodName + Arrays.toString(parameterTypes));
    }

    /** The last argument is the callback; the ones before it are the parameter types. */
    public static XC_MethodHook.Unhook findAndHookMethod(Class<?> clazz, String methodName,
                                                         Object... parameterTypesAndCallback) {
        final int n = parameterTypesAndCallback.length - 1;
        Class<?>[] types = Arrays.copyOf(parameterTypesAndCallback, n, Class[].class);
        // This stub takes the first method whose parameters accept these types, where real Xposed
        // looks up the exact signature and also takes class names given as strings.
        Member method = findMethodBestMatch(clazz, methodName, types);
        return XposedBridge.hookMethod(method, (XC_MethodHook) parameterTypesAndCallback[n]);
    }

    public static Object callMethod(Object obj, String methodName, Object... args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] == null ? null : args[i].getClass();
        }
        try {
            return findMethodBestMatch(obj.getClass(), methodName, types).invoke(obj, args);
        } catch (InvocationTargetException e) {
            // Real Xposed wraps the cause in its InvocationTargetError, where this stub rethrows a
            // runtime cause as it is and wraps any other in a RuntimeException.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object getObjectField(Object obj, String fieldName) {
        return get(findField(obj.getClass(), fieldName), obj);
    }

    public static boolean getBooleanField(Object obj, String fieldName) {
        return (Boolean) getObjectField(obj, fieldName);
    }

    public static int getIntField(Object obj, String fieldName) {
        return (Integer) getObjectField(obj, fieldName);
    }

    public static void setBooleanField(Object obj, String fieldName, boolean value) {
        set(findField(obj.getClass(), fieldName), obj, value);
    }

    public static void setIntField(Object obj, String fieldName, int value) {
        set(findField(obj.getClass(), fieldName), obj, value);
    }

    public static Object getStaticObjectField(Class<?> clazz, String fieldName) {
        return get(findField(clazz, fieldName), null);
    }

    /** Keeps a value beside an object, without a field of the object's own; weakly keyed. */
    public static synchronized Object setAdditionalInstanceField(Object obj, String key, Object value) {
        return additionalFields.computeIfAbsent(obj, o -> new HashMap<>()).put(key, value);
    }

    public static synchronized Object getAdditionalInstanceField(Object obj, String key) {
        Map<String, Object> fields = additionalFields.get(obj);
        return fields == null ? null : fields.get(key);
    }

    private static Field findField(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldError(clazz.getName() + "#" + fieldName);
    }

    private static Object get(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object obj, Object value) {
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A null type stands for a null argument, which any object parameter takes. */
    private static boolean accepts(Class<?>[] parameters, Class<?>[] types) {
        if (parameters.length != types.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> parameter = parameters[i].isPrimitive() ? box(parameters[i]) : parameters[i];
            if (types[i] == null ? parameters[i].isPrimitive()
                    : !parameter.isAssignableFrom(types[i].isPrimitive() ? box(types[i]) : types[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> primitive) {
        return Array.get(Array.newInstance(primitive, 1), 0).getClass();
    }
}
