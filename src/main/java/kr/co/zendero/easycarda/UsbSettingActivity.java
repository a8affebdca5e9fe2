/*
 * Lists the USB devices that KiccUsbModule reports and stores the one the user picks. Each
 * reported device becomes a UsbList appended to items, the list the UsbAdapter shows, and the
 * previously saved serial is passed in so its row is highlighted. Choosing a row writes its
 * usbvid, usbpid and serial to the "kicc" preferences and closes the screen after a confirmation
 * dialog. onDestroy releases the module's connection.
 */
package kr.co.zendero.easycarda;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.co.zendero.usb.core.KiccUsbModule;

public class UsbSettingActivity extends Activity {

    private RecyclerView rv_usb;
    private UsbAdapter Adapter;
    private Button bt_close;
    /**
     * Shared with the adapter as the same instance, so appending here and notifying the adapter is
     * how rows appear; selectUSB indexes it by row position.
     */
    private ArrayList items = new ArrayList();

    SharedPreferences pref;

    SharedPreferences.Editor editor;

    private KiccUsbModule kiccUsbModule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
        newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        setContentView(R.layout.activity_setting_usb);

        bt_close = findViewById(R.id.bt_settingusb_close);

        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pref = getSharedPreferences("kicc", MODE_PRIVATE);
        editor = pref.edit();

        rv_usb = findViewById(R.id.rv_settingusb);
        rv_usb.setHasFixedSize(true);

        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        rv_usb.setLayoutManager(manager);

        String saved_usb_serial = pref.getString("USB_SERIAL", "");

        Adapter = new UsbAdapter(items, saved_usb_serial, getApplicationContext(), new UsbAdapter.OnUsbSelectCb() {
            @Override
            public void selectUSB(int position) {
                UsbList usbList = (UsbList) items.get(position);

                // commit writes synchronously, unlike apply, so the choice is stored before the
                // dialog appears.
                editor.putInt("USB_VID", usbList.usbvid);
                editor.putInt("USB_PID", usbList.usbpid);
                editor.putString("USB_SERIAL", usbList.usbserial);
                editor.commit();

                DialogWhite dwhite = new DialogWhite(UsbSettingActivity.this);
                dwhite.show();
                dwhite.setCancelable(false);
                dwhite.setDialogContents(usbList.usbserial + "\n장비가 선택되었습니다.");
                dwhite.setPositiveButton("확인", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dwhite.dismiss();

                        finish();
                    }
                });
            }
        });
        rv_usb.setAdapter(Adapter);

        // The adapter is built first because the device callback calls
        // Adapter.notifyDataSetChanged, and the callback is registered before UsbOpen so any
        // device reported while opening reaches the list.
        kiccUsbModule = new KiccUsbModule(this);
        kiccUsbModule.setOnKiccUsbListCb(new KiccUsbModule.OnKiccUsbListCb() {
            @Override
            public void USBDEVICE(int vid, int pid, String name, String manufacturerName, String serialNumber) {
                Log.e("@@@@@@@@@@", "ACT_USB : " + vid + "/" + pid + "/" + name + "/" + manufacturerName + "/" + serialNumber);
                UsbList usbList = new UsbList(vid, pid, name, manufacturerName, serialNumber);
                items.add(usbList);
                Adapter.notifyDataSetChanged();
            }
        });

        if(!kiccUsbModule.isOpen()) {
            kiccUsbModule.UsbOpen();
        }
    }

    @Override
    protected void onDestroy() {
        // Only an open module is touched. The callback is cleared first so no device report
        // reaches this closing screen, and then the connection is dropped.
        if(kiccUsbModule != null) {
            if(kiccUsbModule.isOpen()) {
                kiccUsbModule.setOnKiccUsbListCb(null);
                kiccUsbModule.UsbDisconnect();
            }
        }

        kiccUsbModule = null;

        super.onDestroy();
    }
}
