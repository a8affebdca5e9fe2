/*
 * Edits connection and reader settings stored in the "kicc" shared preferences and lists the
 * stored shops from the SHOPINFO table. onCreate fills the form from saved values, or from
 * defaults where no value is saved. It also wires listeners that hide the direct-connection rows
 * and swap server address presets. The save button writes the form back and closes the screen. The
 * shop list is rebuilt from the database on every onResume, which also runs after a delete and
 * after returning from the shop download or USB screens.
 */
package kr.co.zendero.easycarda;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.co.zendero.db.Dbhelper;

public class SettingActivity extends Activity {
    private Button bt_close;
    private Button bt_save;
    private RadioButton radioButton;
    private RadioButton radioButton2;
    private RadioButton radiobtn_ezctrl;
    private RadioButton radiobtn_direct;
    private RadioGroup radioGroup;
    private RadioGroup radioGroup_reader;
    private Spinner sp_sign;
    private CheckBox bt_autocard_eject, bt_tit;
    private TableRow tr_direct, tr_direct2;
    private Button bt_shopdown, bt_usb;
    private EditText et_baudrate, et_port, et_ip;
    private RecyclerView rv_shop;

    SharedPreferences pref;
    SharedPreferences.Editor editor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        // Dims whatever is behind this window to half brightness, giving it a dialog-like look.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);

        // Window 속성 적용
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Hides the status and navigation bars in sticky immersive mode; onResume applies the same
        // flags again each time the screen returns.
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.activity_setting);

        pref = getSharedPreferences("kicc", Activity.MODE_PRIVATE);

        et_baudrate = findViewById(R.id.et_setting_baud);
        et_ip = findViewById(R.id.et_setting_ip);
        et_port = findViewById(R.id.et_setting_port);
        sp_sign = findViewById(R.id.sp_setting_sign);

        // Saved values win over defaults, for example a baud rate of 115200 and port "15700" when
        // nothing has been saved yet; the baud rate is kept as an int, the port as a String.
        et_baudrate.setText(String.valueOf(pref.getInt("BAUDRATE", 115200)));
        et_port.setText(pref.getString("PORT", "15700"));
        et_ip.setText(pref.getString("IP", "203.0.113.21"));
        // The saved SIGN int is used directly as the spinner position.
        sp_sign.setSelection(pref.getInt("SIGN", 1));

        // Any value other than "EZCTRL", including the default "DIRECT", selects the direct reader
        // option below.
        String type = pref.getString("COMMTYPE", "DIRECT");

        //editer 생성 -> pref 접근할 수 있는 객체
        editor =pref.edit();

        radioGroup = findViewById(R.id.radioGroup);
        radioButton = findViewById(R.id.radiobtn1);
        radioButton2 = findViewById(R.id.radiobtn2);
        bt_autocard_eject = findViewById(R.id.bt_autocard_eject);
        bt_tit = findViewById(R.id.bt_tit);

        boolean bbtn =pref.getBoolean("REAL_IP", true);
        boolean ubtn =pref.getBoolean("AUTO_UL", false);
        boolean tbtn = pref.getBoolean("TIT", false);

        // REAL_IP defaults to true, so the first radio button (the real server preset) is checked
        // when nothing is saved.
        if(bbtn)
            radioButton.setChecked(true);
        else
            radioButton2.setChecked(true);

        if(ubtn)
            bt_autocard_eject.setChecked(true);
        else
            bt_autocard_eject.setChecked(false);

        if(tbtn)
            bt_tit.setChecked(true);
        else
            bt_tit.setChecked(false);

        radioGroup_reader = findViewById(R.id.radioGroup_reader);
        radiobtn_ezctrl = findViewById(R.id.radiobtn_ezctrl);
        radiobtn_direct = findViewById(R.id.radiobtn_direct);
        tr_direct = findViewById(R.id.tr_direct);
        tr_direct2 = findViewById(R.id.tr_direct2);

        // INVISIBLE hides the two direct-connection rows but keeps their space in the table.
        if("EZCTRL".equals(type)) {
            radiobtn_ezctrl.setChecked(true);
            tr_direct.setVisibility(View.INVISIBLE);
            tr_direct2.setVisibility(View.INVISIBLE);
        }
        else
            radiobtn_direct.setChecked(true);

        // Keeps the direct-connection rows visible only while the direct reader option is
        // selected.
        radioGroup_reader.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if(i == R.id.radiobtn_ezctrl) {
                    tr_direct.setVisibility(View.INVISIBLE);
                    tr_direct2.setVisibility(View.INVISIBLE);

                } else {
                    tr_direct.setVisibility(View.VISIBLE);
                    tr_direct2.setVisibility(View.VISIBLE);
                }
            }
        });

        // This listener is registered after the initial setChecked calls above, so loading the
        // screen keeps the saved IP and port instead of overwriting them with a preset.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if(i == R.id.radiobtn1) {
                    // Selecting a preset replaces whatever IP and port were typed with the values
                    // from string resources.
                    et_port.setText(R.string.real_port);
                    et_ip.setText(R.string.real_ip);
                } else if(i == R.id.radiobtn2) {
                    et_port.setText(R.string.test_port);
                    et_ip.setText(R.string.test_ip);
                }
            }
        });

        bt_close = findViewById(R.id.bt_setting_close);
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bt_save = findViewById(R.id.bt_setting_save);
        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(radiobtn_ezctrl.isChecked())
                    editor.putString("COMMTYPE", "EZCTRL");
                else
                    editor.putString("COMMTYPE", "DIRECT");

                // An empty baud field leaves the saved value unchanged, while non-numeric text
                // such as "abc" is saved as 115200.
                if(!et_baudrate.getText().toString().isEmpty()) {
                    int baudrate = 115200;
                    try {
                        baudrate = Integer.parseInt(et_baudrate.getText().toString());
                    } catch (Exception e) {
                        baudrate = 115200;
                    }

                    editor.putInt("BAUDRATE", baudrate);
                }

                // The IP is saved exactly as typed whenever it is non-empty.
                if(!et_ip.getText().toString().isEmpty())
                    editor.putString("IP", et_ip.getText().toString());

                // Port is only saved when it parses as a number
                if(!et_port.getText().toString().isEmpty()) {
                    try {
                        // The parsed value is thrown away and the text itself is stored, so
                        // "15700" is saved but "15a" is dropped and the old port stays.
                        Integer.parseInt(et_port.getText().toString());
                        editor.putString("PORT", et_port.getText().toString());
                    } catch (Exception e) {
                    }
                }

                if(!String.valueOf(sp_sign.getSelectedItem()).isEmpty())
                    editor.putInt("SIGN", (int) sp_sign.getSelectedItemId());

                // If neither radio button is checked, REAL_IP keeps its previous value.
                if(radioGroup.getCheckedRadioButtonId() == R.id.radiobtn1){
                    editor.putBoolean("REAL_IP", true);
                } else if(radioGroup.getCheckedRadioButtonId() == R.id.radiobtn2){
                    editor.putBoolean("REAL_IP", false);
                }

                if(bt_autocard_eject.isChecked()){
                    editor.putBoolean("AUTO_UL", true);
                } else if(!bt_autocard_eject.isChecked()){
                    editor.putBoolean("AUTO_UL", false);
                }

                if(bt_tit.isChecked()){
                    editor.putBoolean("TIT", true);
                } else if(!bt_tit.isChecked()){
                    editor.putBoolean("TIT", false);
                }

                // apply() commits all queued edits together and writes them to disk in the
                // background, so finish() is not delayed.
                editor.apply();

                finish();
            }
        });

        bt_shopdown = findViewById(R.id.bt_setting_shopdown);
        bt_shopdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, ShopDownActivity.class);
                // Request code 1 is not examined in onActivityResult; the shop list is refreshed
                // by onResume when this screen comes back.
                startActivityForResult(intent, 1);
            }
        });

        //TID 목록
        rv_shop = findViewById(R.id.rv_setting_tid);
        // Tells the RecyclerView that its size does not depend on adapter contents, so content
        // changes do not trigger a relayout of the list itself.
        rv_shop.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        rv_shop.setLayoutManager(layoutManager);

        bt_usb = findViewById(R.id.bt_setting_usb);
        bt_usb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, UsbSettingActivity.class);
                startActivityForResult(intent, 1);
            }
        });
    }

    //TID 목록
    private void getShopInfo() {
        // Reads every SHOPINFO row into ShopList items in cursor order, then installs a new
        // adapter whose delete callback asks for confirmation before deleting. Each call replaces
        // the previous adapter, so the list always reflects the table at that moment. The cursor
        // and database are closed only after the items have been copied out.
        ArrayList<ShopList> items = new ArrayList<>();

        Dbhelper dbhelper = new Dbhelper(getApplicationContext());
        SQLiteDatabase db = dbhelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM SHOPINFO", null);

        while(cursor.moveToNext()) {

            ShopList item = new ShopList(cursor.getString(cursor.getColumnIndex("SHOPNAME")),
                    cursor.getString(cursor.getColumnIndex("TID")),
                    cursor.getString(cursor.getColumnIndex("BIZNO")),
                    cursor.getString(cursor.getColumnIndex("ADDRESS")),
                    cursor.getString(cursor.getColumnIndex("TEL")),
                    cursor.getString(cursor.getColumnIndex("OWNER"))
            );

            items.add(item);
        }

        ShopAdapter shopAdapter = new ShopAdapter(items, getApplicationContext(), new ShopAdapter.OnShopListCb() {
            @Override
            public void selectDelete(int position, String ShopTID) {
                DialogWhite dwhite = new DialogWhite(SettingActivity.this);
                dwhite.show();
                dwhite.setCancelable(false);
                dwhite.setDialogContents("[ " +ShopTID + " ] 삭제하시겠습니까?");
                dwhite.setPositiveButton("확인", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dbhelper dbhelper = new Dbhelper(SettingActivity.this);
                        SQLiteDatabase db = dbhelper.getWritableDatabase();
                        // Deletes every row with that TID, passing the TID as a bound argument
                        // rather than joining it into the SQL text.
                        db.execSQL("DELETE FROM SHOPINFO WHERE TID = ?", new Object[]{ShopTID});
                        db.close();
                        dbhelper.close();
                        dwhite.dismiss();
                        // Calling onResume re-applies the window flags and reloads the list
                        // through getShopInfo, so the deleted shop disappears.
                        onResume();
                    }
                });

                dwhite.setNegativeButton("취소", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dwhite.dismiss();
                    }
                });
            }
        });
        rv_shop.setAdapter(shopAdapter);
        cursor.close();
        db.close();
        dbhelper.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // The list is rebuilt on every resume, including the first one after onCreate.
        getShopInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the result on to the superclass; no result data is used.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
