/*
 * A panel that requests one runtime permission on behalf of a PermissionCallback. If the
 * permission is already held, onCreate reports true and queues removal. Otherwise it fills
 * panelView with an empty full-size layout on a transparent background. onStart then asks
 * AppContext.activity for the permission, using the next value of the shared static request code.
 * Only onDestroy calls its superclass method; the other lifecycle hooks set superCalled instead.
 */
package recorder.sdk.core.internal.window.record;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.system.util.DeviceUtils;
import recorder.core.impl.base.util.PermissionCallback;
import app.core.AppContext;
import syrenex.SyreNex;
import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * 运行时权限对话框
 */
public class RuntimePermissionDialog extends SyreNex {

    /**
     * Shared by all instances and incremented before each request, so the first request uses 2 and
     * later requests get 3, 4 and so on.
     */
    public static int requestCode = 1;

    public String permission;

    public PermissionCallback callback;
    /**
     * Holds the most recently created panel; PermissionDialogTask hides it before creating the
     * next one.
     */
    public static RuntimePermissionDialog current;

    @Override
    public void onCreate() {
        superCalled = true;

        if (DeviceUtils.hasPermission(context, permission)) {
            if (callback != null) {
                callback.onResult(permission, true);
            }
            postTask(removeTask);
            return;
        }

        View view = new LinearLayout(context);

        FrameLayout frameLayout = panelView;
        // A freshly created LinearLayout has no layout params, so the full-size FrameLayout params
        // built here are the ones used.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
        }
        // Clearing panelView first leaves the empty layout as its only child.
        frameLayout.removeAllViews();
        frameLayout.addView(view, layoutParams);

        panelView.setBackgroundResource(android.R.color.transparent);
    }

    @Override
    public void onStart() {
        superCalled = true;

        String[] permissionArray = null;
        // Below API 23, or when the permission is already granted, no request is made and true is
        // reported, unless onCreate already reported it and removed the panel. Otherwise this
        // class never calls the callback. AppContext.activity must not be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !DeviceUtils.hasPermission(context, permission)) {
            // 原生api
            permissionArray = new String[]{
                    permission
            };
            requestCode++;
            AppContext.activity.requestPermissions(permissionArray, requestCode);
        }

        // A null array means no request was made.
        if (permissionArray == null && !destroyed) {
            if (callback != null) {
                callback.onResult(permission, true);
            }
            postTask(removeTask);
        }
    }

    @Override
    public void onStop() {
        superCalled = true;
        LogUtil.i("PSR RuntimePermissionDialog", "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i("PSR RuntimePermissionDialog", "onDestroy");
    }

    public RuntimePermissionDialog(Context context, PermissionCallback callback, String permission) {
        super(context);
        this.callback = callback;
        this.permission = permission;
    }
}
