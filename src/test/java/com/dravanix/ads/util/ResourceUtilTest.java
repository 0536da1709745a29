/*
 * Runs ResourceUtil under Robolectric with a shadowed TelephonyManager that setUp seeds before
 * every test with fixed device, subscriber and SIM ids, a ready SIM and an operator name. It
 * checks resource and asset lookups by name, including caching, and the query strings built from
 * phone, app and screen data. Some tests then change the shadow (device id, permission, SIM state)
 * to show how the output follows it.
 */
package com.dravanix.ads.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class ResourceUtilTest {
	private Application context;
	private ShadowTelephonyManager phone;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		phone = shadowOf((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId("356938035643809");
		phone.setSubscriberId("310260000000000");
		phone.setSimSerialNumber("89014103211118510720");
		phone.setSimState(TelephonyManager.SIM_STATE_READY);
		phone.setSimOperatorName("TestCarrier");
	}

	@Test
	public void resourceIdIsFoundByTypeAndName() {
		assertNotEquals(0, ResourceUtil.getResourceId(context, "drawable", "ad_icon"));
		// An unknown resource name gives 0 rather than an exception.
		assertEquals(0, ResourceUtil.getResourceId(context, "drawable", "no_such"));
	}

	@Test
	public void resourceDrawableIsLoadedAndCached() {
		Drawable drawable = ResourceUtil.getResourceDrawable(context, "ad_icon");
		assertEquals(8, drawable.getIntrinsicWidth());
		assertEquals(6, drawable.getIntrinsicHeight());
		// The second call must return the same instance, so drawables are cached by name rather
		// than decoded again.
		assertSame(drawable, ResourceUtil.getResourceDrawable(context, "ad_icon"));
	}

	@Test
	public void animationDrawableHasItsFrames() {
		AnimationDrawable animation = ResourceUtil.getResourceAnimationDrawable(context, "ad_anim");
		assertEquals(2, animation.getNumberOfFrames());
		assertEquals(100, animation.getDuration(0));
		assertEquals(200, animation.getDuration(1));
	}

	@Test
	public void assetsDrawableIsReadFromLtad() {
		Drawable drawable = ResourceUtil.getDrawableFromAssets(context, "banner.png");
		assertTrue(drawable instanceof BitmapDrawable);
		assertEquals(12, drawable.getIntrinsicWidth());
		assertEquals(10, drawable.getIntrinsicHeight());
		assertSame(drawable, ResourceUtil.getDrawableFromAssets(context, "banner.png"));
		// A missing asset gives null, not an exception; found assets are cached like resource
		// drawables.
		assertNull(ResourceUtil.getDrawableFromAssets(context, "missing.png"));
	}

	@Test
	public void systemInfoHoldsThePhoneAndApp() {
		String info = ResourceUtil.getSystemInfo(context);
		// startsWith fixes the field order imei, imsi, uuid, carrier at the front of the string.
		assertTrue(info, info.startsWith("imei=356938035643809&imsi=310260000000000&uuid="
				+ ResourceUtil.getUuid(context) + "&carrier=TestCarrier&"));
		assertTrue(info, info.contains("&packagename=com.dravanix.ads&"));
		assertTrue(info, info.endsWith("&android_version=35"));
	}

	@Test
	public void uuidIsStableAndFollowsTheDevice() {
		// The uuid must be stable across calls yet change when the device id changes. It must fall
		// back to the fixed value below once READ_PHONE_STATE is denied.
		String uuid = ResourceUtil.getUuid(context);
		assertNotEquals("00000000-0000-0000-ffff-000000000000", uuid);
		assertEquals(uuid, ResourceUtil.getUuid(context));
		phone.setDeviceId("490154203237518");
		assertNotEquals(uuid, ResourceUtil.getUuid(context));
		phone.setReadPhoneStatePermission(false);
		assertEquals("00000000-0000-0000-ffff-000000000000", ResourceUtil.getUuid(context));
	}

	@Test
	public void phoneInfoHoldsThePhoneAppAndScreen() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		String info = ResourceUtil.getPhoneInfo(context);
		// getPhoneInfo uses its own field order and names (packname, os_version), unlike
		// getSystemInfo. It ends with screen_size as width*height in pixels from the display
		// metrics.
		assertTrue(info, info.startsWith("uuid=" + ResourceUtil.getUuid(context)
				+ "&imei=356938035643809&imsi=310260000000000&"));
		assertTrue(info, info.contains("&packname=com.dravanix.ads&"));
		assertTrue(info, info.endsWith("&os_version=35&carrier=TestCarrier&screen_size="
				+ dm.widthPixels + "*" + dm.heightPixels));
	}

	@Test
	public void infoWithoutPhonePermissionLeavesOutTheIds() {
		// Without the phone permission both strings leave the imei field out entirely rather than
		// sending it empty.
		phone.setReadPhoneStatePermission(false);
		assertFalse(ResourceUtil.getSystemInfo(context).contains("imei="));
		assertFalse(ResourceUtil.getPhoneInfo(context).contains("imei="));
	}

	@Test
	public void noCarrierWithoutAReadySim() {
		// The operator name is still set, so carrier is left out only because the SIM state is not
		// READY.
		phone.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertFalse(ResourceUtil.getSystemInfo(context).contains("carrier="));
		assertFalse(ResourceUtil.getPhoneInfo(context).contains("carrier="));
	}
}
