/*
 * Requests, tracks and tears down network QoS sessions with a remote server for single IP
 * addresses, and keeps a per-IP record of each granted session in memory and in a local JSON file.
 * startQosApp checks the configuration on the caller's thread, then works on a background thread.
 * That thread checks the network type and refreshes the token for the configured qosType. It
 * cancels any earlier session for the IP, optionally pings it, posts the start request, stores the
 * granted sessions through addQosInfo and may start a ping monitor. stopQosApp, clearQosByIp and
 * clearHistoryQos go the other way, calling the server's stop endpoint through
 * cancelQosByCorrelationId. Each change to the session map is followed by rsyncQosRecord, which
 * rewrites the whole file so a later clearHistoryQos can cancel sessions left from an earlier run.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.json.QosConfig;
import com.belmeno.tgpatask.transceivertool.json.QosStrategyReq;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.DateUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared through getInstance. Its session and monitor maps are changed both by synchronized
 * methods and by the threads that startQosApp and stopQosApp start, which lock the same instance.
 */
public class QosService {
    /**
     * Ping monitors keyed by IP. They are started on their own threads and stopped by
     * cancelQosAll, or when a new session starts for the same IP. These plain HashMaps are read
     * and written from the several threads this class starts, under the instance's lock.
     */
    private HashMap<String, PingMonitor> ipPingMonitorInfoMap;
    /**
     * Session record per IP: a JSONObject with correlationId, qosType and endTimeStamp in epoch
     * seconds. addQosInfo writes it; clearQosByIp, startQosApp and cancelQosAll remove it;
     * rsyncQosRecord mirrors it to the file.
     */
    private HashMap<String, JSONObject> ipQoSInfoMap;
    /**
     * Timestamp string set together with nonce by a successful refreshSecurityToken; null until
     * then.
     */
    private String mdatetime;
    /**
     * 32 uppercase hex characters: a random UUID with its dashes removed, regenerated on each
     * successful token refresh.
     */
    private String nonce;
    /**
     * IP to the uuid the server returned for that IP's session. cancelQosAll and clearHistoryQos
     * replace it with an empty map, so getQosEventId then returns null.
     */
    private HashMap<String, String> qosEventIdMap;
    /**
     * Tag from the last successful start response; reset to empty by cancelQosAll and
     * clearHistoryQos.
     */
    private String qosEventTag;
    /**
     * Empty until refreshSecurityToken reads a "result" value; a failed refresh leaves the
     * previous token in place.
     */
    private String securityToken;

    /**
     * Wraps one id in a list for the list form below and returns its result: the server's code as
     * a string, or "-2".
     */
    private String cancelQosByCorrelationId(String correlationId, String qosType) {
        ArrayList<String> correlationIds = new ArrayList<>();
        correlationIds.add(correlationId);
        return cancelQosByCorrelationId(correlationIds, qosType);
    }

    /**
     * Starts with empty maps, an empty token and tag, and null nonce and mdatetime.
     */
    public QosService() {
        this.securityToken = "";
        this.qosEventIdMap = new HashMap<>();
        this.qosEventTag = "";
        this.ipQoSInfoMap = new HashMap<>();
        this.ipPingMonitorInfoMap = new HashMap<>();
    }

    /**
     * Holder class: INSTANCE is built once, when getInstance first touches this class, and the
     * JVM's class initialisation makes that single construction thread-safe.
     */
    private static class QosServiceInstance {
        private static final QosService INSTANCE = new QosService();

        private QosServiceInstance() {
        }
    }

    public static QosService getInstance() {
        return QosServiceInstance.INSTANCE;
    }

    /**
     * Asks the server whether a session is still held. It returns true only when the reply has
     * code 0 and its data maps this correlationId to "success". A null response, another value, or
     * a missing key (thrown and caught) gives false. Callers use it as the guard before
     * cancelling.
     */
    private boolean queryQosByCorrelationId(String correlationId, String qosType) {
        ArrayList<String> correlationIds = new ArrayList<>();
        correlationIds.add(correlationId);
        String url = String.format(
                "https://%s/%s",
                TransceiverManager.getInstance().getBaseConfig().getHost(),
                "enq/queryQos"
        );
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setmConnectTimeout(10000);
        httpUtil.setmReadTimeout(10000);
        JSONObject request = new JSONObject();
        try {
            JSONArray instanceIds = new JSONArray();
            Iterator<String> it = correlationIds.iterator();
            while (it.hasNext()) {
                instanceIds.put(it.next());
            }
            request.put("instanceId", instanceIds);
            request.put("qosType", qosType);
            String response = httpUtil.post(url, request.toString());
            if (response == null) {
                return false;
            }
            JSONObject responseJson = new JSONObject(response);
            // A reply without "data" or without this id throws inside the try and ends in the
            // catch, so it reads as false rather than failing the caller.
            if (responseJson.getInt("code") == 0 && responseJson.getJSONObject("data").getString(correlationId).equals("success")) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("correlationId=[%s]拆除异常, message=[%s]", correlationIds.toString(), e.toString()));
            return false;
        }
    }

    /**
     * Rewrites the file as {"qos":{"record":[...]}}, one entry per stored IP, replacing any
     * earlier content. It is synchronized so it serialises the map under the same lock that guards
     * its changes.
     */
    private synchronized void rsyncQosRecord() {
        String path = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), ConfigConsts.QOSLOCALFILE);
        FileUtil.createFile(path);
        if (!FileUtil.checkFileExsits(path)) {
            FileUtil.createFile(path);
        }
        try {
            LogUtil.i(ConfigConsts.LOG_TAG, "try to init qos record by file");
            JSONObject root = new JSONObject();
            JSONObject qos = new JSONObject();
            JSONArray records = new JSONArray();
            // The catch sits outside the loop, so a record that fails to read skips the save for
            // every record, and the file keeps its previous content.
            for (String ip : this.ipQoSInfoMap.keySet()) {
                JSONObject record = new JSONObject();
                record.put("ip", ip);
                record.put("correlationId", this.ipQoSInfoMap.get(ip).getString("correlationId"));
                record.put("qosType", this.ipQoSInfoMap.get(ip).getString("qosType"));
                record.put("endTimeStamp", this.ipQoSInfoMap.get(ip).getString("endTimeStamp"));
                records.put(record);
            }
            qos.put("record", records);
            root.put("qos", qos);
            FileUtil.saveFile(path, root.toString());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        }
    }

    /**
     * Stores one session per map entry, which maps IP to the server's instance id, replacing any
     * existing entry for that IP. It returns null when the map is null or empty or when duration
     * lies outside 1..3600 seconds; for example, duration 0 returns null and stores nothing.
     * Otherwise it returns the IPs that were stored.
     */
    public synchronized ArrayList<String> addQosInfo(HashMap<String, String> map, int duration) {
        if (map == null || map.size() < 1 || duration < 1 || duration > 3600) {
            LogUtil.e(ConfigConsts.LOG_TAG, "check param failed");
            return null;
        }
        ArrayList<String> addedIps = new ArrayList<>();
        for (String ip : map.keySet()) {
            // The stored end is 30 seconds earlier than the server duration. For example, now=1000
            // and duration=600 give 1570. Any duration below 31 yields an end that is already reached, so
            // isQosByIp reports false at once.
            long endTimeStamp = (System.currentTimeMillis() / 1000) + duration - 30;
            JSONObject qosInfo = new JSONObject();
            try {
                qosInfo.put("correlationId", map.get(ip));
                // The qosType comes from the current config, not from the caller, so later cancels
                // use the type configured when the session was stored.
                qosInfo.put("qosType", TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType());
                qosInfo.put("endTimeStamp", endTimeStamp);
                this.ipQoSInfoMap.put(ip, qosInfo);
                addedIps.add(ip);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The file is rewritten once after the loop, including when some entries failed to store.
        rsyncQosRecord();
        return addedIps;
    }

    /**
     * Clears the event id and tag, asks the server to stop every stored session, stops every ping
     * monitor, then empties both maps and rewrites the file. With both maps empty it only rewrites
     * the file, which then holds an empty record list.
     */
    public synchronized void cancelQosAll() {
        this.qosEventTag = "";
        this.qosEventIdMap = new HashMap<>();
        if (this.ipQoSInfoMap.size() <= 0 && this.ipPingMonitorInfoMap.size() <= 0) {
            rsyncQosRecord();
            return;
        }
        JSONObject cancelResult = new JSONObject();
        for (Map.Entry<String, JSONObject> entry : this.ipQoSInfoMap.entrySet()) {
            JSONObject value = entry.getValue();
            try {
                // Each IP's outcome is the stop endpoint's code string, "-2" for no response or a
                // failed reply, or "-3" when the stored record lacks correlationId or qosType. The
                // results are only logged.
                cancelResult.put(entry.getKey(), cancelQosByCorrelationId(value.getString("correlationId"), value.getString("qosType")));
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    cancelResult.put(entry.getKey(), "-3");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
                }
            }
        }
        for (String ip : this.ipPingMonitorInfoMap.keySet()) {
            if (this.ipPingMonitorInfoMap.get(ip) != null) {
                this.ipPingMonitorInfoMap.get(ip).stopMonitor();
            }
        }
        LogUtil.i(ConfigConsts.LOG_TAG, "cancelQoSResult:" + cancelResult.toString());
        // Both maps are cleared whatever the server answered, so a failed stop is not retried
        // later from memory.
        this.ipQoSInfoMap.clear();
        this.ipPingMonitorInfoMap.clear();
        rsyncQosRecord();
    }

    /**
     * Cancels sessions recorded in the file by an earlier run that have not yet expired, then
     * overwrites the file with "{}" and resets the event id and tag. It neither reads nor changes
     * ipQoSInfoMap. When the file does not exist nothing happens, and the event state is not
     * reset.
     */
    public void clearHistoryQos() {
        String path = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), ConfigConsts.QOSLOCALFILE);
        if (FileUtil.checkFileExsits(path)) {
            LogUtil.i(ConfigConsts.LOG_TAG, "try to init qos record by file");
            try {
                // After a previous run wrote "{}" there is no "qos" key: this throws into the
                // outer catch, and the finally block still rewrites the file.
                JSONArray records = new JSONObject(FileUtil.getStringFromFile(path)).getJSONObject("qos").getJSONArray("record");
                long now = System.currentTimeMillis() / 1000;
                for (int i = 0; i < records.length(); i++) {
                    // Read outside the inner try, so a record without endTimeStamp ends the whole
                    // loop through the outer catch, and any remaining records are not cancelled.
                    long endTimeStamp = records.getJSONObject(i).getLong("endTimeStamp");
                    try {
                        String correlationId = records.getJSONObject(i).getString("correlationId");
                        String qosType = records.getJSONObject(i).getString("qosType");
                        // Only records that are still active and complete are cancelled
                        if (endTimeStamp <= now || correlationId.equals("") || qosType.equals("")) {
                            continue;
                        }
                        LogUtil.i(ConfigConsts.LOG_TAG, String.format("[qos delete]%s %s %s", "ip:" + records.getJSONObject(i).getString("ip"), correlationId, cancelQosByCorrelationId(correlationId, qosType)));
                    } catch (Exception e) {
                        // This handler reads "ip" again, so a record without "ip" throws out of it
                        // and also ends the loop through the outer catch.
                        LogUtil.e(ConfigConsts.LOG_TAG, "ip:" + records.getJSONObject(i).getString("ip") + ",error:" + e.toString());
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                LogUtil.e(ConfigConsts.LOG_TAG, e2.toString());
            } finally {
                try {
                    // Inside finally, so the file is reset after a parse failure as well as after
                    // a full pass.
                    FileUtil.saveFile(path, "{}");
                    this.qosEventIdMap = new HashMap<>();
                    this.qosEventTag = "";
                } catch (Exception e3) {
                    e3.printStackTrace();
                    LogUtil.e(ConfigConsts.LOG_TAG, e3.toString());
                }
            }
        }
    }

    /**
     * Asks the server whether the IP's session is active and sends a stop only when it is. The
     * entry is then removed and the file rewritten whether or not the query or cancel succeeded.
     * It does nothing for an IP without a stored session.
     */
    public synchronized void clearQosByIp(String ip) {
        if (this.ipQoSInfoMap.containsKey(ip)) {
            try {
                if (queryQosByCorrelationId(this.ipQoSInfoMap.get(ip).getString("correlationId"), this.ipQoSInfoMap.get(ip).getString("qosType"))) {
                    cancelQosByCorrelationId(this.ipQoSInfoMap.get(ip).getString("correlationId"), this.ipQoSInfoMap.get(ip).getString("qosType"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("clear ip history error:%s", e.toString()));
            }
            this.ipQoSInfoMap.remove(ip);
            rsyncQosRecord();
        }
    }

    public String getMdatetime() {
        return this.mdatetime;
    }

    public String getNonce() {
        return this.nonce;
    }

    /**
     * Null for an IP that never received a start response, and after cancelQosAll or
     * clearHistoryQos replaced the map.
     */
    public String getQosEventId(String ip) {
        return this.qosEventIdMap.get(ip);
    }

    public String getQosEventTag() {
        return this.qosEventTag;
    }

    public String getSecurityToken() {
        return this.securityToken;
    }

    /**
     * True as soon as any stored IP's end time, kept in seconds and scaled here to milliseconds,
     * is still ahead. A record that fails to read ends the scan with false, even if records not
     * yet checked are active.
     */
    public boolean isQosByDevice() {
        for (String ip : this.ipQoSInfoMap.keySet()) {
            try {
                if (System.currentTimeMillis() < this.ipQoSInfoMap.get(ip).getLong("endTimeStamp") * 1000) {
                    return true;
                }
            } catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
                break;
            }
        }
        return false;
    }

    /**
     * Compares the current time in milliseconds with the stored seconds times 1000; for an end of
     * 1570 it stays true until 1,570,000 ms. It gives false for unknown IPs and for records that
     * cannot be read.
     */
    public boolean isQosByIp(String ip) {
        if (this.ipQoSInfoMap.containsKey(ip)) {
            try {
                return System.currentTimeMillis() < this.ipQoSInfoMap.get(ip).getLong("endTimeStamp") * 1000;
            } catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Fetches a token by GET from the configured URL with 3-second timeouts and reports the call
     * under "qosApiMonitor" with its elapsed milliseconds. On a reply that has "result" it stores
     * the token with a fresh nonce and timestamp and returns true. A null reply, a missing
     * "result" or bad JSON returns false and keeps the earlier values.
     */
    public boolean refreshSecurityToken() {
        HashMap<String, String> reportMap = new HashMap<>();
        reportMap.put("function", "qos189gettoken");
        reportMap.put("method", "GET");
        long startTime = System.currentTimeMillis();
        String securityTokenUrl = TransceiverManager.getInstance().getControlConfig().getQosConfig().getSecurityTokenUrl();
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setmConnectTimeout(3000);
        httpUtil.setmReadTimeout(3000);
        String response = httpUtil.get(securityTokenUrl);
        reportMap.put("costTime", String.valueOf(System.currentTimeMillis() - startTime));
        if (response == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "response is null");
            reportMap.put("respMsg", "");
            reportMap.put("respCode", "");
            ReportBase.report("qosApiMonitor", reportMap);
            return false;
        }
        LogUtil.i(ConfigConsts.LOG_TAG, "response is not null");
        // "200" is recorded for any non-null response; the HTTP status is not read here.
        reportMap.put("respCode", "200");
        reportMap.put("respMsg", response);
        ReportBase.report("qosApiMonitor", reportMap);
        try {
            JSONObject responseJson = new JSONObject(response);
            if (!responseJson.has("result")) {
                return false;
            }
            this.securityToken = responseJson.getString("result");
            this.nonce = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            this.mdatetime = DateUtil.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss'Z'");
            return true;
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            return false;
        }
    }

    /**
     * Written by the start thread after a successful start response; the map is plain and replaced
     * wholesale on reset.
     */
    public void setQosEventId(String ip, String eventId) {
        this.qosEventIdMap.put(ip, eventId);
    }

    public void setQosEventTag(String qosEventTag) {
        this.qosEventTag = qosEventTag;
    }

    /**
     * Runs the synchronous checks: an IP of at least 4 characters, QoS enabled, a config present
     * and a non-empty qosType. Each failure returns its own error code. After these checks it
     * returns SUCCESS at once; the real outcome reaches the signal pipe callback from the
     * background thread.
     */
    public int startQosApp(final LocalTaskParam localTaskParam) {
        if (localTaskParam.param.get("ip") == null || localTaskParam.param.get("ip").length() < 4) {
            LogUtil.e(ConfigConsts.LOG_TAG, "startQosApp invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        final String ip = localTaskParam.param.get("ip");
        // Forwarded to the server as a string list; an absent duration is sent as "".
        final String duration = localTaskParam.param.containsKey("duration") ? localTaskParam.param.get("duration") : "";
        if (!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能无法开启，qos云控未开启");
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }
        if (TransceiverManager.getInstance().getControlConfig().getQosConfig() == null) {
            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能无法开启，qos配置获取失败");
            return ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
        }
        if (TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType().equals("")) {
            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能无法开启，qosType为空");
            return ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
        }
        // Every early return inside this runnable still passes through the finally block, so each
        // failure is notified with the code and msg set just before it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String code = ErrorCode.SUCCESS.getKeyStr();
                ArrayList<String> netData = new ArrayList<>();
                HashMap<String, String> reportMap = new HashMap<>();
                JSONObject qosData = new JSONObject();
                JSONObject taskResult = new JSONObject();
                String msg = "";
                try {
                    // Defaults that are sent when the flow ends before a session is granted;
                    // qosState reflects sessions already stored.
                    qosData.put("qosState", QosService.getInstance().isQosByDevice());
                    qosData.put("qosStartUnixTimestamp", 0);
                    qosData.put("qosDuration", "");
                    qosData.put("qosTag", "");
                    qosData.put("qosUuid", "");
                    TransceiverManager.getInstance().refreshNetworkInfo();
                    // refreshNetworkInfo runs first so that netaccesstype reflects the current
                    // connection; any value other than "4G" or "5G" ends the flow with
                    // ERROR_NETENV_UNSUPPORT.
                    if (!TransceiverManager.getInstance().netaccesstype.equals("4G")
                            && !TransceiverManager.getInstance().netaccesstype.equals("5G")) {
                        msg = "startQosApp qosService功能无法开启，当前没有使用4G或者5G网络";
                        code = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                        reportMap.put("eventcode", code);
                        LogUtil.i(ConfigConsts.LOG_TAG, msg);
                        return;
                    }
                    QosConfig qosConfig = TransceiverManager.getInstance().getControlConfig().getQosConfig();
                    String qosType = qosConfig.getQosType();
                    // Only three types proceed. ctcc4G also needs a token, cmcc4G needs none, and
                    // any other type fails with ERROR_NETENV_UNSUPPORT.
                    switch (qosType) {
                        case "qCloud":
                            // The token is refreshed, but its result does not stop the request
                            QosService.getInstance().refreshSecurityToken();
                            break;
                        case "cmcc4G":
                            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能开启，qosType:[" + qosType + "]");
                            break;
                        case "ctcc4G":
                            if (!QosService.getInstance().refreshSecurityToken()) {
                                msg = "startQosApp qosService功能无法开启，当前没有使用电信4G网络，获取token失败";
                                code = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                                reportMap.put("eventcode", code);
                                LogUtil.i(ConfigConsts.LOG_TAG, msg);
                                return;
                            }
                            LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能开启，qosType:[" + qosType + "], 当前正在使用电信4G网络");
                            break;
                        default:
                            msg = "startQosApp qosService功能无法开启，qosType:[" + qosType + "] is incorrect";
                            code = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                            reportMap.put("eventcode", code);
                            LogUtil.i(ConfigConsts.LOG_TAG, msg);
                            return;
                    }
                    // Cancel any earlier qos session for this ip before starting a new one
                    synchronized (QosService.this) {
                    if (QosService.this.ipQoSInfoMap.containsKey(ip)) {
                        try {
                            if (QosService.this.queryQosByCorrelationId(((JSONObject) QosService.this.ipQoSInfoMap.get(ip)).getString("correlationId"), ((JSONObject) QosService.this.ipQoSInfoMap.get(ip)).getString("qosType"))) {
                                QosService.this.cancelQosByCorrelationId(((JSONObject) QosService.this.ipQoSInfoMap.get(ip)).getString("correlationId"), ((JSONObject) QosService.this.ipQoSInfoMap.get(ip)).getString("qosType"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogUtil.e(ConfigConsts.LOG_TAG, String.format("startQosApp clear ip history error:%s", e.toString()));
                        }
                        // The entry is removed and the file rewritten even when the query said
                        // inactive or threw, so the new session starts from a clean record.
                        QosService.this.ipQoSInfoMap.remove(ip);
                        QosService.this.rsyncQosRecord();
                    }
                    }
                    // The ping probe runs only when detection is on and both frequency and
                    // duration are positive. The count is detectDuration / detectFreq by integer
                    // division: 10 and 2 give 5 pings, while 1 and 2 give 0, and then no ping runs
                    // and netData stays empty.
                    if (TransceiverManager.getInstance().getControlConfig().getQosConfig().isDetect() && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq() > 0 && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() > 0) {
                        try {
                            int detectCount = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() / TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                            if (detectCount > 0) {
                                // Uses a fixed payload. The native ping's result string is the
                                // only netData item sent to the server, and a failure leaves
                                // netData empty without stopping the start.
                                netData.add(NativeManager.getInstance().ping(ip, "123456789012345678".getBytes(), detectCount, TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq(), TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectTimeout()));
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            LogUtil.e(ConfigConsts.LOG_TAG, String.format("startQosApp prepare netData error:%s", e2.toString()));
                        }
                    }
                    ArrayList<String> ipList = new ArrayList<>();
                    ipList.add(ip);
                    reportMap.put("netaccesstype", "");
                    if (TransceiverManager.getInstance().netaccesstype != null) {
                        reportMap.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
                    }
                    // The report stores the list's toString form, so the IP appears in square
                    // brackets.
                    reportMap.put("ip", ipList.toString());
                    reportMap.put("netData", netData.toString());
                    reportMap.put("dbm", "");
                    reportMap.put("cid", "");
                    ArrayList<String> durationList = new ArrayList<>();
                    durationList.add(duration);
                    // The request carries a single IP, the probe data and the single duration
                    // string.
                    QosStrategyReq qosStrategyReq = new QosStrategyReq(ipList, netData, durationList);
                    HttpUtil httpUtil = new HttpUtil();
                    httpUtil.setmConnectTimeout(10000);
                    httpUtil.setmReadTimeout(10000);
                    String response = httpUtil.post(String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/startQos"), qosStrategyReq.generatePostParam());
                    if (response == null) {
                        msg = "startQosApp enq qos server response is null";
                        code = ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr();
                        reportMap.put("eventcode", code);
                        LogUtil.e(ConfigConsts.LOG_TAG, msg);
                        return;
                    }
                    LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp enq qos server response is " + response);
                    ArrayList<String> referIps = new ArrayList<>();
                    HashMap<String, String> qosIpInstanceIdMap = new HashMap<>();
                    String qosUuid = "";
                    String qosTag = "";
                    int qosDuration = 0;
                    int monitorDuration = 0;
                    int monitorFreq = 0;
                    boolean openPingMonitor = false;
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        // When code is not 0 or data is absent, no session was granted: the flow
                        // ends as ERROR_HTTP_RESP_INVALID, as for an answer that can't be parsed.
                        if (responseJson.has("code") && responseJson.getInt("code") == 0 && responseJson.has("data")) {
                            JSONObject responseData = responseJson.getJSONObject("data");
                            // Any of these fields missing throws a JSONException, which ends the
                            // flow as ERROR_HTTP_RESP_INVALID before anything is stored.
                            qosUuid = responseData.getString("uuid");
                            qosTag = responseData.getString("tag");
                            monitorDuration = responseData.getInt("monitorDuration");
                            qosDuration = responseData.getInt("qosDuration");
                            monitorFreq = responseData.getInt("monitorFreq");
                            openPingMonitor = responseData.getBoolean("isOpenPingMonitor");
                            // Out-of-range server values are replaced rather than rejected:
                            // qosDuration 0 or 7200 becomes 3600, and monitorFreq 3 or 5000
                            // becomes 1000. This keeps qosDuration within the 1..3600 range that
                            // addQosInfo accepts.
                            if (qosDuration > 3600 || qosDuration < 1) {
                                qosDuration = 3600;
                            }
                            if (monitorDuration > 3600 || monitorDuration < 1) {
                                monitorDuration = 3600;
                            }
                            if (monitorFreq > 2000 || monitorFreq < 5) {
                                monitorFreq = 1000;
                            }
                            JSONArray referIpArray = responseData.getJSONArray("referIp");
                            for (int i = 0; i < referIpArray.length(); i++) {
                                String referIp = referIpArray.getString(i);
                                // Only IPv4 refer addresses are kept; they are used for the report
                                // alone.
                                if (NetUtil.isIPv4(referIp)) {
                                    referIps.add(referIp);
                                }
                            }
                            // The server's IP-to-instance-id map decides which IPs get stored, so
                            // the stored IPs may differ from the requested one. A value that fails
                            // to read is logged and skipped.
                            JSONObject instanceIdJson = responseData.getJSONObject("qosIpInstanceIdMap");
                            Iterator<String> keys = instanceIdJson.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                try {
                                    qosIpInstanceIdMap.put(key, instanceIdJson.getString(key));
                                } catch (JSONException e3) {
                                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("startQosApp parse qosIpInstanceMap failed:%s", e3.toString()));
                                }
                            }
                        } else {
                            msg = String.format("startQosApp qos server refused:%s", response);
                            code = ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr();
                            reportMap.put("eventcode", code);
                            LogUtil.i(ConfigConsts.LOG_TAG, msg);
                            return;
                        }
                    } catch (JSONException e4) {
                        e4.printStackTrace();
                        msg = String.format("startQosApp parse qos server response failed:%s", e4.toString());
                        code = ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr();
                        reportMap.put("eventcode", code);
                        LogUtil.i(ConfigConsts.LOG_TAG, msg);
                        return;
                    }
                    reportMap.put("qosUuid", qosUuid);
                    // The event id and tag are set before the sessions are stored, and they are
                    // set even when the server granted no IPs.
                    QosService.getInstance().setQosEventId(ip, qosUuid);
                    QosService.getInstance().setQosEventTag(qosTag);
                    reportMap.put("qosIp", qosIpInstanceIdMap.keySet().toString());
                    reportMap.put("qosDuration", String.valueOf(qosDuration));
                    reportMap.put("qosReferIp", referIps.toString());
                    reportMap.put("qosTag", qosTag);
                    try {
                        qosData.put("qosTag", qosTag);
                        qosData.put("qosUuid", qosUuid);
                        if (qosIpInstanceIdMap.size() > 0 && qosDuration > 0) {
                            // The stored end time is about 30 seconds earlier than qosDuration, so
                            // for a grant below 31 seconds the state recomputed below reads false.
                            ArrayList<String> addedIps = QosService.getInstance().addQosInfo(qosIpInstanceIdMap, qosDuration);
                            if (addedIps != null) {
                                reportMap.put("qosRes", addedIps.toString());
                            }
                            if (addedIps != null && addedIps.size() >= 1) {
                                qosData.put("qosState", QosService.getInstance().isQosByDevice());
                                qosData.put("qosStartUnixTimestamp", System.currentTimeMillis() / 1000);
                                qosData.put("qosDuration", qosDuration);
                                // Only logs; a single granted IP matching the request, ignoring
                                // case, changes nothing else.
                                if (addedIps.size() == 1 && addedIps.get(0).compareToIgnoreCase(ip) == 0) {
                                    LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosed ip has been monitored");
                                }
                            } else {
                                LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp none ip has been qos");
                            }
                        }
                        // The monitor starts on its own thread and takes the instance lock, so
                        // stopping an old monitor and registering its replacement happen together
                        // with respect to cancelQosAll.
                        if (openPingMonitor) {
                            final int finalMonitorDuration = monitorDuration;
                            final int finalMonitorFreq = monitorFreq;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (QosService.this) {
                                    try {
                                        if (QosService.this.ipPingMonitorInfoMap.containsKey(ip) && QosService.this.ipPingMonitorInfoMap.get(ip) != null) {
                                            ((PingMonitor) QosService.this.ipPingMonitorInfoMap.get(ip)).stopMonitor();
                                            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp ip:" + ip + ",stop old pingMonitor");
                                        }
                                        PingMonitor pingMonitor = new PingMonitor();
                                        pingMonitor.startMonitor(ip, finalMonitorDuration, finalMonitorFreq, "", null);
                                        QosService.this.ipPingMonitorInfoMap.put(ip, pingMonitor);
                                        LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp ip:" + ip + ",create new pingMonitor");
                                    } catch (Exception e5) {
                                        LogUtil.e(ConfigConsts.LOG_TAG, "startQosApp ip:" + ip + ",start local pingMonitor error: " + e5.toString());
                                    }
                                    }
                                }
                            }).start();
                        }
                    } catch (Exception e6) {
                        e6.printStackTrace();
                        LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp " + e6.toString());
                    }
                    // Reached whenever the server accepted the request, including when no IP was
                    // stored.
                    code = ErrorCode.SUCCESS.getKeyStr();
                    msg = "startQosApp ok";
                    reportMap.put("eventcode", code);
                    LogUtil.i(ConfigConsts.LOG_TAG, msg);
                } catch (Exception e7) {
                    msg = String.format("startQosApp start qos error:%s", e7.toString());
                    code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKeyStr();
                    reportMap.put("eventcode", code);
                    LogUtil.i(ConfigConsts.LOG_TAG, msg);
                } finally {
                    // Every outcome is sent to the signal pipe and reported
                    try {
                        taskResult.put("code", code);
                        taskResult.put("msg", msg);
                        taskResult.put("param", LocalTaskParam.generateJsonStr(localTaskParam));
                        taskResult.put("data", qosData);
                        taskResult.put("cmd", localTaskParam.cmd);
                        JSONObject notifyJson = new JSONObject();
                        notifyJson.put("localTaskApi", taskResult);
                        // Without a callback the result is only logged, while the report below is
                        // still sent.
                        if (TransceiverManager.getInstance().signalPipeCallback != null) {
                            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp enter TransceiverManager.getInstance().signalPipeCallback is not null");
                            TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(notifyJson.toString());
                        } else {
                            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp check TransceiverManager.getInstance().signalPipeCallback is null");
                        }
                        ReportBase.report("qosInfo", reportMap);
                    } catch (JSONException e8) {
                        e8.printStackTrace();
                        LogUtil.i(ConfigConsts.LOG_TAG, String.format("startQosApp Exceptin:%s", e8.toString()));
                    }
                }
            }
        }).start();
        // Returned while the background thread may still be working; the start's own outcome
        // arrives later through the callback.
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Validates the IP and the QoS switch, then cancels every stored session and monitor, not only
     * those for the given IP. It returns SUCCESS before the cancel has run.
     */
    public int stopQosApp(LocalTaskParam localTaskParam) {
        if (localTaskParam.param.get("ip") == null || localTaskParam.param.get("ip").length() < 4) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if (!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
            LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能无法开启，qos云控未开启");
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // cancelQosAll is synchronized, so it waits for any start thread that holds the
                // instance lock while it checks or replaces that IP's session.
                QosService.getInstance().cancelQosAll();
                try {
                    if (TransceiverManager.getInstance().signalPipeCallback != null) {
                        JSONObject taskResult = new JSONObject();
                        JSONObject qosData = new JSONObject();
                        // Read after every entry was cleared, so the state sent here comes from an
                        // empty map.
                        qosData.put("qosState", QosService.getInstance().isQosByDevice());
                        qosData.put("qosStartUnixTimestamp", 0);
                        qosData.put("qosDuration", 0);
                        qosData.put("qosTag", "");
                        qosData.put("qosUuid", "");
                        // "0" is sent whatever the stop endpoint answered for each session; those
                        // results are only logged by cancelQosAll.
                        taskResult.put("code", "0");
                        taskResult.put("msg", "ok");
                        taskResult.put("param", LocalTaskParam.generateJsonStr(localTaskParam));
                        taskResult.put("data", qosData);
                        taskResult.put("cmd", localTaskParam.cmd);
                        JSONObject notifyJson = new JSONObject();
                        notifyJson.put("localTaskApi", taskResult);
                        TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(notifyJson.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.i(ConfigConsts.LOG_TAG, e.toString());
                }
            }
        }).start();
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Posts the ids as the "instanceId" array with the qosType to the stop endpoint, using
     * 10-second timeouts. It returns the reply's integer "code" as a string, so "0" means the
     * server accepted. A null response, bad JSON or a missing code all return "-2".
     */
    private String cancelQosByCorrelationId(ArrayList<String> correlationIds, String qosType) {
        String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/stopQos");
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setmConnectTimeout(10000);
        httpUtil.setmReadTimeout(10000);
        JSONObject request = new JSONObject();
        try {
            JSONArray instanceIds = new JSONArray();
            Iterator<String> it = correlationIds.iterator();
            while (it.hasNext()) {
                instanceIds.put(it.next());
            }
            request.put("instanceId", instanceIds);
            request.put("qosType", qosType);
            String response = httpUtil.post(url, request.toString());
            if (response == null) {
                return "-2";
            }
            return String.valueOf(new JSONObject(response).getInt("code"));
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("correlationId=[%s]拆除异常, message=[%s]", correlationIds.toString(), e.toString()));
            return "-2";
        }
    }
}
