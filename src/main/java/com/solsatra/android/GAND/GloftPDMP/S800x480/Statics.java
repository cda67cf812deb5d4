package com.solsatra.android.GAND.GloftPDMP.S800x480;

/**
 * Sizes of GameObject.objectSlots[map][kind] for kinds 0 to 7: actors, buildings, units, kind 3,
 * effects, walkers, flyers, projectiles.
 */
interface Statics
{
	int[] slotCapacities = { 200, 150, 150, 30, 100, 20, 10, 20 };
}
