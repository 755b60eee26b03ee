/*
 * Lets the user drag the panel window and suppresses the click that would follow a drag. Down
 * records the raw touch point and the window origin, move shifts the window by the raw offset
 * clamped inside the panel area, and up or cancel consumes the gesture if it was a drag. lock
 * stops movement, but drags still cancel the click.
 */
package syrenex;

import android.content.Context;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class MovableClickSyreNex extends MarkableSyreNex {

    public boolean clickable = true;
    public IRecorderProtocol recorder;
    public float startX;
    public float startY;
    public float downRawX;
    public float downRawY;
    public boolean locked = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In toast mode every event is declined, so the container falls back to normal dispatch.
        if(useToast) return false;
        //return true拦截事件 false向下传递
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                //保存初始状态
                WindowManager.LayoutParams tmpParams = getLayoutParams();
                //触摸点的坐标
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                //初始位置
                startX = tmpParams.x;
                startY = tmpParams.y;
                break;
            case MotionEvent.ACTION_MOVE:
                //手指移动
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                //手指移动的偏移量
                float offsetX = rawX - downRawX;
                float offsetY = rawY - downRawY;
                // Offsets are measured from the down point, so under 8 px on both axes the window
                // stays put and a click can still fire; a later move back within that range also
                // leaves the window where it is.
                if (Math.abs(offsetX) >= 8 ||
                        Math.abs(offsetY) >= 8) {
                    clickable = false;//移动之后返回消耗事件
                } else {
                    //位移过小会导致点击事件不触发
                    break;
                }
                //手指移动，修改创建窗口参数的xy值
                float newX = startX + offsetX;
                float newY = startY + offsetY;
                if(!locked){
                    WindowManager.LayoutParams params = getLayoutParams();
                    int oldX = params.x;
                    int oldY = params.y;
                    int width = panelView.getMeasuredWidth();
                    int height = panelView.getMeasuredHeight();
                    if (newX < 0) {
                        params.x = 0;
                    } else if (newX > panelWidth - width) {
                        params.x = panelWidth - width;
                    } else {
                        params.x = (int) newX;
                    }
                    if (newY < 0) {
                        params.y = 0;
                    } else if (newY > (panelHeight - height)) {
                        params.y = panelHeight - height;
                    } else {
                        params.y = (int) newY;
                    }
                    if(params.x == oldX && params.y == oldY)//根本没动！
                        break;
                    try {
                        windowManager.updateViewLayout(panelView, params);
                    } catch (Exception e) {
                        LogUtil.e("MovableClickSyreNex[updateViewPosition]", e.getMessage(), e);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //移动过时将事件拦截，不触发点击
                if (!clickable) {
                    clickable = true;
                    return true;
                }
                break;
        }
        return false;
    }

    public MovableClickSyreNex(Context context) {
        super(context);
        // This undoes the focusWindow call made by the BaseSyreNex constructor, which runs
        // first.
        unFocusWindow();
    }

    public void lock(){
        if(locked)return;
        locked = true;
    }

}
