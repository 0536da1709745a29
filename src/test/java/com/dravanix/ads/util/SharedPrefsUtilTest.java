/*
 * Checks that SharedPrefsUtil's shared instance stores long, int and string values in the
 * "com.dravanix.ads" preferences file and reads them back. It also checks that a missing key
 * returns the given default.
 */
package com.dravanix.ads.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsUtilTest {

	@Test
	public void valuesRoundTripThroughTheSdkStore() {
		Context context = RuntimeEnvironment.getApplication();
		SharedPrefsUtil prefs = SharedPrefsUtil.getInstance(context);
		// putLong reports success as a boolean.
		assertEquals(true, prefs.putLong("last_show", 1700000000000L));
		prefs.putInt("shows", 3);
		prefs.putString("channel", "store");

		assertEquals(Long.valueOf(1700000000000L), prefs.getLong("last_show", 0));
		assertEquals(3, prefs.getInt("shows", 0));
		// This value is read straight from the named preferences file, which shows which store the
		// helper writes to.
		assertEquals("store", context.getSharedPreferences("com.dravanix.ads",
				Context.MODE_PRIVATE).getString("channel", null));
		assertEquals("none", prefs.getString("missing", "none"));
	}
}
