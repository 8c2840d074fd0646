/*
 * Shows a cancelable dialog with a calibration message above an animated image. With a width and
 * height above zero, the text takes a third of the height and the image two thirds, both at that
 * width; otherwise each wraps its content. Tapping the content or outside the dialog cancels it,
 * and the supplied listener runs on dismiss.
 */
package com.calladex.core.game.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calladex.core.R;

public class CalibrationDialog extends Dialog {

	public CalibrationDialog(Context context, String message, DialogInterface.OnDismissListener onDismiss) {
		super(context, R.style.dialog_calibration);
		// Both sizes at -1 make init use WRAP_CONTENT for the text and the image.
		this.init(context, message, onDismiss, -1, -1);
	}

	public CalibrationDialog(Context context, String message, DialogInterface.OnDismissListener onDismiss, int width, int height) {
		super(context, R.style.dialog_calibration);
		this.init(context, message, onDismiss, width, height);
	}
	
	public void init(Context context, String message, DialogInterface.OnDismissListener onDismiss, int width, int height) {
		setContentView(R.layout.calibrationdialog);
		TextView text = (TextView) findViewById(R.id.calibration_text);
		text.setTypeface(ResourceHelper.getFont(context));
		text.setText(message);
		int padding = ResourceHelper.dpToPx(context, 40);
		text.setPadding(padding, padding, padding, 0);
		// Integer division sets the split, e.g. height 1000 gives the text 333 pixels.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((width > 0) ? width : LinearLayout.LayoutParams.WRAP_CONTENT, (height > 0) ? height/3 : LinearLayout.LayoutParams.WRAP_CONTENT);
		text.setLayoutParams(llp);
		final ImageView image = (ImageView) findViewById(R.id.calibration_image);
		// The background is cast to AnimationDrawable, so the layout must give this image an
		// animation-list background; the running check keeps it from restarting.
		image.post(new Runnable() {
			@Override public void run() {
				AnimationDrawable frameAnimation = (AnimationDrawable) image.getBackground();
				if(!frameAnimation.isRunning()) frameAnimation.start();
			}
		});
		width = (width > 0) ? width : LinearLayout.LayoutParams.WRAP_CONTENT;
		// With height 1000 this gives 1000/3*2 = 666, so text and image together fill 999 pixels.
		llp = new LinearLayout.LayoutParams(width, (height > 0) ? height/3*2 : LinearLayout.LayoutParams.WRAP_CONTENT);
		image.setLayoutParams(llp);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		LinearLayout calContent = (LinearLayout) findViewById(R.id.calibration_content);
		calContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		setOnDismissListener(onDismiss);
	}
	
	@Override
	public void show() {
		super.show();
	}

}
