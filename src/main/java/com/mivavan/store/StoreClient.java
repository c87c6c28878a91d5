/*
 * Talks to the store server over HTTP POST and turns its JSON replies into StoreResult objects.
 * Each public call builds its own form parameters and hands them to getStoreResultV1. That method
 * prepends the fixed uid, version and initiator fields, posts the form, reads the body and passes
 * it to convertStringToStoreResult. Failures never reach the caller as exceptions. A non-OK
 * status, an empty body or unparsable JSON becomes StoreResult(100), and a network or protocol
 * exception becomes StoreResult(200).
 */
package com.mivavan.store;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.mivavan.store.model.App;
import com.mivavan.store.model.StoreResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreClient {

	private static final String API_URL = "http://apis.vendor.example/storeapi.php";
	/**
	 * System property that points the client at another server (a run or test on this machine).
	 */
	public static final String API_URL_PROPERTY = "com.mivavan.store.api_url";

	private static final String METHOD_GET_APPS = "get_apps";
	private static final String METHOD_GET_RELATED = "get_related";
	private static final String METHOD_GET_VERSION = "get_version";

	private static final String METHOD = "m";
	private static final String LAST_UPDATE = "d";
	private static final String LOAD_RELATED = "lr";
	private static final String LOAD_ME = "lm";
	private static final String APP_TYPE = "t";
	private static final String VERSION = "v";
	private static final String PACKAGE = "p";
	private static final String INITIATOR = "i";
	static final String ENCODING = "UTF-8";

	private static final int HTTP_STATUS_OK = 200;
	/**
	 * One pattern both formats the last-update time that getApps sends and parses each app's
	 * last_update from replies, so both directions share one layout. It formats in the device's
	 * default time zone.
	 */
	private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static StoreResult getApps(String initiator, long lastUpdate, boolean loadRelated, int type) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair(METHOD, METHOD_GET_APPS));
		// lastUpdate is epoch milliseconds, and this pattern renders it only to whole seconds, so
		// the milliseconds are dropped.
		params.add(new BasicNameValuePair(LAST_UPDATE, FORMATTER.format(new Date(lastUpdate))));
		params.add(new BasicNameValuePair(LOAD_RELATED, String.valueOf(loadRelated)));
		params.add(new BasicNameValuePair(APP_TYPE, String.valueOf(type)));
		return getStoreResultV1(initiator, params);
	}

	/**
	 * Uses the get_version method for one package. The reply goes through the same JSON parsing as
	 * getApps.
	 */
	public static StoreResult getApp(String initiator, String pkg) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair(METHOD, METHOD_GET_VERSION));
		params.add(new BasicNameValuePair(PACKAGE, pkg));
		return getStoreResultV1(initiator, params);
	}

	public static StoreResult getRelatedApps(String initiator, String pkg, boolean loadMe, long lastUpdate,
			int appType) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair(METHOD, METHOD_GET_RELATED));
		params.add(new BasicNameValuePair(PACKAGE, pkg));
		params.add(new BasicNameValuePair(LOAD_ME, Boolean.toString(loadMe)));
		// Unlike getApps, only the calendar day is sent here, so any time of day in lastUpdate is
		// lost.
		params.add(new BasicNameValuePair(LAST_UPDATE, new SimpleDateFormat("yyyy-MM-dd").format(new Date(lastUpdate))));
		params.add(new BasicNameValuePair(APP_TYPE, String.valueOf(appType)));
		return getStoreResultV1(initiator, params);
	}

	private static StoreResult getStoreResultV1(String initiator, ArrayList<NameValuePair> params) {
		HttpClient httpclient = new DefaultHttpClient();
		// When the API_URL_PROPERTY system property is set, it replaces the built-in endpoint for
		// every request.
		HttpPost httppost = new HttpPost(System.getProperty(API_URL_PROPERTY, API_URL));
		StoreResult result = null;
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("uid", "YOUR_STORE_UID"));
			nameValuePairs.add(new BasicNameValuePair(VERSION, "1"));
			nameValuePairs.add(new BasicNameValuePair(INITIATOR, initiator));
			// The fixed fields come first and the caller's params follow, so every body carries
			// uid, v and i ahead of the method-specific keys.
			nameValuePairs.addAll(params);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httppost.addHeader("User-Agent", "YOUR_STORE_AGENT_ID");

			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HTTP_STATUS_OK) {
				InputStream inputStream = response.getEntity().getContent();
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] buffer = new byte[512];
				int readBytes = 0;
				// The whole body is read into memory in 512-byte chunks before decoding, so the
				// UTF-8 conversion sees complete multibyte sequences.
				while ((readBytes = inputStream.read(buffer)) != -1) {
					content.write(buffer, 0, readBytes);
				}
				final byte[] raw = content.toByteArray();
				try {
					inputStream.close();
					content.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				result = convertStringToStoreResult(new String(raw, ENCODING));
			} else {
				result = new StoreResult(100);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result = new StoreResult(200);
		} catch (IOException e) {
			e.printStackTrace();
			result = new StoreResult(200);
		}
		return result;
	}

	private static StoreResult convertStringToStoreResult(String content) {
		StoreResult result;
		// TextUtils.isEmpty also covers null, so a missing or empty body gives StoreResult(100),
		// the same as a bad status.
		if (TextUtils.isEmpty(content)) {
			result = new StoreResult(100);
		} else {
			result = new StoreResult();
			try {
				JSONObject json = new JSONObject(content);
				// error, message and apps are required keys. If any one is missing, JSONException
				// is thrown and the whole result becomes StoreResult(100).
				result.error = json.getInt("error");
				result.message = json.getString("message");
				JSONArray jsonApps = json.getJSONArray("apps");
				// Relations are resolved in two passes. First every app is parsed and indexed by
				// id, with its related ids kept aside. Then those ids are swapped for App objects,
				// so a related app can appear later in the array than the app that points at it.
				SparseArray<App> appCache = new SparseArray<App>();
				SparseArray<ArrayList<Integer>> relatedCache = new SparseArray<ArrayList<Integer>>();
				if (jsonApps != null) {
					int count = jsonApps.length();
					for (int i = 0; i < count; ++i) {
						JSONObject jsonRes = jsonApps.getJSONObject(i);
						// This try covers one entry only. A malformed entry is logged and skipped
						// while the others still load, and the skipped app is then neither in
						// result.apps nor available as a related target.
						try {
							JSONObject jsonApp = jsonRes.getJSONObject("app");
							App app = new App();
							app.desc = jsonApp.getString("desc");
							app.iconUrl = jsonApp.getString("icon_url");
							app.id = jsonApp.getInt("_id");
							app.installCount = jsonApp.getInt("install_count");
							app.name = jsonApp.getString("name");
							app.pkg = jsonApp.getString("package");
							app.price = jsonApp.getDouble("price");
							app.rating = jsonApp.getDouble("rating");
							app.versionCode = jsonApp.getInt("version_code");
							app.versionName = jsonApp.getString("version_name");
							app.screenshotUrl = jsonApp.getString("screenshot_url");
							app.type = jsonApp.getInt("app_type");
							app.status = jsonApp.getInt("status");
							// Parsed with the shared FORMATTER, so a last_update string in any
							// other layout throws and drops this entry.
							app.lastUpdate = FORMATTER.parse(jsonApp.getString("last_update")).getTime();
							result.apps.add(app);
							appCache.put(app.id, app);
							// related id

							ArrayList<Integer> related = new ArrayList<Integer>();
							JSONArray relatedIds = jsonRes.getJSONArray("related");

							if (relatedIds != null) {
								int rcount = relatedIds.length();
								for (int j = 0; j < rcount; ++j) {
									related.add(relatedIds.getInt(j));
								}
							}
							relatedCache.put(app.id, related);
						} catch (Throwable t) {
							Log.e("Store.App", jsonRes.toString());
							t.printStackTrace();
						}
					}
					// re-add related app

					for (App app : result.apps) {
						ArrayList<Integer> ids = relatedCache.get(app.id);
						if (ids == null) {
							continue;
						}
						// Ids missing from appCache are skipped. For example, if app 5 lists [7,
						// 9] and only 7 was parsed, app 5 ends up with one related App.
						for (Integer id : ids) {
							App value = appCache.get(id);
							if (value != null) {
								app.related.add(value);
							}
						}
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("Store.Apps", content);
				result = new StoreResult(100);
			} catch (Throwable t) {
				t.printStackTrace();
				Log.e("Store.Apps", content);
				result = new StoreResult(100);
			}
		}
		return result;
	}
}
