/*
 * Implements a local task that uploads one of the app's own files. checkParam checks that the
 * manager is initialised and that the path lies inside the app's private internal or external
 * directory, then exceuteLocalTask queues a background runnable. That runnable asks the server at
 * enq/getfiletoken for a storage host and access code, zips the file into a uuid-named archive
 * under ENQSDK/upload, sends it with putFile and deletes the archive. Whatever the outcome, a
 * finally block sends a JSON result to the callback and files a localTaskApi report. TaskConfig
 * turns the token response into a code and a string map, which parseResp then reads.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.content.Context;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFile implements ILocalTask {
    /**
     * Returns an ErrorCode key, checking in order: an uninitialised manager is reported before a
     * missing filename, and the path check runs last. exceuteLocalTask calls this again before
     * queueing.
     */
    @Override
    public int checkParam(HashMap<String,String> param) {
        // 判断init是否成功
        if(TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // A null or one-character name is rejected, so "a" fails this step and "ab" passes.
        if(param.get("filename") == null || param.get("filename").length() < 2) {
            LogUtil.e(ConfigConsts.LOG_TAG, "no filename");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        // 只允许上传自己的私有data目录文件
        // (internal, or the app's own folder on external storage)
        boolean privateFile;
        try {
            Context context = TransceiverManager.getInstance().getAppContext();
            // The canonical path resolves "..", so a name like dataDir + "/../other/f" is compared
            // only after it has left the app directory.
            String path = new File(param.get("filename")).getCanonicalPath();
            File exDir = context.getExternalFilesDir(null);
            // The appended separator stops a sibling such as "/data/user/0/com.app2/f" from
            // matching a dataDir of "/data/user/0/com.app". The external root is the parent of
            // getExternalFilesDir, which is the app's own folder rather than only its files
            // subfolder. When external storage is unavailable, exDir is null and only the internal
            // directory qualifies.
            privateFile = path.startsWith(new File(context.getApplicationInfo().dataDir).getCanonicalPath() + File.separator)
                    || (exDir != null && path.startsWith(exDir.getParentFile().getCanonicalPath() + File.separator));
        } catch (IOException e) {
            // A path that cannot be canonicalised is treated as not private, so it is refused.
            privateFile = false;
        }
        if(!privateFile) {
            LogUtil.e(ConfigConsts.LOG_TAG, "can not upload other app data");
            return ErrorCode.ERROR_PRIVATE_FILE.getKey();
        }


        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int exceuteLocalTask(LocalTaskParam localTaskParam, String uuid,VmpCallback customPipeCallback) {
        // A failed check returns at once on the caller's thread, and no callback or report
        // follows.
        int ret = checkParam(localTaskParam.param);
        if(ret != ErrorCode.SUCCESS.getKey()) {
            return ret;
        }

        String urlPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(),"enq/getfiletoken");
        AsyncTask mTask = new AsyncTask(urlPath, localTaskParam,uuid,customPipeCallback);
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(mTask);

        // SUCCESS here only means the upload was queued. The real result reaches
        // customPipeCallback and the report from the background run.
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Runnable carrying one upload. resCode starts at SUCCESS and is overwritten by the first
     * failure, while cosAccessCode and cosUrl are set only by parseResp.
     */
    private static class AsyncTask implements Runnable {
        private int resCode = ErrorCode.SUCCESS.getKey();
        private String cosAccessCode;
        private String cosUrl;
        private String urlPath;
        private LocalTaskParam rawData;
        private VmpCallback customPipeCallback;
        private String uuid;

        AsyncTask(String urlPath, LocalTaskParam rawData,String uuid,VmpCallback customPipeCallback) {
            this.urlPath = urlPath;
            this.rawData = rawData;
            this.uuid = uuid;
            this.customPipeCallback = customPipeCallback;
        }

        private boolean parseResp(String resp) {
            if(resp == null) {
                return false;
            }

            try {
                TaskConfig cfg = new TaskConfig();
                if(!cfg.parseJson(new JSONObject(resp))) {
                    return false;
                }

                if(cfg.code != 0) {
                    return  false;
                }

                cosAccessCode = cfg.data.get("authCodes");
                cosUrl = cfg.data.get("cosHost");
                if(cosAccessCode == null || cosAccessCode.length() < 2 ||
                        cosUrl == null || cosUrl.length() < 2) {
                    return false;
                }
                cosUrl = String.format("https://%s",cosUrl);

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }


        @Override
        public void run() {
            // msg stays empty on success. Each early return sets resCode and msg, and the finally
            // block still runs, so every exit reaches the callback and the report.
            String msg ="";
            JSONObject allObj = new JSONObject();
            JSONObject taskObj = new JSONObject();
            JSONObject dataObj = new JSONObject();
            long invokeTime = System.currentTimeMillis();
            String fileName = rawData.param.get("filename");
            try {
                // 判断原文件是否存在
                if(!FileUtil.checkFileExsits(fileName)) {
                    LogUtil.e(ConfigConsts.LOG_TAG,"src file is not existed");
                    resCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                    msg = "src file is not existed";
                    return;
                }

                // 文件大小，md5信息
                HashMap<String, String> inputData = new HashMap(rawData.param);
                // The copy keeps filesize and md5 out of rawData.param, which is later serialised
                // into the callback payload and the report.
                inputData.put("filesize", String.valueOf(FileUtil.getFileSize(fileName)));
                inputData.put("md5", CosSigUtil.getFileMD5(fileName));
                TransceiverManager.getInstance().refreshNetworkInfo();

                CustomPipeReq req = new CustomPipeReq(inputData);
                String postData = req.generatePostParam();
                if (postData == null) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "generate requestData failed");
                    resCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
                    msg = "generate requestData failed";
                    return;

                }

                LogUtil.i(ConfigConsts.LOG_TAG, String.format("request remote server Data:%s", postData));
                // 读取服务器响应
                // 取云存储接口
                HttpUtil httpUtil = new HttpUtil();
                httpUtil.setmConnectTimeout(1000);
                httpUtil.setmReadTimeout(3000);

                // A null response is kept apart from an unparseable one, so the two map to
                // separate error codes.
                String resp = httpUtil.post(urlPath,postData);
                if(resp == null) {
                    LogUtil.e(ConfigConsts.LOG_TAG,"remote server response:null");
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    msg = "no response from remote svr";
                    return;

                }
                // 响应中含有COS授权码，不记录内容
                LogUtil.i(ConfigConsts.LOG_TAG,"remote server response received");
                // 解析响应
                if(!parseResp(resp)) {
                    LogUtil.e(ConfigConsts.LOG_TAG,"remote server invalid response");
                    resCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKey();
                    msg = "invalid response";
                    return;

                }

                // 目录创建: 创建私有下目录ENQSDK/upload，不存在进行目录时创建
                String zipDir = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), "ENQSDK/upload");
                if(!FileUtil.createDirs(zipDir)) {
                    LogUtil.e(ConfigConsts.LOG_TAG,"create dir failed");
                    resCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                    msg = "create dir failed";
                    return;

                }

                // 文件压缩zip,判断压缩文件是否存在，存在则返回错误
                String zipFile = String.format("%s/uploadFile_%s.zip",zipDir, uuid);
                // The archive name is keyed by uuid, so a leftover zip from a task with the same
                // uuid stops this task instead of being overwritten.
                if(FileUtil.checkFileExsits(zipFile)) {
                    LogUtil.e(ConfigConsts.LOG_TAG,"zipfile has been existed");
                    resCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                    msg = "create dir failed";
                    return;

                }

                // 文件压缩
                if(!FileUtil.compress(fileName, zipFile)) {
                    LogUtil.e(ConfigConsts.LOG_TAG,"zipfile has been existed");
                    resCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                    msg = "create dir failed";
                    return;

                }

                // 上传包体至COS，上传后删除zip文件
                HttpUtil cosClient = new HttpUtil();
                cosClient.setmReadTimeout(3000);
                cosClient.setmConnectTimeout(3000);

                int cosRes = cosClient.putFile(cosUrl,cosAccessCode,zipFile);
                // The zip is deleted before the status is checked, so it is removed on success and
                // on failure alike. An exception thrown inside putFile would skip this delete.
                FileUtil.deleteFile(zipFile);
                // Status 0 is handled as no response and 200 as success. Any other value, such as
                // 403 or 500, is reported as an authorisation failure.
                if(cosRes == 0) {
                    LogUtil.d(ConfigConsts.LOG_TAG,"cosServer resp is null");
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    msg = "cosServer resp is null";
                }else if(cosRes == 200) {
                    LogUtil.d(ConfigConsts.LOG_TAG,"uplod file to cos, ok");
                }else {
                    LogUtil.e(ConfigConsts.LOG_TAG,"cosServer response: auth fail");
                    resCode = ErrorCode.ERROR_AUTH_COS.getKey();
                    msg = "cosServer response: auth fail";
                }

            } catch (Exception e) {
                // Any unexpected exception, including one from hashing or compression, becomes
                // ERROR_TASK_FAIL_UNKNOWN with the exception text as msg.
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                msg = e.toString();
                LogUtil.e(ConfigConsts.LOG_TAG,String.format("Exception:%s",e.toString()));
            } finally {
                // 无论结果如何，通知回调并上报
                try {
                    // The callback receives
                    // {"localTaskApi":{"code","msg","param","data":{"result"},"cmd"}}, where
                    // result is resCode as a string.
                    dataObj.put("result", String.valueOf(resCode));
                    taskObj.put("code",resCode);
                    taskObj.put("msg",msg);
                    taskObj.put("param",LocalTaskParam.generateJsonStr(rawData));
                    taskObj.put("data", dataObj);
                    taskObj.put("cmd",rawData.cmd);
                    allObj.put("localTaskApi",taskObj);
                    if(customPipeCallback!= null) {
                        customPipeCallback.notifySystemInfo(allObj.toString());
                    }

                    // The elapsed time covers everything from the start of run, including both
                    // HTTP calls and compression.
                    long usedTime = System.currentTimeMillis() - invokeTime;
                    HashMap<String, String> reportMap = new HashMap<>();
                    reportMap.put("type",rawData.type);
                    reportMap.put("cmd",rawData.cmd);
                    reportMap.put("name",rawData.name);
                    reportMap.put("param",LocalTaskParam.generateJsonStr(rawData));
                    reportMap.put("taskUuid",uuid);

                    // invokeCode is left empty, and executeCode carries the outcome.
                    reportMap.put("invokeCode","");
                    reportMap.put("executeCode",String.valueOf(resCode));
                    reportMap.put("executeTime",String.valueOf(usedTime));
                    reportMap.put("executeResult",dataObj.toString());
                    ReportBase.report("localTaskApi",reportMap);

                }catch (Exception subE) {
                    // Failures while building or sending the result are only logged, so an
                    // exception from the callback does not escape the worker thread.
                    LogUtil.e(ConfigConsts.LOG_TAG,String.format("Exception:%s",subE.toString()));
                    subE.printStackTrace();
                }
            }

        }
    }

    /**
     * Holds the token response. code starts at -1, so a config that was never parsed never counts
     * as success.
     */
    static class TaskConfig {
        int code = -1;
        String message = "";
        HashMap<String, String> data = new HashMap<String, String>();

        /**
         * code, errmsg and data are all required. If any is missing or cannot be converted, a
         * JSONException makes this return false, though fields read before that point keep their
         * values.
         */
        boolean parseJson(JSONObject cfgJson) {
            try {
                code = cfgJson.getInt("code");
                message = cfgJson.getString("errmsg");
                JSONObject json = cfgJson.getJSONObject("data");
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Keys with a JSON null value are skipped, so data.get returns null for them
                    // and parseResp rejects a null authCodes or cosHost. Other values are stored
                    // as strings through getString.
                    if (!json.isNull(key)) {
                        data.put(key, json.getString(key));
                    }
                }
                return true;
            } catch (JSONException e) {
                LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
                return false;
            }
        }
    }
}
