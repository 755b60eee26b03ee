/*
 * Builds the launcher activity under Robolectric and lets the main looper run. screen then gathers
 * the decor and every window root the window manager knows, and sizes any root that was never laid
 * out. For each window it prints position, size and visible view tree, and draws the shown ones at
 * their screen offsets onto one bitmap.
 */
package com.epicgames.ue4;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start (README): runs the launcher activity in Robolectric, the host, prints what the
 * screen shows and writes target/screen.png. Run it with
 * {@code mvn -q test -Dtest=StartGame -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {

    @Test
    public void start() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Runs the tasks queued on the main looper so the views are settled before being read.
        ShadowLooper.idleMainLooper();
        System.out.println(screen(activity.getWindow().getDecorView(), "target/screen.png"));
    }

    /** Prints every window's visible views and draws the windows into one PNG at {@code png}. */
    public static String screen(View decor, String png) throws Exception {
        List<View> roots = new ArrayList<>();
        roots.add(decor);
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            // The decor is added first, so it is drawn first with other windows over it; contains
            // skips it when the window manager lists it too.
            if (root != null && !roots.contains(root)) roots.add(root);
        }
        // The bitmap takes the decor's size, at least 1x1 since createBitmap rejects zero; windows
        // beyond it are clipped.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        StringBuilder out = new StringBuilder();
        for (View root : roots) {
            // Roots never laid out get their natural size, so they print and draw nonzero; the
            // decor keeps its own.
            if (root.getWidth() == 0 && root != decor) {
                root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            }
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            out.append("window ").append(root.getClass().getSimpleName()).append(" at ").append(at[0]).append(',')
                    .append(at[1]).append(' ').append(root.getWidth()).append('x').append(root.getHeight()).append('\n');
            describe(root, "  ", out);
            // Windows not shown are listed but not drawn.
            if (root.isShown()) {
                canvas.save();
                canvas.translate(at[0], at[1]);
                root.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        return out.append("screen written to ").append(png).toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        // Invisible and gone views are left out with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Ids without a resource entry name fall back to the raw number.
                out.append(" id/").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                out.append(" id/").append(view.getId());
            }
        }
        if (view instanceof TextView) out.append(" \"").append(((TextView) view).getText()).append('"');
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), indent + "  ", out);
        }
    }
}
