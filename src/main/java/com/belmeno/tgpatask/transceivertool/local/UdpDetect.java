/*
 * Runs a UDP probe task. checkParam validates the caller's map and stores host, port, count,
 * timeout and content in instance fields. exceuteLocalTask then queues an AsyncTask on the cached
 * thread pool and returns at once. The worker resolves the host, sends count UDP packets through
 * NetUtil.sendUDPClient, and derives min/max/average RTT and loss percentage. Its finally block
 * always builds one JSON result, which goes to the callback and to ReportBase. The worker reads
 * the shared fields when it runs, so a later checkParam on the same instance overwrites values a
 * queued task has not yet used.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.model.NetworkData;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class UdpDetect implements ILocalTask {
    //input param
    String host;
    /**
     * Any successful checkParam overwrites this, because a missing or non-numeric port fails
     * validation.
     */
    int port = 80;
    int localPort = 0;
    /**
     * checkParam fills a missing count with "1", so this 3 never survives a successful validation.
     */
    int count = 3;
    /**
     * Kept when the timeout parameter is missing, unparsable or outside 2..1499.
     */
    int timeout = 200;
    /**
     * checkParam never sets this, so every packet batch uses a gap of 10.
     */
    int interval = 10;
    String localIP;
    String content = "123";

    @Override
    public int checkParam(HashMap<String, String> param) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        // Only a minimum length of 4 is checked here; whether the host resolves is tested later by
        // the worker.
        if (param.get("host") == null || param.get("host").length() < 4) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        host = param.get("host");

        try {
            // A missing port gives parseInt(null), which throws and is reported below as an
            // invalid port.
            int requestedPort = Integer.parseInt(param.get("port"));
            if (requestedPort <= 65535 && requestedPort >= 1) {
                port = requestedPort;
            } else {
                LogUtil.e(ConfigConsts.LOG_TAG, "invalid port");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid port");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        try {
            // Writes the default straight into the caller's map, so the map is changed even if
            // validation later fails.
            if (!param.containsKey("count")) {
                param.put("count", "1");
            }
            int requestedCount = Integer.parseInt(param.get("count"));
            if (requestedCount <= 200 && requestedCount >= 1) {
                count = requestedCount;
            } else {
                LogUtil.e(ConfigConsts.LOG_TAG, "invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        try {
            int requestedTimeout = Integer.parseInt(param.get("timeout"));
            // Both bounds are exclusive, so 2..1499 is accepted; out-of-range or bad values are
            // ignored silently rather than rejected.
            if (requestedTimeout < 1500 && requestedTimeout > 1) {
                timeout = requestedTimeout;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Content must be 2 to 60000 characters long.
        if (param.get("content") == null || param.get("content").length() < 2 || param.get("content").length() > 60000) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid content");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        content = param.get("content");
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int exceuteLocalTask(LocalTaskParam dataParam, String taskUuid, VmpCallback customCallback) {
        // Validation runs on the caller's thread, so a parameter error is returned directly with
        // no callback and no report.
        int errno = checkParam(dataParam.param);
        if (errno != ErrorCode.SUCCESS.getKey()) {
            return errno;
        }
        AsyncTask task = new AsyncTask(dataParam, taskUuid, customCallback);
        // SUCCESS here means only that the probe was queued; the measured outcome arrives later
        // through the callback.
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(task);
        return ErrorCode.SUCCESS.getKey();
    }

    private class AsyncTask implements Runnable {
        /**
         * Starts as success and changes only on DNS failure or an exception; the finally block
         * reads it.
         */
        private int resCode = ErrorCode.SUCCESS.getKey();
        private String uuid;
        private LocalTaskParam rawData;
        private InetAddress targetIp;
        private VmpCallback customCallback;

        AsyncTask(LocalTaskParam raw, String taskId, VmpCallback customCallback) {
            rawData = raw;
            uuid = taskId;
            this.customCallback = customCallback;
        }
        @Override
        public void run() {
            JSONObject jsonData = new JSONObject();
            JSONObject localTaskApiJson = new JSONObject();
            JSONObject resultData = new JSONObject();
            long taskBeginTime = System.currentTimeMillis();
            String msg = "";
            try {

                //refresh network
                TransceiverManager.getInstance().refreshNetworkInfo();

                int transmitted = 0;
                int received = 0;
                int lossRate = 0;
                int rtt_min = 0;
                int rtt_max = 0;
                int rttTotal = 0;
                float rttAvg = 0;
                String rawInfo = "";
                String rawResponse = "";
//              wait dns
                Thread tt = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            targetIp = InetAddress.getByName(host);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                tt.start();
                // The wait is always a full 2 s, however fast the lookup finishes. If the thread
                // is still running or gave no address, the task fails with the DNS error. The
                // return still passes through finally, which reports an empty result.
                Thread.sleep(2000);
                boolean isAlive = tt.isAlive();
                if(isAlive || targetIp == null) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "parse host timeout or failed");
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    msg = "detect failed response:" + null;
                    return;
                }
                // Returns one NetworkData per packet, each holding a success flag, an RTT and any
                // raw reply.
                ArrayList<NetworkData> clientData = NetUtil.sendUDPClient(targetIp.getHostAddress(), port, count, content, timeout, interval);
                for (NetworkData paramData : clientData) {
                    // Replies are joined with spaces, and "x" marks a packet with no reply
                    // content.
                    rawResponse = String.format(Locale.ENGLISH,"%s%s ", rawResponse, paramData.mRawContent == null ? "x" : paramData.mRawContent);
                    if (!paramData.mResult) {
                        // A failed packet records -1 and is left out of min, max and average; loss
                        // is derived from count afterwards.
                        rawInfo = String.format("%s%s ", rawInfo, "-1");
                        // 丢包统计在最后写入
                    } else {
                        int oneRtt = paramData.mRTT;
                        rawInfo = String.format(Locale.ENGLISH,"%s%d ", rawInfo, oneRtt);
                        received++;
                        // Zero doubles as "not yet set", so a recorded RTT of 0 is replaced by the
                        // next successful RTT.
                        if (rtt_min > oneRtt || rtt_min == 0) {
                            rtt_min = oneRtt;
                        }
                        if (rtt_max < oneRtt) {
                            rtt_max = oneRtt;
                        }
                        rttTotal += oneRtt;
                    }

                }
                // The requested count is reported, not the size of the returned list.
                transmitted = count;
                if (received != 0) {
                    // Float division: totals 21 over 2 replies give 10.5.
                    rttAvg = (float) rttTotal / received;
                }
                if (count != 0) {
                    // Truncated percentage, e.g. 3 sent and 2 received gives (1*100)/3 = 33.
                    // Validation keeps count at least 1.
                    lossRate = ((count - received) * 100) / count;
                }
                resultData.put("ip", targetIp.getHostAddress());
                resultData.put("raw_info", rawInfo);
                resultData.put("raw_response", rawResponse);
                resultData.put("min_rtt", String.valueOf(rtt_min));
                resultData.put("max_rtt", String.valueOf(rtt_max));
                resultData.put("avg_rtt", String.valueOf(rttAvg));
                resultData.put("pkg_loss_rate", String.valueOf(lossRate));
                resultData.put("send_pkg", String.valueOf(transmitted));
                resultData.put("rece_pkg", String.valueOf(received));
                LogUtil.i(ConfigConsts.LOG_TAG, String.format("remote server response: %s", rawResponse));
            } catch (Exception e) {
                // Any failure during lookup, sending or JSON building ends here, with the
                // exception text as msg.
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                msg = e.toString();
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
            } finally {
                try {
                    // Runs after success, after the DNS early return and after an exception, so
                    // every queued task yields exactly one notification attempt.
                    localTaskApiJson.put("code", resCode);
                    localTaskApiJson.put("msg", msg);
                    localTaskApiJson.put("param", LocalTaskParam.generateJsonStr(rawData));
                    localTaskApiJson.put("data", resultData);
                    localTaskApiJson.put("cmd", rawData.cmd);
                    jsonData.put("localTaskApi", localTaskApiJson);
                    // The callback is optional; the report below is sent either way.
                    if (customCallback != null) {
                        customCallback.notifySystemInfo(jsonData.toString());
                    }
                    //report
                    long intervalTime = System.currentTimeMillis() - taskBeginTime;
                    HashMap<String, String> reportMap = new HashMap<>();
                    reportMap.put("type", rawData.type);
                    reportMap.put("cmd", rawData.cmd);
                    reportMap.put("name", rawData.name);
                    reportMap.put("param", LocalTaskParam.generateJsonStr(rawData));
                    reportMap.put("taskUuid", uuid);
                    reportMap.put("invokeCode", "");
                    reportMap.put("executeCode", String.valueOf(resCode));
                    // Elapsed time includes the fixed 2 s DNS wait whenever that step was reached.
                    reportMap.put("executeTime", String.valueOf(intervalTime));
                    // On failure this is the empty object, or whatever was put in before the
                    // exception.
                    reportMap.put("executeResult", resultData.toString());
                    ReportBase.report("localTaskApi", reportMap);
                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }
}
