package com.belmeno.tgpatask.transceivertool.command;

import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Locale;

public abstract class TNetCommandTask {
    public final String tag = "TGPATask_Task";
    public int status = TaskStatus.TODO.getKey();
    public long taskID = 0L;
    public String name = "";
    public String type = "";
    public HashMap<String, String> data = null;
    public HashMap<String, String> result = null;
    public int executeCount = 0;
    public int errorCode = ErrorCode.SUCCESS.getKey();
    public String taskScene = "";

    public boolean checkExecuteNum() {
        // The count is incremented before the test, so calls one to three pass and the fourth sets
        // DISCARD.
        executeCount++;
        if (executeCount > 3) {
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Discard: it has run 3 times", taskID));
            status = TaskStatus.DISCARD.getKey();
            errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
            return false;
        }
        return true;
    }

    public boolean checkState() {
        if (status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
        } else if (status == TaskStatus.DOING.getKey() || status == TaskStatus.REDO.getKey()) {
            status = TaskStatus.REDO.getKey();
        } else {
            LogUtil.e(tag,
                String.format(Locale.ENGLISH, "TaskId=%d current status %d can not execute here,so this task is discarded!", taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return false;
        }
        return true;
    }

    public abstract boolean checkParamValid();

    public abstract void executeTask();

    public boolean checkPramaResult() {
        // 检查参数合法性
        if (!checkParamValid()) {
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: checkParamValid false", taskID));
            this.status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            return false;
        }
        return true;
    }

    public void reportResult() {
        LogUtil.i(tag, "report status=" + status);
        // Tasks still in progress and tasks already uploaded are skipped.
        if (status == TaskStatus.UPLOAD.getKey() || status == TaskStatus.REDO.getKey() || status == TaskStatus.DOING.getKey() || status == TaskStatus.TODO.getKey()) {
            return;
        }
        ReportBase.report(type, result);
        // Marking the task UPLOAD makes any repeat call return early.
        status = TaskStatus.UPLOAD.getKey();
    }
}
