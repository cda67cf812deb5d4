package com.solsatra.android.GAND.GloftPDMP.S800x480;

/** Shared constants of the world classes; none is referenced by name. */
interface Constants
{
}
