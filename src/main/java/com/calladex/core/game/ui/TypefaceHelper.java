/*
 * Loads two fixed font assets lazily and caches each in a static field, so each typeface is
 * created once per process and then shared.
 */
package com.calladex.core.game.ui;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceHelper
{
  private static final String HOMEFONT = "cassannetbold.otf";
  private static final String PAPERFONT = "domisc.ttf";

  private static Typeface homefont;
  private static Typeface paperfont;

  public static Typeface getHomeFont(Context context)
  {
    if (homefont == null)
    {
      // The application context's assets are used, so the cached typeface does not hold on to the
      // caller's context.
      homefont = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + HOMEFONT);
    }

    return homefont;
  }

  public static Typeface getPaperFont(Context context)
  {
    if (paperfont == null)
    {
      paperfont = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + PAPERFONT);
    }

    return paperfont;
  }
}
