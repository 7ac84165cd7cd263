/*
 * A plain Dialog whose factory removes the title bar and shows only a ProgressBar;
 * requestWindowFeature has to run before setContentView, as it does here.
 */
package com.prirelio.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

public class MyLoadingDialog extends Dialog {

	public MyLoadingDialog(Context context) {
		super(context);
	}

	public static MyLoadingDialog createDialog(Context context) {
		MyLoadingDialog dialog = new MyLoadingDialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(new ProgressBar(context));
		return dialog;
	}
}
