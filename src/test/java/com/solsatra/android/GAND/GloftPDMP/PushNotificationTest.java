/*
 * Checks that a broadcast of the C2DM receive intent, addressed to the app's package by its
 * category, makes the app post one notification whose text is the message extra and whose tap
 * opens SolsatraDRM.
 */
package com.solsatra.android.GAND.GloftPDMP;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A broadcast of the push intent stands in for the push service. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{
	@Test
	public void pushIntentPostsANotificationWithItsTextThatOpensTheGame()
	{
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("message", "Your dragon egg has hatched!"));
		// The broadcast is delivered on the main looper, so its queue must run before any
		// notification exists.
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Your dragon egg has hatched!", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content intent is a PendingIntent; its shadow gives back the Intent it was made
		// from, whose component is the activity a tap starts.
		Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(SolsatraDRM.class.getName(), opens.getComponent().getClassName());
	}
}
