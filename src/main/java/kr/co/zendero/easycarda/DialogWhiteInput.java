/*
 * A full-screen, title-less dialog that shows a message with a text input field and one OK button
 * that closes it. Callers read the entry with getText and can switch the field to masked password
 * entry. Views are bound in onCreate, so every setter and getText need the dialog to have been
 * created first, for example by show(). The window is kept in sticky immersive mode, and
 * FLAG_NOT_FOCUSABLE is set during creation and cleared after show.
 */
package kr.co.zendero.easycarda;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DialogWhiteInput extends Dialog {

    private Context mContext;
    private RelativeLayout title_layout, bt_layout;
    private TextView dialog_title, posBt, negBt, contents;
    private EditText et_pass;
    /**
     * Counts setPositiveButton calls since onCreate. setNegativeButton reads it to decide whether
     * the positive button stays visible.
     */
    int btcnt = 0;

    public DialogWhiteInput(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window is made non-focusable during setup so the immersive flags take effect without
        // it grabbing focus. show() removes the flag so the input field can be typed into.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        this.setContentView(R.layout.dialog_white_input);

        this.getWindow().getDecorView().setSystemUiVisibility(this.getWindow().getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        title_layout = findViewById(R.id.widialog_titlelayout);
        dialog_title = findViewById(R.id.widialog_title);
        bt_layout = findViewById(R.id.widialog_btlayout);
        negBt = findViewById(R.id.widialog_negbutton);
        posBt = findViewById(R.id.widialog_posbutton);
        contents = findViewById(R.id.widialog_content);
        et_pass = findViewById(R.id.widalog_input);

        title_layout.setVisibility(View.GONE);
        negBt.setVisibility(View.GONE);

        // Reset here because onCreate runs once views exist; calls made earlier would have failed
        // on null views anyway.
        btcnt = 0;
        posBt.setText("확인");
        // Default action only closes the dialog. A positive listener must call getText before
        // dismissing to read the entry.
        posBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    public void setNegativeButton(String text,android.view.View.OnClickListener listener) {
        negBt.setVisibility(android.view.View.VISIBLE);
        negBt.setText(text);
        negBt.setOnClickListener(listener);
        // If no positive button has been set yet, the default OK button is hidden, leaving the
        // negative button alone.
        if(btcnt==0)
            posBt.setVisibility(android.view.View.GONE);
    }

    public void setPositiveButton(String text,android.view.View.OnClickListener listener) {
        posBt.setVisibility(android.view.View.VISIBLE);
        posBt.setText(text);
        posBt.setOnClickListener(listener);
        btcnt++;
    }

    public void setDialogTitle(String text) {
        title_layout.setVisibility(android.view.View.VISIBLE);
        dialog_title.setText(text);
    }

    /**
     * Returns the field's current text, which is an empty string when nothing was typed.
     */
    public String getText(){
        return et_pass.getText().toString();
    }
    /**
     * Masks the characters, keeps the entry on one line and moves focus to the field so typing can
     * start at once. Call it after creation, like the other setters.
     */
    public void setPasswordtype(){
        et_pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et_pass.setSingleLine();
        et_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        et_pass.requestFocus();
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
        // Clearing the flag after show lets the EditText take focus and the soft keyboard.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The hide-bars flags are reapplied on every focus change because the system can reset
        // them, for example after the keyboard closes.
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }


}
