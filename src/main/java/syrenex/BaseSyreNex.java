/*
 * Abstract base that calls focusWindow right after the AutoSizePanel constructor finishes.
 */
package syrenex;

import android.content.Context;

public abstract class BaseSyreNex extends AutoSizePanel {

    public BaseSyreNex(Context context) {
        super(context);
        focusWindow();
    }
}
