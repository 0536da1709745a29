/*
 * Looks up app resources by name and builds device-description query strings for an ad
 * configuration request. Drawables loaded by name, from resources or from the ltad assets folder,
 * are held in two static weak-reference caches. Repeat lookups reuse a live instance without
 * keeping it in memory. getPhoneInfo and getSystemInfo each gather telephony, locale, package and
 * build data into an ampersand-joined key=value string. loadDefault sends getPhoneInfo's string as
 * the query of a GET request on a background thread, then rewrites the "ltDefault" preferences
 * from the JSON reply.
 */
package com.dravanix.ads.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取各种资源
 * 
 */
public class ResourceUtil {
	private static final String TAG = "Sprinkle_ResourceUtil";

	/**
	 * Asset cache keyed by the name given to getDrawableFromAssets; weak values let the garbage
	 * collector reclaim a drawable nobody holds, after which the next call reloads it.
	 */
	private static HashMap<String, WeakReference<Drawable>> mAssetsDrawableMaps = new HashMap<String, WeakReference<Drawable>>();
	/**
	 * Resource cache keyed by drawable resource name, filled by getResourceDrawable under the same
	 * weak-reference rule.
	 */
	private static HashMap<String, WeakReference<Drawable>> mResourceDrawableMaps = new HashMap<String, WeakReference<Drawable>>();

	/**
	 * 获取资源ID
	 * 
	 * @param defType
	 *            资源类别 如drawable，anim
	 * @param name
	 *            资源 名称
	 * @return
	 */
	public static int getResourceId(Context context, String defType, String name) {
		// getIdentifier returns 0 for an unknown name, and 0 is also returned here when the lookup
		// throws, so callers see 0 as not found.
		int rid = 0;
		try {
			Resources resources = context.getResources();
			rid = resources.getIdentifier(name, defType, context.getPackageName());
		} catch (Exception e) {
			Log.e("Joy_CommonUtil", "Exception:" + e.getMessage());
		}
		return rid;
	}

	/**
	 * 获取自身资源Drawable
	 * 
	 * @return
	 */
	public static Drawable getResourceDrawable(Context context, String name) {
		Drawable drawable = null;
		// Reuses only an entry whose referent has not been collected; a cleared reference falls
		// through and is replaced.
		WeakReference<Drawable> w_drawable = mResourceDrawableMaps.get(name);
		if (w_drawable != null && w_drawable.get() != null) {
			drawable = w_drawable.get();
		} else {
			// An unknown name yields id 0, and getDrawable(0) throws Resources.NotFoundException
			// to the caller with nothing cached.
			drawable = context.getResources().getDrawable(
					getResourceId(context, "drawable", name));
			mResourceDrawableMaps.put(name, new WeakReference<Drawable>(
					drawable));
		}

		return drawable;
	}

	/**
	 * 
	 * @param name
	 *            固定在ltad下的asstes路径
	 * @return
	 */
	public static Drawable getDrawableFromAssets(Context ct, String name) {
		Drawable drawable = null;

		// Same weak-reference lookup as getResourceDrawable, so every caller gets the same
		// instance while it stays reachable.
		WeakReference<Drawable> w_drawable = mAssetsDrawableMaps.get(name);
		if (w_drawable != null && w_drawable.get() != null) {
			drawable = w_drawable.get();
		} else {
			try {
				AssetManager am = ct.getAssets();
				// Names are relative to the ltad assets folder, e.g. "close.png" opens
				// "ltad/close.png".
				InputStream inputStream = am.open("ltad" + "/" + name);
				drawable = new BitmapDrawable(null, inputStream);

				// Cached only after a successful decode; on IOException nothing is cached and null
				// is returned.
				mAssetsDrawableMaps.put(name, new WeakReference<Drawable>(
						drawable));

				inputStream.close();
			} catch (IOException e) {
				Log.e(TAG, "Exception:" + e.getMessage());
			}
		}

		return drawable;
	}

	/**
	 * 获取自身资源AnimationDrawable
	 * 
	 * @return
	 */
	public static AnimationDrawable getResourceAnimationDrawable(
			Context context, String name) {
		// Not cached, so each call gets a new drawable; the cast throws ClassCastException if the
		// named drawable is not an animation list.
		return (AnimationDrawable) context.getResources().getDrawable(
				getResourceId(context, "drawable", name));
	}

	/**
	 * 获取本地系统的相关信息，拼接成一个post数据串
	 * 
	 * @param context
	 * @return String 如uuid=xxxxxx&carrier=yyyyy...
	 */
	public static String getSystemInfo(Context context) {
		// Each field is appended with a leading "&" and only when present; the first "&" is
		// stripped at the end.
		StringBuffer postData = new StringBuffer();
		TelephonyManager telemanager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = null;
		String imsi = null;
		// Without phone-state permission these calls throw SecurityException, leaving both null so
		// the imei and imsi fields are left out.
		try {
			imei = telemanager.getDeviceId();
			imsi = telemanager.getSubscriberId();
		} catch (SecurityException e) {
		}
		if (imei != null && !"".equals(imei)) {
			postData.append("&imei=").append(imei);
		}
		if (imsi != null && !"".equals(imsi)) {
			postData.append("&imsi=").append(imsi);
		}
		// get uuid
		try {
			// Concatenating with "" turns a null serial or Android ID into the text "null", so the
			// hashes below always have input.
			String serialno = "" + telemanager.getSimSerialNumber();
			String androidid = ""
					+ android.provider.Settings.Secure.getString(
							context.getContentResolver(),
							android.provider.Settings.Secure.ANDROID_ID);
			// High 64 bits are the Android ID hash widened to long; low 64 bits put the device ID
			// hash in their top half and the serial hash in their bottom half, masked so a
			// negative hash cannot sign-extend over the top half. Example: hashes 0x12345678 and
			// 0x9ABCDEF0 give low bits 0x123456789ABCDEF0. getUuid uses the same formula.
			UUID u = new UUID(androidid.hashCode(), ((long) ("" + imei).hashCode() << 32)
					| (serialno.hashCode() & 0xffffffffL));

			String uuid_second = u.toString();

			if (uuid_second != null && !"".equals(uuid_second)) {
				postData.append("&uuid=").append(uuid_second);
			}
		} catch (Exception e) {
		}

		if (telemanager != null) {
			int simState = telemanager.getSimState();
			// Without a ready SIM the carrier field is left out; the operator name is URL-encoded
			// because it may contain spaces.
			if (simState == TelephonyManager.SIM_STATE_READY) {// 插卡
				String carrier = telemanager.getSimOperatorName();
				postData.append("&carrier=").append(Uri.encode(carrier));
			}
		}
		// language&country
		String country = Locale.getDefault().getCountry();
		String language = Locale.getDefault().getLanguage();
		if (country != null && !"".equals(country)) {
			postData.append("&country=").append(country);
		}
		if (language != null && !"".equals(language)) {
			postData.append("&language=").append(language);
		}
		// pack_name
		String packname = context.getPackageName();
		if (packname != null && !"".equals(packname)) {
			postData.append("&packagename=").append(packname);
		}
		// version_name/code
		final PackageManager packageManager = context.getPackageManager();
		try {
			// Any failure here, including an unknown package, drops both version fields.
			PackageInfo packageInfo = packageManager.getPackageInfo(packname,
					0);
			int version_code = packageInfo.versionCode;// 应用版本号
			String version_name = packageInfo.versionName;
			if (version_name != null && !"".equals(version_name)) {
				postData.append("&version_name=").append(Uri.encode(version_name));
			}
			if (version_code != -1) {
				postData.append("&version_code=").append(version_code);
			}
		} catch (Exception e) {
		}
		// os_version
		int android_version = android.os.Build.VERSION.SDK_INT;
		// Always appended, so the result is never empty.
		postData.append("&android_version=").append(android_version);
		String rval = postData.toString();
		// e.g. "&imei=1&country=US" becomes "imei=1&country=US".
		if (rval.startsWith("&")) {
			rval = rval.substring(1);
		}
		return rval;
	}

	public static void loadDefault(final Context context) {
		// The network call runs on a new thread; the method returns at once and the caller gets no
		// result or completion signal.
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					StringBuffer sb = new StringBuffer();
					// 广告配置更新URL
					sb.append("ht").append("tp://").append("adconfig.")
							.append("adnetwork.").append("example/").append("adupdate?");
					// The query from getPhoneInfo follows the "?" directly, e.g.
					// "...adupdate?uuid=...&country=US".
					URL url = new URL(sb.toString() + getPhoneInfo(context));
					conn = (HttpURLConnection) url.openConnection();

					conn.connect();

					// Only a 200 response is read; any other status leaves the stored
					// configuration unchanged, and exceptions are printed and dropped.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						StringBuffer out = new StringBuffer();
						byte[] b = new byte[2048];
						// Reads in 2048-byte chunks until end of stream, decoding each chunk with
						// the platform default charset.
						for (int n; (n = in.read(b)) != -1;) {
							out.append(new String(b, 0, n));
						}
						String json = out.toString();
						if (!("").equals(json)) {
							// 解析json数据，更新default
							updateConfig(context, json);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}

			}

			private void updateConfig(Context context, String json) {
				SharedPreferences sp = context.getSharedPreferences(
						"ltDefault", Context.MODE_PRIVATE);
				try {
					// Parsing happens before the clear, so a body that is not a JSON object throws
					// here and keeps the previous configuration.
					JSONObject jb = new JSONObject(json);
					// Clears all of "ltDefault" so keys absent from the new reply do not survive;
					// a JSONException later in the loop leaves only the entries committed up to
					// that point.
					sp.edit().clear().commit();
					Iterator<String> it = jb.keys();
					while (it.hasNext()) {
						String next = it.next();
						if ("initdata".equals(next)) {
							StringBuffer sb = new StringBuffer();
							JSONObject jb_init = jb.getJSONObject(next);
							Iterator<String> it_detail = jb_init.keys();
							while (it_detail.hasNext()) {
								String next_detail = it_detail.next();
								String needInit = jb_init
										.getString(next_detail);
								// Keys whose value is the string "true" are joined with trailing
								// commas in iteration order, e.g.
								// {"a":"true","b":"false","c":"true"} gives "a,c,".
								if ("true".equals(needInit)) {
									sb.append(next_detail).append(",");
								}
							}
							// Nothing is stored when no key was "true".
							if (!("").equals(sb.toString())) {
								sp.edit()
										.putString("interstital_init_type",
												sb.toString()).commit();
							}
						}
						if ("showdata".equals(next)) {
							JSONObject jb_show = jb.getJSONObject(next);
							Iterator<String> it_detail = jb_show.keys();
							while (it_detail.hasNext()) {
								String next_detail = it_detail.next();
								// Each entry must itself be an object; a non-object value throws
								// inside this try and is skipped without stopping the others.
								try {
									JSONObject jb_detail = jb_show
											.getJSONObject(next_detail);
									if (!("").equals(jb_detail.toString())) {
										// Stored as JSON text under the entry's own key.
										sp.edit()
												.putString(next_detail,
														jb_detail.toString())
												.commit();
									}
								} catch (Exception e) {
								}
							}
						}
						if ("showbannerdata".equals(next)) {
							JSONObject jb_show_banner = jb.getJSONObject(next);
							Iterator<String> it_detail = jb_show_banner.keys();
							while (it_detail.hasNext()) {
								String next_detail = it_detail.next();
								String percentage = jb_show_banner
										.getString(next_detail);
								// Each banner value is stored as given under its own key.
								if (!("").equals(percentage)) {
									sp.edit()
											.putString(next_detail, percentage)
											.commit();
								}
							}
						}
						if ("platformIds".equals(next)) {
							JSONObject jb_ids = jb.getJSONObject(next);
							Iterator<String> it_detail = jb_ids.keys();
							while (it_detail.hasNext()) {
								String next_detail = it_detail.next();
								if ("wall".equals(next_detail)) {
									JSONObject jb_wall = jb_ids
											.getJSONObject(next_detail);
									Iterator<String> it_wall = jb_wall.keys();
									while (it_wall.hasNext()) {
										String next_wall = it_wall.next();
										String ids = jb_wall
												.getString(next_wall);
										if (!("").equals(ids)) {
											if ("admob".equals(next_wall)) {
												sp.edit()
														.putString(
																"admob_appid",
																ids).commit();
											} else if ("playhaven"
													.equals(next_wall)) {
												String[] sp_String_array = ids
														.split("[,;|，；]");
												if (sp_String_array.length == 2) {
													sp.edit()
															.putString(
																	"playhaven_token",
																	sp_String_array[0])
															.putString(
																	"playhaven_secret",
																	sp_String_array[1])
															.commit();
												}
											} else if ("chartboost"
													.equals(next_wall)) {
												String[] sp_String_array = ids
														.split("[,;|，；]");
												if (sp_String_array.length == 2) {
													sp.edit()
															.putString(
																	"chartboost_appid",
																	sp_String_array[0])
															.putString(
																	"chartboost_appsignatures",
																	sp_String_array[1])
															.commit();
												}
											}
										}
									}
								}
								// Banner ids are stored unsplit; keys other than admob and inmobi
								// are ignored.
								if ("banner".equals(next_detail)) {
									JSONObject jb_banner = jb_ids
											.getJSONObject(next_detail);
									Iterator<String> it_banner = jb_banner
											.keys();
									while (it_banner.hasNext()) {
										String next_banner = it_banner.next();

										String ids = jb_banner
												.getString(next_banner);
										if (!("").equals(ids)) {
											if ("admob".equals(next_banner)) {
												sp.edit()
														.putString("admob_id",
																ids).commit();
											} else if ("inmobi"
													.equals(next_banner)) {
												sp.edit()
														.putString(
																"inmobi_appid",
																ids).commit();
											}
										}
									}
								}
							}
						}
					}
				} catch (JSONException e) {
				}
			}
		}).start();
	}

	/**
	 * 获取唯一UUID表示手机的唯一标识 DEVICE_ID, Serial Number, Android ID.
	 * 
	 * @param context
	 * @return UUID
	 */
	public static String getUuid(Context context) {
		// Returned whenever any step throws, e.g. without telephony permission or service.
		final String DEFAULT_UUID = "00000000-0000-0000-ffff-000000000000";
		String uuid = DEFAULT_UUID;
		try {
			final TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			final String tmDevice = "" + tm.getDeviceId();
			final String tmSerial = "" + tm.getSimSerialNumber();
			final String androidId = ""
					+ android.provider.Settings.Secure.getString(
							context.getContentResolver(),
							android.provider.Settings.Secure.ANDROID_ID);
			// Same bit layout as in getSystemInfo, so both produce the same value on one device.
			final UUID deviceUuid = new UUID(androidId.hashCode(),
					((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
			uuid = deviceUuid.toString();

		} catch (Exception e) {
		}
		return uuid;
	}
	
	/**
	 * Builds the query loadDefault sends; it puts uuid first, adds screen_size, and uses
	 * "packname" and "os_version" where getSystemInfo uses "packagename" and "android_version".
	 */
	public static String getPhoneInfo(Context context) {
		String info = "";
		// getUuid never returns null; on failure its fixed default is what gets appended.
		String uuid = getUuid(context);
		if (uuid != null && !uuid.equals("")) {
			info = info + "&uuid=" + uuid;
		}
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String IMEI = null;
		String IMSI = null;
		try {
			IMEI = telephonyManager.getDeviceId();
			IMSI = telephonyManager.getSubscriberId();
		} catch (SecurityException e) {
		}
		if (IMEI != null && !IMEI.equals("")) {
			info = info + "&imei=" + IMEI;
		}
		if (IMSI != null && !IMSI.equals("")) {
			info = info + "&imsi=" + IMSI;
		}
		String country = Locale.getDefault().getCountry();
		String language = Locale.getDefault().getLanguage();

		if (country != null && !country.equals("")) {
			info = info + "&country=" + country;
		}
		if (language != null && !language.equals("")) {
			info = info + "&language=" + language;
		}
		String packname = context.getPackageName();
		if (packname != null && !packname.equals("")) {
			info = info + "&packname=" + packname;
		}

		PackageManager packageManager = context.getPackageManager();
		int versionCode = -1;
		String versionName = "";
		// Only NameNotFoundException is caught; then versionCode stays -1 and versionName stays
		// "", so both fields are skipped.
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packname,
					0);
			// 应用版本号
			versionCode = packageInfo.versionCode;
			// 应用版本名称
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (versionName != null && !versionName.equals("")) {
			info = info + "&version_name=" + Uri.encode(versionName);
		}
		if (versionCode != -1) {
			info = info + "&version_code=" + versionCode;
		}

		// os_version
		int androidVersion = android.os.Build.VERSION.SDK_INT;
		info = info + "&os_version=" + androidVersion;

		// carrier
		if (telephonyManager != null) {
			int simState = telephonyManager.getSimState();
			if (simState == TelephonyManager.SIM_STATE_READY) {// 插卡
				String carrier = telephonyManager.getSimOperatorName();
				info = info + "&carrier=" + Uri.encode(carrier);
			}
		}

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width by height in pixels, e.g. "1080*1920".
		String screen_size = dm.widthPixels + "*" + dm.heightPixels;
		if (screen_size != null && !screen_size.equals("")) {
			info = info + "&screen_size=" + screen_size;
		}
		// Removes the leading "&" left by the first appended field.
		if (info.startsWith("&")) {
			info = info.substring(1);
		}
		return info;
	}
}
