// Stand-in for the Xposed API (not served by any registry): a callback run before and after a hooked
// method; XposedBridge.invokeHooked runs it.
package de.robv.android.xposed;

public abstract class XC_MethodHook {

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    public static class MethodHookParam {
        public Object thisObject;
        public Object[] args;
        private Object result;
        /** Set once a before-callback supplies the result: the original and later callbacks are skipped. */
        boolean returnEarly;

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
            returnEarly = true;
        }

        void setOriginalResult(Object result) {
            this.result = result;
        }
    }

    public class Unhook {
        private final java.lang.reflect.Member hookMethod;

        Unhook(java.lang.reflect.Member hookMethod) {
            this.hookMethod = hookMethod;
        }

        public void unhook() {
            XposedBridge.unhookMethod(hookMethod, XC_MethodHook.this);
        }
    }
}
