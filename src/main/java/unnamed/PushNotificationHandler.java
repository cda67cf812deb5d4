/*
 * Declares a final class that adds nothing and inherits all behavior from Defaults.
 */
package unnamed;

import com.solsatra.android.GAND.GloftPDMP.PushNotification.Defaults;

/**
 * Marked final, so no class can extend it further.
 */
public final class PushNotificationHandler extends Defaults {}
