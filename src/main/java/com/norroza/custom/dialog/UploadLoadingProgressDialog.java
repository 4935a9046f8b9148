/*
 * Full-screen dialog with a progress bar and a text line that shows the uploaded and total
 * amounts. The views are looked up only in onCreate, so setProgressBarLayoutParms and
 * updateProgress work only after the dialog has been created, for example by being shown. The
 * static show method only constructs the dialog, and the caller still has to display it.
 */
package com.norroza.custom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norroza.R;

public class UploadLoadingProgressDialog extends Dialog{
	
	private ProgressBar progressBar;
	private TextView textView;
	
	private Context context;
	
	public UploadLoadingProgressDialog(Context context){
		super(context);
		this.context = context;
	}
	
	public UploadLoadingProgressDialog(Context context, int theme){
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_upload_loading_progressbar_dialog);
        // The window is stretched to fill the screen after setContentView, which would otherwise
        // size it to its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		progressBar = (ProgressBar) findViewById(R.id.uploading_progressbar);
		textView = (TextView) findViewById(R.id.uploading_bytes_textview);
	}
	
	
	public static UploadLoadingProgressDialog show (Context context){
		return new UploadLoadingProgressDialog(context);
	}
	
	public void setProgressBarLayoutParms(int width){
		// Replaces the bar's layout params, fixing its width at the given value and letting the
		// height wrap its content.
		this.progressBar.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	public void updateProgress(long total, long uploaded){
		// Percentage in float before the cast to int, so for example 50 of 200 gives 25 and
		// integer division does not truncate it to 0.
		this.progressBar.setProgress((int) ((float)100 * (float)uploaded / (float)total));
		this.textView.setText(context.getApplicationContext().getResources().getString(R.string.downloading_status_string, String.valueOf(uploaded), String.valueOf(total)));
	}
	
}
