/*
 * Tracks the start time of the current scene in DataRecorder and logs each change of scene through
 * SampleWriter; subclasses supply the text and value reporting.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.model.DataRecorder;

public abstract class SceneTimerBase {

    private static final String sceneTag = LogTags.TAG;

    /**
     * 切换到新的场景，判断是不是启动，是第一次启动则更新开始时间
     * @param newSceneId 新场景ID
     */
    protected void switchScene(String newSceneId) {
        long currentTime = System.currentTimeMillis() ;
        //尚无场景（"-1"）时只记录开始时间
        if(DataRecorder.currentSceneId.compareTo("-1")==0){
            DataRecorder.setSceneStartTime(currentTime) ;
            return ;
        }
        // Re-entering the current scene returns early, so its start time is not reset.
        if (DataRecorder.currentSceneId.compareTo(newSceneId)==0){
            return ;
        }

        // Logged with the new ID first and the previous ID second.
        SampleWriter.recordSceneSwitch(newSceneId, DataRecorder.currentSceneId) ;
        DataRecorder.setSceneStartTime(currentTime);
    }

    protected float average(float[] data) {
        float sum = 0f ;
        for(float t : data) {
            sum = sum + t ;
        }
        // For example, {1, 2, 6} gives 9 / 3 = 3; an empty array gives 0 / 0, which is NaN.
        float average = sum / (float)data.length ;
        return average ;
    }

    public abstract void reportText(int id, String text) ;
    public abstract void reportValues(int id, float[] results) ;

}
