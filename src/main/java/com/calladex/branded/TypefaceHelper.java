/*
 * Loads each font from the assets fonts folder on first request and caches it in a static field,
 * so later calls in the process reuse that same Typeface.
 */
package com.calladex.branded;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceHelper {

	private static final String PAPERFONT = "domisc.ttf";
	private static Typeface paperfont = null;
	
	private static final String HOMEFONT = "cassannetbold.otf";
	private static Typeface homefont = null;
	
	public static Typeface getHomeFont(Context context) {
		if (homefont == null) {
			homefont = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts" + "/" + HOMEFONT);
		}
		return homefont;
	}
	
	public static Typeface getPaperFont(Context context) {
		if (paperfont == null) {
			paperfont = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts" + "/" + PAPERFONT);
		}
		return paperfont;
	}

}
