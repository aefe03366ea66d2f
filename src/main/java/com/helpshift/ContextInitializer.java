/*
 * Offers a static init entry point that accepts a Context and does nothing with it.
 */
package com.helpshift;

import android.content.Context;

public final class ContextInitializer {
	
	/**
	 * Does nothing.
	 */
	public static void init(Context c)	{
	}
		
}
