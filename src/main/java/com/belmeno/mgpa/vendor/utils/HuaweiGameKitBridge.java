/*
 * Connects the game to the Huawei game kit. Registering the game package with a callback decides
 * availability, and after that game data goes out as small JSON messages. Each game key is looked
 * up in HuaweiDataKey for the field name the kit expects and for a DataCategory, whose messageType
 * is added under "MessageType". Single-key updates send one message per key, plus a Status message
 * when a scene change moves into or out of play. Map updates group keys into one message per
 * category. Data the kit pushes back is parsed in the registered callback and forwarded to
 * phoneInfoListener.
 */
package com.belmeno.mgpa.vendor.utils;

import com.huawei.game.gamekit.GameManager;
import com.belmeno.mgpa.vendor.GameKey;
import com.belmeno.mgpa.vendor.GameSceneID;
import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class HuaweiGameKitBridge extends VendorBridge {

    /**
     * Set by isAvailable from the registerGame result; every update is dropped while it is false.
     */
    public boolean gamekitReady = false;
    /**
     * Remembers whether the last Status sent was playing, so Status is sent only when the game
     * moves between playing and not playing.
     */
    public boolean playingStatusSent = false;

    @Override
    public final void checkVendorServer() {
        if (isAvailable() == VendorErrCode.SUCCESS) {
            LogUtil.debug("huawei gamekit sdk is available.");
            phoneInfoListener.onConnectSuccess(this);
        } else {
            LogUtil.debug("huawei gamekit sdk is not available.");
        }
        checkSuccessor();
    }

    @Override
    public final VendorErrCode isAvailable() {
        GameManager.GameCallBack gameCallBack = new GameManager.GameCallBack() {
            @Override
            public void onPhoneInfoUpdated(String message) {
                try {
                    LogUtil.debug("huawei gamekit callback: %s", message);
                    JSONObject json = new JSONObject(message);
                    // The checks go in order: an object with IsSupport is forwarded whole as
                    // STRATEGY_SUPPORT, otherwise only TempCurLevel's value goes out as
                    // TEMPERATURE_LEVEL, and only if neither is present is each field forwarded on
                    // its own.
                    if (json.has("IsSupport")) {
                        phoneInfoListener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, message);
                    } else if (json.has("TempCurLevel")) {
                        phoneInfoListener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, json.getString("TempCurLevel"));
                    } else {
                        Iterator<String> it = json.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            // Fields with no matching VendorKey are still forwarded, under their
                            // raw name.
                            VendorKey vendorKey = VendorKey.getVendorKey(key);
                            if (vendorKey != VendorKey.UNKNOWN) {
                                phoneInfoListener.onUpdatePhoneInfo(vendorKey, json.getString(key));
                            } else {
                                phoneInfoListener.onUpdatePhoneInfo(key, json.getString(key));
                            }
                        }
                    }
                } catch (Exception e) {
                    // A parse or field read failure drops the rest of that update, but fields
                    // already forwarded in the loop stay sent.
                    LogUtil.error("huawei gamekit callback data parse exception!");
                }
            }
        };

        // A new callback object is built and passed to registerGame on every isAvailable call.
        boolean isSuccessful = GameManager.getGameManager().registerGame(AppUtil.getGamePackageName(),
                gameCallBack, AppUtil.getAppContext());
        if (isSuccessful) {
            gamekitReady = true;
            return VendorErrCode.SUCCESS;
        } else {
            gamekitReady = false;
            return VendorErrCode.HUAWEI_GAMEKIT_NOT_SUPPORT;
        }
    }

    @Override
    public final void updateGameInfo(String gameInfoJson) {
        // A length above 2 skips null, empty and bare "{}" payloads.
        if (gamekitReady && gameInfoJson != null && gameInfoJson.length() > 2) {
            LogUtil.debug("huawei update game json:  %s", gameInfoJson);
            GameManager.getGameManager().updateGameAppInfo(gameInfoJson);
        }
    }

    @Override
    public final void updateGameInfoToSSP(int key, String value) {
        updateGameInfo(key, value);
    }

    @Override
    public final void updateGameInfo(int key, String value) {
        if (gamekitReady) {
            //向华为封装的key，单独上报
            String huaweiKeyName = null;
            // Scans in declaration order and keeps the first entry whose gameKey matches; STATUS
            // never matches because its gameKey is null.
            for (HuaweiDataKey dataKey : HuaweiDataKey.values()) {
                if (dataKey.gameKey != null && dataKey.gameKey.getKey() == key) {
                    huaweiKeyName = dataKey.name;
                    break;
                }
            }
            if (null != huaweiKeyName) {
                DataCategory category = DataCategory.NO_DEFINITION;
                for (HuaweiDataKey dataKey : HuaweiDataKey.values()) {
                    if (dataKey.name.equals(huaweiKeyName)) {
                        category = dataKey.category;
                        break;
                    }
                }
                if (category != DataCategory.NO_DEFINITION) {
                    // Example: key FPS with value 60 finds CurrentFps in GAME_SCENE_DATA and sends
                    // {"CurrentFps":"60","MessageType":3}.
                    updateGameInfo(String.format(Locale.ENGLISH, "{\"%s\":\"%s\",\"%s\":%d}",
                            huaweiKeyName, value, HUAWEI_MESSAGE_TYPE_KEY, category.messageType));
                }
            } else {
                // Keys with no Huawei name are sent under their number with no MessageType, for
                // example {"123":"x"}.
                updateGameInfo(String.format(Locale.ENGLISH, "{\"%s\":\"%s\"}", key, value));
            }

            //额外上报状态
            if (key == GameKey.SCENE.getKey()) {
                // A scene key also produces a separate Status message, sent after the SceneID
                // message above.
                StringBuilder sceneInfo = new StringBuilder();
                sceneInfo.append("{");
                // PLAYING adds Status 1 only if the last Status was not playing; MAIN_UI,
                // SCENE_LOAD or DEFAULT add Status 0 only after a playing one; any other scene
                // adds nothing.
                GameSceneID sceneID = GameSceneID.getSceneById(value);
                switch (sceneID) {
                    case PLAYING: {
                        if (!playingStatusSent) {
                            sceneInfo.append("\"")
                                    .append(HuaweiDataKey.STATUS.name)
                                    .append("\":")
                                    .append(GAME_PLAYING_FLAG)
                                    .append(",");
                            playingStatusSent = true;
                        }
                        break;
                    }
                    case MAIN_UI:
                    case SCENE_LOAD:
                    case DEFAULT: {
                        if (playingStatusSent) {
                            sceneInfo.append("\"")
                                    .append(HuaweiDataKey.STATUS.name)
                                    .append("\":")
                                    .append(GAME_NOT_PLAYING_FLAG)
                                    .append(",");
                            playingStatusSent = false;
                        }
                        break;
                    }
                    default:
                        break;
                }

                // The builder holds just "{" (length 1) unless a Status item was added, so a
                // message goes out only then; the first PLAYING gives
                // {"Status":1,"MessageType":2}.
                if (sceneInfo.length() > 2) { // content has item
                    sceneInfo.append("\"")
                            .append(HUAWEI_MESSAGE_TYPE_KEY)
                            .append("\":")
                            .append(HuaweiDataKey.STATUS.category.messageType)
                            .append("}");
                    updateGameInfo(sceneInfo.toString());
                }
            }
        }
    }

    @Override
    public final void updateGameInfoToSSP(HashMap<Integer, String> hashMap) {
        updateGameInfo(hashMap);
    }

    @Override
    public final void updateGameInfo(HashMap<Integer, String> gameKeyMaps) {

        if (gamekitReady) {
            // Collects the values per category so that each category becomes one message.
            HashMap<DataCategory, HashMap<Integer, String>> categoryData = new HashMap<>();
            // gameKeyMaps must not be null here, or iterating it throws NullPointerException.
            for (HashMap.Entry<Integer, String> entry : gameKeyMaps.entrySet()) {

                int key = entry.getKey();
                DataCategory category = DataCategory.NO_DEFINITION;
                for (HuaweiDataKey dataKey : HuaweiDataKey.values()) {
                    if (dataKey.gameKey != null && dataKey.gameKey.getKey() == key) {
                        category = dataKey.category;
                        break;
                    }
                }

                // Unlike the single-key overload, keys with no Huawei name are dropped, not sent
                // raw.
                if (category == DataCategory.NO_DEFINITION) {
                    continue;
                }

                if (!categoryData.containsKey(category)) {
                    categoryData.put(category, new HashMap<Integer, String>());
                }
                HashMap<Integer, String> data = categoryData.get(category);
                data.put(entry.getKey(), entry.getValue());
            }

            // One message per category, in HashMap order, which is not fixed; for example {FPS:60,
            // SHADOW:1} gives {"CurrentFps":"60","MessageType":3} and
            // {"Shadow":"1","MessageType":1}.
            for (HashMap.Entry<DataCategory, HashMap<Integer, String>> entry : categoryData.entrySet()) {
                DataCategory category = entry.getKey();
                HashMap<Integer, String> data = entry.getValue();
                StringBuilder infoJson = new StringBuilder();
                infoJson.append("{");
                for (HashMap.Entry<Integer, String> iter : data.entrySet()) {
                    int key = iter.getKey();
                    String value = iter.getValue();
                    String huaweiKeyName = null;
                    for (HuaweiDataKey dataKey : HuaweiDataKey.values()) {
                        if (dataKey.gameKey != null && dataKey.gameKey.getKey() == key) {
                            huaweiKeyName = dataKey.name;
                            break;
                        }
                    }
                    if (null == huaweiKeyName) {
                        continue;
                    }
                    // Each item ends with a comma, so the MessageType field appended afterwards
                    // always follows a comma and closes the object.
                    infoJson.append("\"")
                            .append(huaweiKeyName)
                            .append("\":")
                            .append("\"")
                            .append(value)
                            .append("\",");
                }

                infoJson.append(String.format(Locale.ENGLISH, "\"%s\":%d}", HUAWEI_MESSAGE_TYPE_KEY, category.messageType));
                updateGameInfo(infoJson.toString());
            }
        }
    }

    /**
     * Not final, unlike the other overrides, so a subclass can report a different bridge type.
     */
    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.HUAWEI;
    }

    @Override
    public final boolean isSSPAvailable() {
        return false;
    }

    @Override
    public final String getSSPHardwareData() {
        return "ERROR";
    }

    /**
     * Each category's messageType is written as the MessageType field; NO_DEFINITION (-1) only
     * marks a key without a category and is never sent by this class.
     */
    public enum DataCategory {
        NO_DEFINITION(-1),                 //未定义，占位用
        GAME_GLOBAL_DATA(0),
        GAME_SETTING_DATA(1),
        GAME_PLAYING_STSTUS(2),
        GAME_SCENE_DATA(3),
        GAME_TOUCH_DATA(4),
        GAME_NET_DATA(5),
        STRATEGY_SUPPORT(10001),
        PHONE_RESOURCE__INFO(20002),
        ;

        public final int messageType;

        DataCategory(int messageType) {
            this.messageType = messageType;
        }
    }


    /**
     * 游戏上报到华为设备级别的数据，需要根据类别上报到不同的地方
     */
    private static final String HUAWEI_MESSAGE_TYPE_KEY = "MessageType";
    /**
     * Values written as Status: 1 when play starts and 0 when the game leaves play.
     */
    private static final int GAME_PLAYING_FLAG = 1;
    private static final int GAME_NOT_PLAYING_FLAG = 0;

    /**
     * Maps game keys to the field names the kit expects, each with the category that decides the
     * MessageType of the message it is sent in.
     */
    public enum HuaweiDataKey {

        //需要单独上报的key（华为封装好的key 值）
        APPVERSION("AppVersion", GameKey.MAIN_VERCODE, DataCategory.GAME_GLOBAL_DATA),
        RESOURCEVERSION("ResourceVersion", GameKey.SUB_VERCODE, DataCategory.GAME_GLOBAL_DATA),

        HDMODE("HDMode", GameKey.HD_MODEL, DataCategory.GAME_SETTING_DATA),
        PICTUREQUALITYCURLEVEL("PictureQualityCurLevel", GameKey.MODEL_LEVEL, DataCategory.GAME_SETTING_DATA),
        ANTIALIASING("AntiAliasing", GameKey.ANTIALIASING, DataCategory.GAME_SETTING_DATA),
        SHADOW("Shadow", GameKey.SHADOW, DataCategory.GAME_SETTING_DATA),

        /**
         * Written only by the scene transition logic, since no game key maps to it.
         */
        STATUS("Status", null, DataCategory.GAME_PLAYING_STSTUS),

        SCENEID("SceneID", GameKey.SCENE, DataCategory.GAME_SCENE_DATA),
        CURRENTFPS("CurrentFps", GameKey.FPS, DataCategory.GAME_SCENE_DATA),
        MAXFPS("MaxFps", GameKey.FPS_TARGET, DataCategory.GAME_SCENE_DATA),
        PEOPLENUM("PeopleNum", GameKey.USERS_COUNT, DataCategory.GAME_SCENE_DATA),
        KEYTHREAD("KeyThread", GameKey.THREAD_TID,  DataCategory.GAME_SCENE_DATA),
        RECOMMENDCPULEVEL("RecommendCpuLevel", GameKey.SPA_CPU_LEVEL, DataCategory.GAME_SCENE_DATA),
        RECOMMENDGPULEVEL("RecommendGpuLevel", GameKey.SPA_GPU_LEVEL, DataCategory.GAME_SCENE_DATA),
        RECOMMENDFPS("RecommendFps", GameKey.SPA_TARGET_FPS, DataCategory.GAME_SCENE_DATA),
        IMPORTANTLEVEL("ImportantLevel", GameKey.SCENE_IMPORTANCE, DataCategory.GAME_SCENE_DATA),
        SPECIALEFFECT("SpecialEffect", GameKey.BROADCAST_TYPE, DataCategory.GAME_SCENE_DATA),
        NETLATENCY("NetLatency", GameKey.NET_LATENCY, DataCategory.GAME_NET_DATA),
        NETSERVERIP("NetServerIP", GameKey.SERVER_IP, DataCategory.GAME_NET_DATA),
        ;

        public final String name;
        public final GameKey gameKey;
        public final DataCategory category;

        HuaweiDataKey(String name, GameKey tgpaKey, DataCategory category) {
            this.name = name;
            this.gameKey = tgpaKey;
            this.category = category;
        }
    }
}
