/*
 * Remembers the panel's window position in preferences: onDestroy writes the current layout x and
 * y, and onStart reads them back and snaps a partly off-screen position to the nearest edge.
 * getRelativePosition reports the panel centre as fractions of the panel area, which is the
 * inverse of RelativeMoveTask for in-range values.
 */
package syrenex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.WindowManager;

import app.system.util.DeviceUtils;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class MarkableSyreNex extends BaseSyreNex {
    public String tag = "PSR MarkableSyreNex";
    public SharedPreferences prefs;
    public boolean restorePosition = true;
    public boolean saveEnabled = true;

    public MarkableSyreNex(Context context) {
        super(context);
        prefs = DeviceUtils.getCachePreferences(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        savePosition();
    }

    @Override
    public void onStart() {
        superCalled = true;
        if (!restorePosition) return;
        WindowManager.LayoutParams layoutParams = getLayoutParams();
        Point savedPoint = loadPosition();
        // (-1, -1) is the default of both reads and means nothing was stored, so the current
        // layout position is left untouched.
        if (!savedPoint.equals(-1, -1)) {
            int savedX = savedPoint.x;

            int savedY = savedPoint.y;
            int state = 0;
            // Snaps when savedX lies strictly between -width and 0, or strictly between panelWidth
            // - width and panelWidth: with width 100 and panelWidth 1080, -40 becomes 0 and 1000
            // becomes 980, while 500 is kept.
            if ((savedX + panelView.getMeasuredWidth()) > 0 && (savedX + panelView.getMeasuredWidth()) < panelView.getMeasuredWidth()) {
                //设置悬停到左边
                layoutParams.x = 0;
                state = 1;
            } else if ((savedX + panelView.getMeasuredWidth()) > panelWidth && (savedX + panelView.getMeasuredWidth()) < panelWidth + panelView.getMeasuredWidth()) {
                //设置悬停到最右面
                layoutParams.x = panelWidth - panelView.getMeasuredWidth();
                state = 2;
            } else {
                //读取X坐标
                layoutParams.x = savedX;
            }
            LogUtil.i(tag, "onStart setPositionX : " + layoutParams.x + ";state:" + state);


            // Same rule on y; state is only logged, and a snapped y overwrites the x result.
            if ((savedY + panelView.getMeasuredHeight()) > 0 && (savedY + panelView.getMeasuredHeight()) < panelView.getMeasuredHeight()) {
                //设置悬停到顶部
                layoutParams.y = 0;
                state = 1;
            } else if ((savedY + panelView.getMeasuredHeight()) > panelHeight && (savedY + panelView.getMeasuredHeight()) < panelHeight + panelView.getMeasuredHeight()) {
                //设置悬停到底部
                layoutParams.y = panelHeight - panelView.getMeasuredHeight();
                state = 2;
            } else {//读取Y坐标，状态沿用X的结果
                layoutParams.y = savedY;
            }

            LogUtil.i(tag, "onStart setPositionY : " + layoutParams.y + ";state:" + state);
        }
        // The toast-based view gets the same top-left offset; this is reached only when
        // restorePosition is on.
        if (useToast) {
            toastView.toast.setGravity(Gravity.LEFT | Gravity.TOP, layoutParams.x, layoutParams.y);
        }
    }

    /**
     * 返回 xy轴的百分比
     *
     * @return 以float表示的百分比
     */
    public PointF getRelativePosition() {
        int screenWidth = panelWidth;
        int screenHeight = panelHeight;
        WindowManager.LayoutParams layoutParams = getLayoutParams();
        // Uses the panel centre: layout x 490 with measured width 100 in a 1080 wide area gives
        // 540 / 1080 = 0.5; a zero area gives 0.
        int x = layoutParams.x + panelView.getMeasuredWidth() / 2;
        int y = layoutParams.y + panelView.getMeasuredHeight() / 2;
        float xPos = (screenWidth != 0 ? (float) x / screenWidth : 0);
        float yPos = (screenHeight != 0 ? (float) y / screenHeight : 0);
        return new PointF(xPos, yPos);
    }



    public void savePosition() {
        if (saveEnabled) {
            WindowManager.LayoutParams lp = getLayoutParams();
            int x = lp.x;
            int y = lp.y;
            LogUtil.i(tag, "saveMarkPosition x,y:" + x + ":" + y);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("record_icon_position_x", x);
            editor.putInt("record_icon_position_y", y);
            // commit writes synchronously, so the values are stored before onDestroy returns; the
            // keys must match loadPosition.
            editor.commit();
        }
    }

    public Point loadPosition() {
        int xPos = prefs.getInt("record_icon_position_x", -1);
        int yPos = prefs.getInt("record_icon_position_y", -1);
        return new Point(xPos, yPos);
    }


}
