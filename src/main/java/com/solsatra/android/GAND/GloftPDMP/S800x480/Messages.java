package com.solsatra.android.GAND.GloftPDMP.S800x480;

/**
 * The two messages of the player's inbox that RequestManager.resolveMessage settles with the game
 * server: each is a message id, as requestCheck lists them (requestSend gives one when sending);
 * 0 is none.
 */
final class Messages
{
	/** Settled by request code 4. */
	static int primary;
	/** Settled by request code 19. */
	static int secondary;
}
