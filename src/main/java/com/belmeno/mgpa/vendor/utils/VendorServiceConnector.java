/*
 * Finds a vendor service provided only by system packages, binds to it, and keeps it told whether
 * the app has a started activity. The constructor picks the intent action and interface
 * descriptor. bind resolves and binds the service. On connect, VendorServiceConnection builds the
 * remote interface, attaches a token, registers ActivityForegroundCallbacks and runs the caller's
 * bind callback. remoteService is shared by both inner classes and is null before a connection and
 * after a disconnect.
 */
package com.belmeno.mgpa.vendor.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class VendorServiceConnector {
    public String actionName = null;
    public String interfaceName = null;
    public VendorCallback callback = null;
    public Application application;
    /**
     * A final field, so every connection attaches this same Binder object through attachToken.
     */
    public final Binder token = new Binder();
    public IVendorService remoteService = null;

    public int bindState = -1;
    public final ActivityForegroundCallbacks lifecycleCallbacks = new ActivityForegroundCallbacks();
    public final VendorServiceConnection serviceConnection = new VendorServiceConnection();

    public VendorServiceConnector(int binderVersion) {
        // Only version 1 selects the first action and descriptor pair; any other value, such as 0
        // or 3, selects the second.
        if (binderVersion == 1) {
            actionName = "com.tencent.tgpa.SERVER";
            interfaceName = "com.tencent.tgpa.v1_0.ITGPAServer";
        } else {
            actionName = "com.belmeno.mgpa.VENDORSDK_SERVER";
            interfaceName = "com.belmeno.mgpa.vendorsdk.v2_0.ITGPAServer";
        }
    }

    public final void bind(Context context, VendorCallback callback) {
        application = (Application) context.getApplicationContext();
        this.callback = callback;
        Intent implicitIntent = new Intent(actionName);
        PackageManager pm = application.getPackageManager();
        // MATCH_SYSTEM_ONLY limits matches to services in system apps. When several match, only
        // the first returned entry is used.
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, PackageManager.MATCH_SYSTEM_ONLY);
        ComponentName component = null;
        if (resolveInfo != null && resolveInfo.size() > 0) {
            component = new ComponentName(resolveInfo.get(0).serviceInfo.packageName, resolveInfo.get(0).serviceInfo.name);
        } else {
            LogUtil.print("can't find vendor server in this device!");
        }

        if (component != null) {
            // The explicit copy keeps the action and names the resolved component. If bindService
            // throws, the error is logged and remoteService stays null.
            Intent explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
            try {
                application.bindService(explicitIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                LogUtil.error("bind vendor service failed!");
            }
        }
    }

    public final class ActivityForegroundCallbacks implements Application.ActivityLifecycleCallbacks {
        public final ArrayList<Activity> startedActivities = new ArrayList<>();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities.add(activity);
            if (remoteService != null) {
                try {
                    // Right after the add, the list is never empty, so a start always reports
                    // true.
                    remoteService.setForeground(!startedActivities.isEmpty());
                } catch (RemoteException ignored) {

                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Iterator<Activity> i = startedActivities.iterator();
            while (i.hasNext()) {
                // Entries are matched by local class name, not identity, and only the first match
                // is removed. With two started instances of one activity class, stopping either
                // removes the older entry and leaves one, so foreground stays true.
                if (i.next().getLocalClassName().equals(activity.getLocalClassName())) {
                    i.remove();
                    break;
                }
            }
            if (remoteService != null) {
                try {
                    remoteService.setForeground(!startedActivities.isEmpty());
                } catch (RemoteException ignored) {

                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    public final class VendorServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This is a static field shared by every connector, so it is assigned here, before a
            // proxy is created for this connection.
            IVendorService.Stub.DESCRIPTOR = interfaceName;
            if (service == null) {
                remoteService = null;
            } else {
                // A local object comes back only when the service runs in this process; otherwise
                // calls go through a proxy over the IBinder.
                IInterface iface = service.queryLocalInterface(interfaceName);
                if (iface != null && iface instanceof IVendorService) {
                    remoteService = (IVendorService) iface;
                } else {
                    remoteService = new IVendorService.Stub.Proxy(service);
                }
            }
            if (remoteService != null) {
                // A RemoteException from any of these three calls skips the ones after it, but
                // lifecycle registration and the bind callback below still run.
                try {
                    LogUtil.print("binder action: %s , aidl version: %s", actionName, remoteService.getInterfaceVersion());
                    remoteService.attachToken(token);
                    remoteService.setForeground(true);
                } catch (RemoteException e) {
                    LogUtil.error("vendor binder run remote exception!");
                }

                application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                // bind service 成功回调
                if (callback != null) {
                    callback.bindCallBack();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.print("vendor binder ipc disconnected!");
            // With remoteService cleared, the lifecycle callbacks skip setForeground until the
            // next connection.
            remoteService = null;
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }
}
