/*
 * Keeps one process-wide recorder panel: it creates the panel lazily from a Context, shows it at
 * an optional relative position, and removes it on request. show calls init whenever there is no
 * panel or the previous one is destroyed, so a removed panel is replaced by a fresh one with
 * recorderProtocol attached. The panel's own postTask and task runnables then carry out showing,
 * starting and removal.
 */
package app.panel;

import app.core.AppContext;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import recorder.sdk.core.internal.window.record.ExpandDialog;
import recorder.sdk.core.internal.window.record.RecordButtonListener;
import recorder.sdk.core.internal.window.record.RecordDialog;
import recorder.sdk.core.internal.window.record.RecordStatusApplier;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.util.log.LogUtil;

import syrenex.RelativeMoveTask;

public class SyreNexManager {

  public static volatile SyreNexManager instance;

  public static volatile IRecorderProtocol recorderProtocol;

  /**
   * Double-checked locking: instance is volatile, so the unsynchronized first read sees a fully
   * built object, and the lock is taken only until the first creation.
   */
  public static SyreNexManager getInstance() {
    if (instance == null) {
      synchronized (SyreNexManager.class) {
        if (instance == null) {
          instance = new SyreNexManager();
        }
      }
    }
    return instance;
  }

  public ExpandDialog clickPanel;
  public RecordDialog panel;
  public boolean started;

  public SyreNexManager() {
    new Handler(Looper.getMainLooper());
    clickPanel = null;
    panel = null;
    started = false;
  }

  public void show(Context context, boolean visible) {
    // Passing -1 for both percentages skips the positioning branch of the four-argument show.
    show(context, visible, -1f, -1f);
  }

  public void show(Context context, boolean visible, float percentX, float percentY) {
    if (panel == null || panel.destroyed) {
      init(context);
    }

    RecordDialog panel = this.panel;
    panel.shown = visible;

    panel.postTask(panel.showTask);
    panel.status = RecordDialog.RecordState.INIT;
    AppContext.runOnUiThread(new RecordStatusApplier(panel));
    // Only non-negative percentages move the panel. If the view is GONE it is started through
    // startTask. Otherwise values within 0..1 make it VISIBLE and anything above 1, such as (1.5,
    // 0.2), makes it INVISIBLE.
    if (percentX >= 0 && percentY >= 0) {
      try {
        panel.postTask(new RelativeMoveTask(panel, percentX, percentY));
        if (panel.panelView.getVisibility() == View.GONE) {
          LogUtil.i("MovableClickSyreNex", "visible is gone!");
          panel.postTask(panel.startTask);
        } else if (percentX >= 0 && percentY >= 0 && percentX <= 1 && percentY <= 1) {
          panel.panelView.setVisibility(View.VISIBLE);
        } else {
          panel.panelView.setVisibility(View.INVISIBLE);
        }
      } catch (Exception e) {
        LogUtil.e("MovableClickSyreNex[setPosition]", e.getMessage(), e);
      }
    }
  }

  public final boolean init(Context context) {
    // Returns true only when it builds a new panel; a live panel or a null context leaves the
    // field unchanged.
    if ((panel == null || panel.destroyed) && context != null) {
      panel = new RecordDialog(context, new RecordButtonListener.RecordCallback() {
      });
      panel.recorder = recorderProtocol;
      return true;
    }
    return false;
  }

  public boolean removeView() {
    boolean removed = true;
    // The panel takes priority: when both exist, only the panel is removed per call, and false
    // means neither was set.
    if (panel != null) {
      panel.postTask(panel.removeTask);
      panel = null;
    } else if (clickPanel != null) {
      clickPanel.postTask(clickPanel.removeTask);
      clickPanel = null;
    } else {
      removed = false;
    }
    return removed;
  }
}
