/*
 * A platform Toast that shows text in the app's own layout and font, centred vertically, with an
 * optional fixed text width. Both constructors pass an Activity, whose inflater and view tree init
 * uses to build the view.
 */
package com.calladex.core.game.ui;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calladex.core.R;

public class Toast extends android.widget.Toast
{
  public Toast(Activity activity, String text, int duration)
  {
    super(activity);

    // -1 leaves the text width to the layout.
    init(activity, text, duration, -1);
  }

  public Toast(Activity activity, String text, int duration, int width)
  {
    super(activity);

    init(activity, text, duration, width);
  }

  private void init(Activity activity, String text, int duration, int width)
  {
    final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // The activity's toastcontent view is passed as the inflation root.
    final View toastRoot = inflater.inflate(R.layout.toast, (ViewGroup) activity.findViewById(R.id.toastcontent));

    final TextView toastText = (TextView) toastRoot.findViewById(R.id.text);
    toastText.setTypeface(ResourceHelper.getFont(activity));
    toastText.setText(text);
    if (width > -1)
    {
      toastText.setWidth(width);
    }
    // Centred vertically with no offset, whatever the platform default position is.
    this.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    this.setDuration(duration);
    this.setView(toastRoot);
  }

  @Override
  public void show()
  {
    super.show();
  }
}
