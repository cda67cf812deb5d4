/*
 * Checks, under Robolectric, that LicenseChecker accepts a licence stored in the "license"
 * preferences only when the stored device and product match the current ones, and that a failed
 * server call gets its own status. setUp grants the phone-state permission and fixes the device id
 * to "device-1" before setting GameContext and the static productId, so each test starts from the
 * same identity.
 */
package com.solsatra.android.GAND.GloftPDMP;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.solsatra.android.wrapper.GameContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest
{
	private Application app;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-1");
		GameContext.setContext(app);
		LicenseChecker.productId = "GloftPDMP";
	}

	@Test
	public void savedLicenceCountsOnlyForItsDeviceAndProduct()
	{
		// This record differs from this device only in its device, device-2, so the rejection can
		// come from that field alone.
		app.getSharedPreferences("license", Context.MODE_PRIVATE).edit()
				.putString("licence", "L").putString("device", "device-2").putString("product", "GloftPDMP").commit();
		assertFalse(new LicenseChecker(app).checkSavedLicense());

		// Only device and product are rewritten and licence "L" stays, so this case differs only
		// in the product.
		app.getSharedPreferences("license", Context.MODE_PRIVATE).edit()
				.putString("device", "device-1").putString("product", "OtherGame").commit();
		assertFalse(new LicenseChecker(app).checkSavedLicense());
	}

	@Test
	public void unreachableServerHasItsOwnStatus()
	{
		LicenseChecker checker = new LicenseChecker(app);
		// Port 1 on the loopback address has no server to answer, so verifyLicense fails without a
		// network.
		checker.serverUrl = "http://127.0.0.1:1/license";
		assertFalse(checker.verifyLicense());
		assertEquals(LicenseChecker.STATUS_UNREACHABLE, checker.getLicenseStatus());
		// A failed verification leaves no licence that checkSavedLicense accepts.
		assertFalse(checker.checkSavedLicense());
	}
}
