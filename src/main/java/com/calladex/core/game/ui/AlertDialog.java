/*
 * Shows a cancelable dialog holding one message in the app font, optionally at a fixed pixel
 * width. Both constructors apply the alert style and hand off to init, which builds the view;
 * tapping the content area or outside the dialog cancels it.
 */
package com.calladex.core.game.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calladex.core.R;

public class AlertDialog extends Dialog {
	
	public AlertDialog(Context context, String message, DialogInterface.OnDismissListener onDismiss) {
		super(context, R.style.dialog_alert);
		// Passing -1 leaves the text at its layout width, since init only applies widths above
		// zero.
		this.init(context, message, onDismiss, -1);
	}

	public AlertDialog(Context context, String message, DialogInterface.OnDismissListener onDismiss, int width) {
		super(context, R.style.dialog_alert);
		this.init(context, message, onDismiss, width);
	}
	
	public void init(Context context, String message, DialogInterface.OnDismissListener onDismiss, int width) {
		setContentView(R.layout.alertdialog);
		TextView text = (TextView) findViewById(R.id.text);
		text.setTypeface(ResourceHelper.getFont(context));
		text.setText(message);
		if (width > 0) text.setWidth(width);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		LinearLayout alertContent = (LinearLayout) findViewById(R.id.alertcontent);
		alertContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		// Cancelling from either tap path also dismisses the dialog, so the supplied listener runs
		// after each close.
		setOnDismissListener(onDismiss);
	}
	
	@Override
	public void show() {
		super.show();
	}

}
