/*
 * Runnable that centres the panel window on a fractional point of the panel area and applies it
 * through the window manager, doing nothing while the panel is not added. Any exception, such as
 * one from updateViewLayout, is only logged.
 */
package syrenex;

import android.view.WindowManager;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class RelativeMoveTask implements Runnable {
    public final MovableClickSyreNex panel;
    public final float xFraction;
    public final float yFraction;

    public RelativeMoveTask(MovableClickSyreNex p, float xFraction, float yFraction) {
        this.panel = p;
        this.xFraction = xFraction;
        this.yFraction = yFraction;
    }

    @Override
    public void run() {
        try {
            // 面板未显示时不更新位置
            if(!panel.added)return;
            WindowManager.LayoutParams lp = panel.getLayoutParams();

            // 按比例换算为左上角坐标，越界时取边缘值
            int x;
            if (xFraction < 0) {
                x = 0;
            } else if (xFraction <= 1) {
                // Example: panelWidth 1080, measured width 100 and fraction 0.5 give 540 - 50 =
                // 490; results below 0 clamp to 0, and fractions above 1 or NaN place x at
                // panelWidth.
                x = (int) (panel.panelWidth * xFraction - panel.panelView.getMeasuredWidth() / 2);
                if (x < 0) {
                    x = 0;
                }
            } else {
                x = panel.panelWidth;
            }
            int y = 0;
            // Same mapping for y, where y starts at 0 and stays there for negative or clamped
            // values.
            if (!(yFraction < 0)) {
                if (yFraction <= 1) {
                    int relativeY = (int) (panel.panelHeight * yFraction - panel.panelView.getMeasuredHeight() / 2);
                    if (relativeY >= 0) {
                        y = relativeY;
                    }
                } else {
                    y = panel.panelHeight;
                }
            }
            lp.x = x;
            lp.y = y;
            panel.windowManager.updateViewLayout(panel.panelView, lp);
        } catch (Exception e) {
            LogUtil.e("MovableClickSyreNex", e.getMessage());
        }
    }
}
