/*
 * Replaces the single static RuntimePermissionDialog with a new panel for the given context,
 * callback and permission, then queues that panel's show task. Posting this Runnable is how a new
 * permission request is started.
 */
package recorder.sdk.core.internal.window.record;

import android.content.Context;

import recorder.core.impl.base.util.PermissionCallback;
import syrenex.HideTask;

public final class PermissionDialogTask implements java.lang.Runnable {
    public final Context context;
    public final PermissionCallback callback;
    public final String permission;

    public PermissionDialogTask(Context context, PermissionCallback callback, String permission) {
        this.context = context;
        this.callback = callback;
        this.permission = permission;
    }

    @Override
    public void run() {

        // The previous request's panel is hidden before it is replaced.
        RuntimePermissionDialog current = RuntimePermissionDialog.current;
        if (current != null) {
            current.postTask(new HideTask(current, true));
        }
        // 每次申请权限都从新创建panel
        current = RuntimePermissionDialog.current = new RuntimePermissionDialog(this.context, this.callback, this.permission);
        current.postTask(current.showTask);
    }
}
