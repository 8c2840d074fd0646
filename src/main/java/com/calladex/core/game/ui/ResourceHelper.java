/*
 * Static helpers shared by the UI: a cached typeface named by the application, text with inline
 * icons, colour lookup with a fallback and dp-to-px conversion. The typeface is loaded once into a
 * static field, so the first call fixes it for every later caller.
 */
package com.calladex.core.game.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.calladex.core.CallaDexApplication;

public class ResourceHelper
{
  private static Typeface font;

  public static Typeface getFont(Context context)
  {
    // The application's font name is read only on this first load; later changes to it are not
    // picked up.
    if (font == null)
    {
      font = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/"
          + CallaDexApplication.getApplication().getFont() + ".ttf");
    }

    return font;
  }

  // Replaces every "-%name%-" marker with the drawable "ico_name"
  public static SpannableString parseString(Context context, String input)
  {
    SpannableString returnString = new SpannableString(input);

    int pos = 0;

    // Each "-%" found from pos onward must be closed by "%-": an unclosed marker makes end -1 and
    // substring throws. The "ico_" name must also name a drawable in the app package.
    while (input.indexOf("-%", pos) <= input.lastIndexOf("-%") && input.indexOf("-%", pos) != -1)
    {
      int start = input.indexOf("-%", pos);
      int end = input.indexOf("%-", start + 2);

      StringBuilder value = new StringBuilder();
      value.append("ico_");
      value.append(input.substring(start + 2, end));

      int id = context.getResources().getIdentifier(value.toString(), "drawable", context.getPackageName());

      Drawable image = context.getResources().getDrawable(id);

      image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());

      // "ico_name" is exactly as long as "-%name%-", so the span covers the whole marker. Example:
      // in "a -%star%- b", start 2 and end 8 give "ico_star" spanning 2 to 10; pos becomes 8 and
      // no further marker is found.
      returnString.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BASELINE), start, start + value.toString().length(),
          Spanned.SPAN_INCLUSIVE_INCLUSIVE);

      pos = end;
    }

    return returnString;
  }

  public static int getColour(Context context, int resource)
  {
    // A fixed fallback colour is returned when there is no context, so callers without one still
    // get a usable value.
    int result = 0xFFFEB457;

    if (context != null)
    {
      result = context.getResources().getColor(resource);
    }

    return result;
  }

  public static int dpToPx(Context context, int dp)
  {
    // Uses the display's density bucket, as the platform converts dp. Example: densityDpi 320
    // gives factor 2, so 2 dp becomes 4 px.
    float density = context.getResources().getDisplayMetrics().density;
    return Math.round((float) dp * density);
  }
}
