/*
 * Checks that ProgressWheel centres its square on every resize, and that it draws each
 * newline-separated line of its text at its own baseline, lower for each following line.
 */
package com.rallaria.pandora.srp.ui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressWheelTest {
    @Test
    public void staysCentredOnEachResizeAndStacksItsTextLines() {
        ProgressWheel wheel = new ProgressWheel(RuntimeEnvironment.getApplication(), null);
        wheel.onSizeChanged(300, 200, 0, 0);
        // The second resize keeps the old size equal to the new one, and the padding must still
        // come out as (300 − 200) / 2 = 50.
        wheel.onSizeChanged(300, 200, 300, 200);
        assertEquals(50, wheel.paddingLeft);

        wheel.setText("Saving\n00:05");
        List<Float> baselines = new ArrayList<>();
        // This canvas only records the y of each drawText call, so the test can count the lines
        // and compare their baselines without rendering.
        wheel.onDraw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                baselines.add(y);
            }
        });
        assertEquals(2, baselines.size());
        assertTrue(baselines.get(1) > baselines.get(0));
    }
}
