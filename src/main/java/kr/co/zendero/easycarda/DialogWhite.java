/*
 * A full-screen, title-less message dialog with a transparent background and one OK button that
 * closes it. A title and a second button can be added before it is used. The views are looked up
 * in onCreate, so the setters work only after the dialog has been created, for example after
 * show(). While shown, it keeps the navigation and status bars hidden in sticky immersive mode.
 */
package kr.co.zendero.easycarda;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DialogWhite extends Dialog{

	private Context mContext;
	RelativeLayout title_layout,bt_layout;
	TextView dialog_title,posBt,negBt,contents;
	/**
	 * Counts calls to setPositiveButton since onCreate and decides whether setNegativeButton hides
	 * the positive button.
	 */
	int btcnt = 0;
	public DialogWhite(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The window is created non-focusable so the immersive flags below are applied without it
		// taking focus. show() clears the flag afterwards.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		this.setContentView(R.layout.dialog_white);

		this.getWindow().getDecorView().setSystemUiVisibility(this.getWindow().getDecorView().getSystemUiVisibility()
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		title_layout = findViewById(R.id.wdialog_titlelayout);
		dialog_title = findViewById(R.id.wdialog_title);
		bt_layout = findViewById(R.id.wdialog_btlayout);
		negBt = findViewById(R.id.wdialog_negbutton);
		posBt = findViewById(R.id.wdialog_posbutton);
		contents = findViewById(R.id.wdialog_content);

		title_layout.setVisibility(View.GONE);
		negBt.setVisibility(View.GONE);

		// Reset on every onCreate, so positive-button calls made before creation do not count.
		btcnt = 0;
		posBt.setText("확인");
		// The default positive action only dismisses the dialog. setPositiveButton replaces it.
		posBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setNegativeButton(String text,View.OnClickListener listener) {
		negBt.setVisibility(View.VISIBLE);
		negBt.setText(text);
		negBt.setOnClickListener(listener);
		// A negative button added before any positive one becomes the only button. Call
		// setPositiveButton first to keep both.
		if(btcnt==0)
			posBt.setVisibility(View.GONE);
	}

	public void setPositiveButton(String text,View.OnClickListener listener) {
		posBt.setVisibility(View.VISIBLE);
		posBt.setText(text);
		posBt.setOnClickListener(listener);
		btcnt++;
	}

	public void setDialogTitle(String text) {
		title_layout.setVisibility(View.VISIBLE);
		dialog_title.setText(text);
	}

	public void setDialogContents(String text) {
		contents.setText(text);
	}

	public void setDialogContentsGravity(int gravity) {
		contents.setGravity(gravity);
	}

	@Override
	public void show() {
		super.show();
		// The flag is cleared after showing so the dialog can take touches and key input again.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The system may bring the bars back when focus changes, so the hide flags are applied
		// again each time.
		getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}


}
