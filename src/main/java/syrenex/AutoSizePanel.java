/*
 * Measures the inherited panelView against the panel's width and height, then sets the window
 * layout params to WRAP_CONTENT. The constructor adds FLAG_NOT_TOUCH_MODAL, so touches outside
 * this window go to the windows behind it instead of being held here.
 */
package syrenex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class AutoSizePanel extends SyreNex {
    public void measureContent() {
        View child = panelView.getChildCount() > 0 ? panelView.getChildAt(0) : null;
        ViewGroup.LayoutParams lp = child != null ? child.getLayoutParams() : null;
        int widthMode = View.MeasureSpec.AT_MOST;
        int heightMode = View.MeasureSpec.AT_MOST;
        if (lp != null) {
            // A MATCH_PARENT first child gets an exact bound instead of an upper one: with
            // panelWidth 1080, panelView is measured at exactly 1080 wide rather than at most
            // 1080.
            widthMode = lp.width == ViewGroup.LayoutParams.MATCH_PARENT ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
            heightMode = lp.height == ViewGroup.LayoutParams.MATCH_PARENT ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(panelWidth, widthMode);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(panelHeight, heightMode);
        panelView.measure(widthSpec, heightSpec);

        WindowManager.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

    }

    public AutoSizePanel(Context context) {
        super(context);
        WindowManager.LayoutParams layoutParams = getLayoutParams();
        if(layoutParams != null){
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
    }
}
