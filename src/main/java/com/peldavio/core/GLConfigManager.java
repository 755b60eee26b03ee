/*
 * Keeps per-app module switch settings fetched from a server and answers whether a module is
 * switched on. init reads a comma-separated channel list from the app metadata, resolves an app id
 * and switcher URL per channel, and requests each URL with a 10-second timeout. An HTTP OK reply
 * hands its raw JSON to putModuleSwitcher. getModuleSwitcher parses that stored text again on
 * every call, so no parsed form is cached.
 */
package com.peldavio.core;

import android.content.Context;

import com.peldavio.network.GLNetworkTools;
import com.peldavio.network.HttpUtils;
import com.peldavio.network.INetworkCallback;
import com.peldavio.tools.GLLog;
import com.peldavio.tools.GLTools;
import com.peldavio.tools.MetaDataUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class GLConfigManager {
	// store the module switchers for single application
	private static final ConcurrentMap<String, String> mSwitcherMap = new ConcurrentHashMap<String, String>();

	// returns the single switcher status
	public static boolean getModuleSwitcher(String appId, String module) {
		// Defaults to enabled, so the result is true when the app has no config or no entry names
		// the module.
		boolean moduleSwicher = true;
		if (mSwitcherMap.isEmpty() == true) {
			// no init switcher config, return default
			GLLog.d("no config found, return default");
			return moduleSwicher;
		}

		String config = mSwitcherMap.get(appId);
		if (GLTools.isNonEmpty(config) == false) {
			// no config, return default
			return moduleSwicher;
		}

		// Each entry is expected to carry "module", "enabled", "start" and "end", and entries
		// naming other modules are skipped. For example, two "ads" entries, the first enabled and
		// in range and the second disabled, yield false.
		List<Map<String, Object>> list = GLTools.parseJsonArray(config);
		Iterator<Map<String, Object>> iterator = list.iterator();
		while (iterator.hasNext()) {
			Map<String, Object> map = iterator.next();
			String moduleValue = (String) map.get("module");

			if (GLTools.isNonEmpty(moduleValue)
					&& moduleValue.equals(module)) {
				boolean enabled = (Boolean) map.get("enabled");
				String start = (String) map.get("start");
				String end = (String) map.get("end");
				boolean isInTimeRange = GLTools.checkTimeRange(start, end);

				// the last matching entry decides the status
				if (enabled == false || isInTimeRange == false) {
					// A matching entry turns the module off when it is disabled or when
					// GLTools.checkTimeRange rejects its start..end window.
					moduleSwicher = false;
				} else {
					moduleSwicher = true;
				}
			}
		}

		return moduleSwicher;
	}

	// GLSDK calls this when initializing
	public static void init(Context ctx) {
		// cache config locally
		initConfigFromServer(ctx);
	}

	private static void initConfigFromServer(Context ctx) {

		// get all the configured channles
		String channels = MetaDataUtils.readFromAppLN(ctx,
				"PeldaVio.Channels", "");
		if (GLTools.isNonEmpty(channels) == false) {
			// no channles configured
			return;
		}

		// A value like "a,b" gives two requests; split does not trim, so "a, b" passes " b" with
		// its leading space.
		String[] channelArray = channels.split(",");
		for (int i = 0; i < channelArray.length; ++i) {
			String channel = channelArray[i];
			// prepare request
			final String appId = GLTools.getAppIdForChannel(ctx, channel);
			final String url = GLNetworkTools.getSwitcherUrl(ctx, appId);
			final int timeoutInMs = 10 * 1000;
			GLNetworkTools.request(url, timeoutInMs, new INetworkCallback() {
				@Override
				public void onResopnse(HttpUtils.Response response) {
					if (response.status == HttpUtils.Response.HTTP_OK) {
						// Because putIfAbsent is used, the first reply stored for an app id wins,
						// and later replies for the same id are dropped.
						GLConfigManager.putModuleSwitcher(appId, response.content);
					} else {
						// A non-OK reply leaves the map unchanged, so every module of that app
						// keeps the enabled default.
						GLLog.e("request failed with url: " + url
								+ " status: " + response.status
								+ ", ignoring...");
					}
				}
			});
		}
	}

	public static void putModuleSwitcher(String appId, String json) {
		GLConfigManager.mSwitcherMap.putIfAbsent(appId, json);
	}
}
