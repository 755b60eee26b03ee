/*
 * Hides a SyreNex panel and runs its stop hook. In toast mode the view goes GONE. In window mode
 * an immediate hide makes it GONE, while a delayed one only drops focus when the window was
 * focusable, recording focusState so the next showTask can restore it. stopTask is posted only
 * when a view exists and was not already GONE.
 */
package syrenex;

import android.util.Log;
import android.view.View;

public class HideTask implements java.lang.Runnable {
    public final SyreNex owner;
    public final boolean immediate;

    public void run() {
            if (owner.useToast) {
                owner.visible=false;
                if (owner.panelView == null ||owner. panelView.getVisibility() == View.GONE) {
                    return;
                }
                owner.panelView.setVisibility(View.GONE);
                owner.postTask(owner.stopTask);
            }else{
                owner.visible=false;
                if (owner. panelView != null && owner. panelView.getVisibility() != View.GONE) {
                    if (immediate) {
                        owner.panelView.setVisibility(View.GONE);
                    }else{
                        owner. focusState = owner. isFocusable();
                        if ( owner.focusState == 1) {
                            owner. unFocusWindow();
                            owner. refreshWindowAttributes();
                        }
                    }

                    owner.postTask(owner.stopTask);
                }
                Log.i("PSR SyreNex","hideInner:" + immediate);
            }

    }

    public HideTask(SyreNex owner,boolean immediate) {
        this.owner = owner;
        this.immediate = immediate;
    }
}
