/*
 * Wraps one private SharedPreferences file in a process-wide singleton with typed get and put
 * calls that commit synchronously. The first getInstance call binds the file through the
 * application context, and later calls reuse it, ignoring their context argument.
 */
package com.dravanix.ads.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUtil {
	private static final String STORE_NAME = "com.dravanix.ads";
	private Context mAppContext = null;
	private SharedPreferences preferences = null;
	/**
	 * Created eagerly; while its preferences are null, every getter returns its default and every
	 * put returns false.
	 */
	private static SharedPrefsUtil preferencesUtil = new SharedPrefsUtil();

	public static SharedPrefsUtil getInstance(Context context) {
		if(preferencesUtil.preferences == null){
			preferencesUtil.mAppContext = context.getApplicationContext();
			preferencesUtil.preferences = preferencesUtil.mAppContext
							.getSharedPreferences(STORE_NAME,
									Context.MODE_PRIVATE);
		}
		return preferencesUtil;
	}


	public Long getLong(String key,long defval) {
		return preferences==null?defval:preferences.getLong(key, defval);
	}
	public boolean putLong(String key,long value) {
		// commit writes synchronously and returns whether the write succeeded.
		return preferences==null?false:preferences.edit().putLong(key, value).commit();
	}
	
	public int getInt(String key,int defval) {
		return preferences==null?defval:preferences.getInt(key, defval);
	}
	
	public boolean putInt(String key,int value) {
		return preferences==null?false:preferences.edit().putInt(key, value).commit();
	}
	
	public String getString(String key,String defval) {
		return preferences==null?defval:preferences.getString(key, defval);
	}
	public boolean putString(String key,String value) {
		return preferences==null?false:preferences.edit().putString(key, value).commit();
	}
}
