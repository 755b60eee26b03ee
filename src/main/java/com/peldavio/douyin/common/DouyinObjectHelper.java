/*
 * Builds Douyin share SDK objects from JSON strings supplied by the caller, reading fields through
 * GLTools helpers. The create methods return a new object, or null when required values are
 * missing or the JSON is malformed. The add methods fill an existing StickersObject or share
 * request and report problems only through the log. Image sticker paths go through
 * DouyinFileProvider so they become content URIs where possible.
 */
package com.peldavio.douyin.common;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.MicroAppInfo;
import com.bytedance.sdk.open.aweme.base.MicroAppObject;
import com.bytedance.sdk.open.aweme.base.StickersObject;
import com.bytedance.sdk.open.aweme.base.TitleObject;
import com.bytedance.sdk.open.aweme.base.openentity.CustomSticker;
import com.bytedance.sdk.open.aweme.base.openentity.HashtagSticker;
import com.bytedance.sdk.open.aweme.base.openentity.HashtagTitleMarker;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.api.a_2;
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject;
import com.peldavio.tools.GLLog;
import com.peldavio.tools.GLTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DouyinObjectHelper {

	public static ContactHtmlObject createContactHtmlObject(String html,
			String title, String json) {
		// html, title and json must be non-empty and the JSON must carry linkDescription;
		// linkCoverURLString is optional and copied as read.
		if (html.isEmpty() || title.isEmpty() || json.isEmpty()) {
			GLLog.d("missing required paramters");
			return null;
		}

		String discriptionStr = GLTools.getJsonString(json,
				"linkDescription");
		String urlStr = GLTools.getJsonString(json,
				"linkCoverURLString");

		if (discriptionStr.isEmpty()) {
			GLLog.d("missing required paramters");
			return null;
		}

		ContactHtmlObject contactHtmlObject = new ContactHtmlObject();
		contactHtmlObject.setHtml(html);
		contactHtmlObject.setTitle(title);
		contactHtmlObject.setDiscription(discriptionStr);
		contactHtmlObject.setThumbUrl(urlStr);

		return contactHtmlObject;
	}

	public static MicroAppInfo createMicroAppInfo(String json) {
		// The micro app fields sit in a nested JSON string under "microAppInfo", so it is read as
		// text and parsed a second time. No field is checked, so missing ones reach the object as
		// GLTools returns them.
		String microAppInfo = GLTools.getJsonString(json,
				"microAppInfo");

		String microAppIdStr = GLTools.getJsonString(microAppInfo,
				"microAppId");
		String microAppTitleStr = GLTools.getJsonString(
				microAppInfo, "microAppTitle");
		String microAppDescStr = GLTools
				.getJsonString(microAppInfo, "microAppDesc");
		String microAppUrlStr = GLTools.getJsonString(microAppInfo,
				"microAppUrl");

		MicroAppInfo microAppInfoObj = new MicroAppInfo();
		microAppInfoObj.setAppId(microAppIdStr);
		microAppInfoObj.setAppTitle(microAppTitleStr);
		microAppInfoObj.setDescription(microAppDescStr);
		microAppInfoObj.setAppUrl(microAppUrlStr);

		return microAppInfoObj;
	}

	public static ArrayList<String> createHashtags(String json) {
		ArrayList<String> hashtags = new ArrayList<String>();

		// add hashtags
		JSONArray jarray = GLTools.getArrayFromJson(json,
				"hashtags");
		// With no "hashtags" array the result is an empty list; with an array holding one bad
		// element, the whole result is null rather than a partial list.
		if (jarray != null) {
			try {
				for (int i = 0; i < jarray.length(); ++i) {
					JSONObject tag = jarray.getJSONObject(i);
					String hashtag = tag.getString("hashtag");
					hashtags.add(hashtag);
				}
			} catch (Exception e) {
				GLLog.e("error passing json");
				return null;
			}
		}

		return hashtags;
	}

	public static TitleObject createTitleObject(String title, String json) {
		TitleObject titleObj = new TitleObject();
		titleObj.title = title;

		// add hashtags
		JSONArray jarray = GLTools.getArrayFromJson(json,
				"hashtags");
		if (jarray != null) {
			try {
				for (int i = 0; i < jarray.length(); ++i) {
					JSONObject tag = jarray.getJSONObject(i);
					String hashtag = tag.getString("hashtag");
					// Each element needs both "hashtag" and "index", and the index becomes the
					// marker's start position in the title.
					int index = tag.getInt("index");

					HashtagTitleMarker tagMarker = new HashtagTitleMarker();
					tagMarker.name = hashtag;
					tagMarker.start = index;

					titleObj.addMarker(tagMarker);
				}
			} catch (Exception e) {
				GLLog.e("error passing json");
				// Returning null here discards the title together with any markers already added.
				return null;
			}
		}
		return titleObj;
	}

	public static MicroAppObject createMicroAppObject(String title, String json) {
		// Title and appId are required; path, query and imageID are copied as read, without
		// checks.
		if (title.isEmpty()) {
			GLLog.d("missing required parameters");
			return null;
		}

		String appId = GLTools.getJsonString(json, "appId");
		String path = GLTools.getJsonString(json, "path");
		String query = GLTools.getJsonString(json, "query");
		String imageID = GLTools.getJsonString(json, "imageID");

		if (appId.isEmpty()) {
			GLLog.d("missing required parameters");
			return null;
		}

		MicroAppObject microAppObj = new MicroAppObject();
		microAppObj.appId = appId;

		microAppObj.title = title;
		microAppObj.path = path;
		microAppObj.query = query;
		microAppObj.imageId = imageID;

		return microAppObj;
	}

	public static void addHashtagStickers(StickersObject stickersObj,
			String json) {

		JSONArray jarray = GLTools.getArrayFromJson(json,
				"hashtagStickers");
		// Stickers go straight into stickersObj, so if element 2 of 3 lacks "locationY", the first
		// is kept, the loop stops and the third is never added.
		if (jarray != null) {
			try {
				for (int i = 0; i < jarray.length(); ++i) {
					HashtagSticker sticker = new HashtagSticker();

					JSONObject tag = jarray.getJSONObject(i);
					String text = tag.getString("text");
					float locationX = (float) tag.getDouble("locationX");
					float locationY = (float) tag.getDouble("locationY");

					sticker.name = text;
					sticker.offsetX = locationX;
					sticker.offsetY = locationY;

					stickersObj.addSticker(sticker);
				}
			} catch (Exception e) {
				GLLog.e("error passing json");
			}
		}
	}

	public static void addImageStickers(a_2 api,
			StickersObject stickersObj, String json) {

		JSONArray jarray = GLTools.getArrayFromJson(json,
				"imageStickers");
		if (jarray != null) {
			try {
				for (int i = 0; i < jarray.length(); ++i) {
					// Each element needs all nine fields; doubles are narrowed to float and
					// startTime and endTime are read as ints.
					CustomSticker sticker = new CustomSticker();

					JSONObject tag = jarray.getJSONObject(i);
					String localIdentifier = tag
							.getString("localIdentifier");
					float offsetX = (float) tag.getDouble("offsetX");
					float offsetY = (float) tag.getDouble("offsetY");

					float normalizedSizeX = (float) tag
							.getDouble("normalizedSizeX");
					float normalizedSizeY = (float) tag
							.getDouble("normalizedSizeY");
					float scale = (float) tag.getDouble("scale");
					int startTime = tag.getInt("startTime");
					int endTime = tag.getInt("endTime");
					float rotate = (float) tag.getDouble("rotate");

					// localIdentifier is treated as a local file path and converted by getFileUri;
					// a missing file gives "" and the sticker is still added with that empty path.
					String path = DouyinFileProvider.getFileUri(api,
							localIdentifier);
					sticker.path = path;
					sticker.startTime = startTime;
					sticker.endTime = endTime;
					sticker.rotate = rotate;
					sticker.offsetX = offsetX;
					sticker.offsetY = offsetY;
					sticker.scale = scale;
					sticker.normalizedSizeX = normalizedSizeX;
					sticker.normalizedSizeY = normalizedSizeY;

					stickersObj.addSticker(sticker);
				}
			} catch (Exception e) {
				GLLog.e("error passing json");
			}
		}
	}

	public static void addMicroAppExtraInfo(Share.Request request, String json) {
		String productExtraInfo = GLTools.getJsonString(json,
				"productExtraInfo");
		// productExtraInfo is itself JSON text, for example
		// {"micro_app_task_id":42,"agent_client_key":"k"}, and is parsed here into the two extras.
		if (productExtraInfo.isEmpty()) {
			return;
		}

		long microAppTaskId = 0;
		String agentClientKey = "";

		try {
			JSONObject tag = new JSONObject(productExtraInfo);
			microAppTaskId = tag.getLong("micro_app_task_id");
			agentClientKey = tag.getString("agent_client_key");
		} catch (JSONException e1) {
			GLLog.e("error passing json");
			return;
		}

		// A task id of 0 or an empty client key leaves the request untouched, as does a missing
		// key, which throws JSONException above.
		if (microAppTaskId == 0 || agentClientKey.isEmpty()) {
			GLLog.e("wrong paramters");
			return;
		}

		GLLog.d("add micro app product info");

		// Creates the extras Bundle only when absent, so extras already set on the request are
		// kept alongside the two new keys.
		if (request.extras == null) {
			request.extras = new Bundle();
		}

		request.extras.putLong("micro_app_task_id", microAppTaskId);
		request.extras.putString("agent_client_key", agentClientKey);
	}
}
