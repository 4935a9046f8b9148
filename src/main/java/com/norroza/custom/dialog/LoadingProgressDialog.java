/*
 * A modal loading indicator using the CustomDialog theme and a progress layout, with its content
 * set when the dialog is created.
 */
package com.norroza.custom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.norroza.R;

/**
 * Blocking "loading" spinner shown around network calls; Utilities.createLoadingProgressDialog
 * shows (0) and dismisses (1) it.
 */
public class LoadingProgressDialog extends Dialog{

	public LoadingProgressDialog(Context context){
		super(context, R.style.CustomDialog);
		// Back cannot cancel it; only an explicit dismiss closes it, so every path that shows it
		// must also dismiss it.
		setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view is set in onCreate, so the layout is inflated when the dialog is first
		// shown.
		setContentView(R.layout.custom_loading_progressbar_dialog);
	}
}
