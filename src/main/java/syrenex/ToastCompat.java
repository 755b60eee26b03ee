/*
 * Wraps a Toast whose internal window is reached by reflection: initWindowParams pulls the Toast's
 * mTN object and its mParams layout params, makes them full-screen, and keeps TN's show and hide
 * methods for later invocation. hide and hideRunnable use those handles.
 */
package syrenex;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ToastCompat {
    public Context context;
    public Toast toast;

    public Object tnObject;
    public WindowManager.LayoutParams params;




    public Method showMethod;
    public Method hideMethod;

    public int duration = 2;

    public boolean showing = false;





    /**
     * Handler() binds to the constructing thread's Looper, so this class must be built on a thread
     * that has one.
     */
    public Handler handler = new Handler();


    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public final void initWindowParams() {
        try {
            Field tnField = toast.getClass().getDeclaredField("mTN");
            tnField.setAccessible(true);
            tnObject = tnField.get(toast);
            Field paramsField = tnObject.getClass().getDeclaredField("mParams");
            paramsField.setAccessible(true);
            params = (WindowManager.LayoutParams) paramsField.get(tnObject);
            // The assignment replaces every existing flag with FLAG_LAYOUT_IN_SCREEN alone. If any
            // reflective step throws, the later fields stay null and only a stack trace is
            // printed; gravity is still set below.
            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            params.width= WindowManager.LayoutParams.MATCH_PARENT;
            params.height=WindowManager.LayoutParams.MATCH_PARENT;
            hideMethod = tnObject.getClass().getMethod("hide");
            showMethod = tnObject.getClass().getMethod("show");

        } catch (Exception e) {
            e.printStackTrace();
        }
        toast.setGravity(Gravity.CENTER,0,0);
    }

    public ToastCompat(Context context){
        this.context = context;
        if (toast == null) {
            toast = new Toast(this.context);
        }
        initWindowParams();
    }



    public void hide() {
        if (!showing) return;
        try {
            hideMethod.invoke(tnObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // showing is cleared even when the reflective call fails.
        showing = false;
    }
}
