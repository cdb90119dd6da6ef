/*
 * Reflection-based probes that let the event bus start with or without Android classes on the
 * classpath.
 */
package eventbus.android;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.android.AndroidComponentsImpl;

public abstract class AndroidComponentsLoader {
    public static AndroidComponents createImplementation() {
        try {
            // Any Throwable, including a missing class or a failing constructor, becomes null,
            // which AndroidComponents treats as not available.
            return (AndroidComponents) AndroidComponentsImpl.class.getConstructor().newInstance();
        } catch (Throwable e) {
            return null;
        }
    }

    public static boolean isMainLooperAvailable() {
        try {
            // Looked up by name, so this method links no Android class and returns false when
            // Looper is absent.
            Class<?> looperClass = Class.forName("android.os.Looper");
            Method getMainLooper = looperClass.getDeclaredMethod("getMainLooper");
            // getMainLooper is static, hence the null receiver; a null result also counts as
            // unavailable.
            Object mainLooper = getMainLooper.invoke(null);
            return mainLooper != null;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        }
    }

    /**
     * Only ClassNotFoundException or NoClassDefFoundError give false; any other error raised while
     * the implementation class initializes propagates to the caller.
     */
    public static boolean isAndroidAvailable() {
        try {
            // Never taken; it only makes the ClassNotFoundException handler legal.
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // Reading a static field loads the implementation class.
            int implField = AndroidComponentsImpl.d;
            return true;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return false;
        }
    }
}
