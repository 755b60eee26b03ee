/*
 * Stores reported metrics and batches FPS samples. Text reports go into DataRecorder's map: a
 * scene change also switches the timer scene and records the scene id, and CPU or GPU level
 * reports first store the current command id. FPS arrays are stored as averaged entries and handed
 * to SampleReporter in groups of 12.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.constant.KogKey;
import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.toolkit.util.ArrayUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.Locale;

public class DataDealer extends SceneTimerBase {

    private final static String TAG = LogTags.TAG_PREFIX;

    /**
     * Created on the first FPS report and replaced after each hand-over, so it only holds the
     * batch not yet reported.
     */
    private SampleBuffer sampleBuffer = null;

    @Override
    public void reportText(int kogKey, String value) {
        KogKey key = KogKey.getByKey(kogKey);
        switch (key) {
            case SCENE:
                switchScene(value);
                DataRecorder.setCurrentSceneId(value);
                DataRecorder.saveDataInMap(kogKey, value);
                break;
            case GPU_LEVEL:
            case CPU_LEVEL:
                // Saving the command id first stores each level change alongside the command id
                // current at that moment.
                DataRecorder.saveDataInMap(KogKey.COMMOND_ID.getKey(), String.valueOf(CommandIds.current()));
                DataRecorder.saveDataInMap(kogKey, value);
                break;
            default:
                DataRecorder.saveDataInMap(kogKey, value);
                break;
        }
    }

    @Override
    public void reportValues(int kogKey, float[] values) {
        try {
            if (kogKey == KogKey.FPS.getKey()) {
                if (sampleBuffer == null) {
                    sampleBuffer = new SampleBuffer(0);
                }
                if (sampleBuffer.size() < 12) {
                    float aveFps = average(values);
                    // Locale.ENGLISH keeps a dot as the decimal separator whatever the device
                    // locale; an average of 59.996 becomes "60.00".
                    String vFps = String.format(Locale.ENGLISH, "%.2f", aveFps);
                    sampleBuffer.put(ArrayUtil.floatArrayToString(values, "_"), vFps);
                }
                // hand over a full batch of 12 samples and start a new one
                if (sampleBuffer.size() >= 12) {
                    SampleReporter.reportSamples(sampleBuffer.records);
                    sampleBuffer = new SampleBuffer(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "DataDealer:dealData: exception2.");
        }
    }
}
