/*
 * Creates module objects by class name through reflection and keeps them in a static map keyed by
 * that name, so repeat lookups return the same object. getModule(fullname) uses a no-argument
 * constructor and caches every object it creates. The (pkg, url, cacheModule) variant calls a
 * one-String constructor with url and caches only when cacheModule is true. Each
 * getChannelInstance overload wraps one of these and casts the result to a requested class,
 * returning null when the cast fails. The single MSDKModules object is created lazily through
 * Holder on the first getInstance call.
 */
package com.syrotro.gcloud.msdk.tools;

import com.syrotro.gcloud.msdk.pixui.core.tools.MSDKLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * 通过反射创建并缓存模块实例
 */
public class MSDKModules {

    /**
     * Both getModule variants share this map, so a name cached by one is returned by the other,
     * whichever constructor would have been used.
     */
    private static HashMap<String, Object> mModules = new HashMap<String, Object>();

    public <T> T getChannelInstance(Class<?> cls, String pkg, String url, boolean cacheModule) {
        T instance = null;

        try {

            // cls.cast throws ClassCastException on a type mismatch, which is logged and gives
            // null; a null module casts to null without error.
            instance = (T) cls.cast(getModule(pkg, url, cacheModule));

        } catch (ClassCastException e) {

            MSDKLog.e("", "Get '" + cls.getName() + "' instance failed : " + e.getMessage());

        }

        return instance;

    }

    public <T> T getChannelInstance(Class<?> cls, String fullname) {

        T instance = null;

        try {

            instance = (T) cls.cast(getModule(fullname));

        } catch (ClassCastException e) {

            MSDKLog.e("", "Get '" + cls.getName() + "' instance failed : " + e.getMessage());

        }

        return instance;
    }

    /**
     * The JVM initializes Holder on the first access to Holder.instance, which gives a lazily
     * built single instance without explicit locking.
     */
    private static final class Holder {

        static final MSDKModules instance = new MSDKModules();

    }


    private MSDKModules() {

    }

    public static MSDKModules getInstance() {

        return Holder.instance;
    }


    /**
     * Builds the instance with the no-argument constructor. If the class has none, creation fails
     * and null is returned.
     */
    public Object getModule(String fullname) {

        MSDKLog.d("", "try to get module : " + fullname);

        Object module = mModules.get(fullname);

        if (module == null) {

            Constructor<?> cons = null;
            try {
                // A class with no no-argument constructor makes getDeclaredConstructor throw
                // NoSuchMethodException, which is caught below and leaves module null.
                cons = Class.forName(fullname).getDeclaredConstructor();
                if (null == cons) {
                    return null;
                }
                // Lets private constructors be invoked; access is turned back off in finally
                // whether or not creation succeeded.
                cons.setAccessible(true);
                module = cons.newInstance();
            } catch (Exception e) {
                MSDKLog.w("", "can't get instance of '" + fullname + "' : " + e.getMessage());
                // InvocationTargetException wraps an exception thrown by the constructor itself,
                // so its target is logged for detail.
                if (e instanceof InvocationTargetException) {
                    InvocationTargetException ite = (InvocationTargetException) e;
                    if (null != ite.getTargetException()) {
                        MSDKLog.e("", "target exception : " + ite.getTargetException().getMessage());
                    }
                }

            } finally {
                if (null != cons) {
                    cons.setAccessible(false);
                }

                if (null != module) {
                    // Only non-null objects are cached, so a failed creation is attempted again on
                    // the next call.
                    mModules.put(fullname, module);
                }
            }

        }

        return module;
    }


    public Object getModule(String pkg, String url, boolean cacheModule) {

        MSDKLog.d("", "try to get module : " + pkg);

        // The cache is checked even when cacheModule is false. Example: ("a.B", url1, true)
        // followed by ("a.B", url2, false) returns the object built with url1.
        Object module = mModules.get(pkg);

        if (module == null) {

            Constructor<?> cons = null;
            try {
                // Requires a constructor that takes exactly one String, which receives url.
                cons = Class.forName(pkg).getDeclaredConstructor(String.class);
                if (null == cons) {
                    return null;
                }
                cons.setAccessible(true);
                module = cons.newInstance(url);
            } catch (Exception e) {
                MSDKLog.e("", "can't get instance of '" + pkg + "' : " + e.getMessage());
                if (e instanceof InvocationTargetException) {
                    InvocationTargetException ite = (InvocationTargetException) e;
                    if (null != ite.getTargetException()) {
                        MSDKLog.e("", "target exception : " + ite.getTargetException().getMessage());
                    }
                }

            } finally {
                if (null != cons) {
                    cons.setAccessible(false);
                }

                // With cacheModule false, and nothing cached under pkg, every call builds a new
                // object.
                if (null != module && cacheModule) {
                    mModules.put(pkg, module);
                }
            }

        }

        return module;
    }
}
