/*
 * Main screen of a card-reader terminal app. It shows the reader's hardware identity, a fixed
 * software identity and the last three integrity-check results, and it lets the operator query the
 * reader, run an integrity check, open settings or start a credit approval. The COMMTYPE
 * preference picks the transport. DIRECT talks to the USB module, whose callback hands raw frames
 * to packetHandler; EZCTRL sends through EzCtrlSender, and replies arrive in GetEvent through a
 * broadcast receiver registered in onResume and unregistered in onPause. Each request arms a
 * delayed UIHandler message that shows a connection warning unless the matching response removes
 * it first.
 */
package kr.co.zendero.easycarda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import kr.co.zendero.common.Constants;
import kr.co.zendero.common.Util;
import kr.co.zendero.ezctrl.Define;
import kr.co.zendero.ezctrl.EzCtrlReceiver;
import kr.co.zendero.ezctrl.EzCtrlSender;
import kr.co.zendero.ezctrl.ReceiverListener;
import kr.co.zendero.usb.core.KiccUsbModule;

/**
 * Implements ReceiverListener so the EZCTRL receiver can call back into this screen. Of those
 * callbacks only GetEvent does any work; the others are empty.
 */
public class MainActivity extends Activity implements ReceiverListener {

    /**
     * Request code passed to startActivityForResult for the approval popup. onActivityResult
     * reacts only to this code.
     */
    private static final int REQ_SMARTPOSC_APPROVAL = 2;

    /**
     * Receiver and sender are rebuilt on every onResume, but only in the non-DIRECT branch. In
     * DIRECT mode they keep whatever value they had before.
     */
    private EzCtrlReceiver ezCtrlReceiver;
    private EzCtrlSender ezCtrlSender;

    private ImageView imageView;

    /**
     * Replaced by a new instance on each onResume in DIRECT mode and set to null when switching to
     * EZCTRL or in onDestroy. The delayed runnables re-check it for null because it can change
     * between posting and running.
     */
    private KiccUsbModule kiccUsbModule = null;

    /**
     * Private preference file holding transport settings, USB device identity, the model flag, the
     * debug flag and the three-slot integrity history.
     */
    SharedPreferences pref;
    private Util util;
    /**
     * Timeout handler: message 0 guards USB requests and message 1 guards EZCTRL requests. A
     * response removes the pending message before it fires.
     */
    private UIHandler uiHandler = null;
    /**
     * Parses frames delivered by the USB module callback; it only acts on messages whose what is
     * 1.
     */
    private packetHandler pHandler;

    private RelativeLayout rl_root;
    private TextView tv_hwauth;
    private TextView tv_swauth;
    private TextView tv_intig1;
    private TextView tv_intig2;
    private TextView tv_intig3;
    private TextView tv_ver;
    private TextView tv_option;
    private Button bt_close;
    private Button bt_approval;
    private Button bt_init;
    private Button bt_intig;
    private Button bt_setting;
    /**
     * One editor is reused for every write. Each group of puts is followed by commit(), so values
     * are stored before later reads through pref.
     */
    private SharedPreferences.Editor editor;

    /**
     * Set true by the integrity button and cleared by the init button and by either timeout.
     * USBReady reads it to decide whether a newly opened port receives an integrity request or an
     * identity request.
     */
    private Boolean flag_intig = false;

    private String emvdata = "";
    private byte [] carddata;

    int cnt = 0;

    private int baudrate = 0;
    /**
     * Re-read on every onResume, so a transport changed in SettingActivity takes effect when this
     * screen comes back.
     */
    private String commType;

    /**
     * Makes the automatic reader query run only on the first onResume after creation. It is
     * cleared once the EZCTRL request is sent or the USB open is started.
     */
    private boolean createflag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dims whatever is behind this window to half brightness.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);

        // Keeps the screen on and hides the system bars in sticky immersive mode. onResume applies
        // the same visibility flags again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        setContentView(R.layout.activity_main);
        pref = getSharedPreferences("kicc", Activity.MODE_PRIVATE);
        baudrate = pref.getInt("BAUDRATE", 115200);
        commType = pref.getString("COMMTYPE", "DIRECT");

        // Editor shared by every preference write on this screen.
        editor = pref.edit();
        pHandler = new packetHandler(this);
        uiHandler = new UIHandler();

        util = new Util();

        rl_root = findViewById(R.id.rl_main_root);

        tv_hwauth = findViewById(R.id.tv_main_hwauth);
        tv_swauth = findViewById(R.id.tv_main_swauth);
        // The software identity label is a fixed string; each identity response writes the same
        // text again.
        tv_swauth.setText("S/W 식별번호 : ##EASYCARD-A0002");

        tv_intig1 = findViewById(R.id.tv_main_intig1);
        tv_intig2 = findViewById(R.id.tv_main_intig2);
        tv_intig3 = findViewById(R.id.tv_main_intig3);

        bt_close = findViewById(R.id.bt_main_close);
        bt_approval = findViewById(R.id.bt_main_approval);
        bt_init = findViewById(R.id.bt_main_init);
        bt_intig = findViewById(R.id.bt_main_intig);
        bt_setting = findViewById(R.id.bt_main_setting);

        // The approval button starts hidden. Its listener below only runs if some layout or code
        // makes the button visible.
        bt_approval.setVisibility(View.GONE);


        imageView = findViewById(R.id.imageView);
        //Button EVENT

        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opening settings requires an administrator code typed into a masked input dialog. A
        // wrong entry just closes the dialog with no message.
        bt_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final DialogWhiteInput dwhite = new DialogWhiteInput(MainActivity.this);
                dwhite.show();
                dwhite.setPasswordtype();
                Objects.requireNonNull(dwhite.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dwhite.setCancelable(false);
                dwhite.setDialogContents("관리자 비밀번호를 입력해주세요");

                // Toggles the soft keyboard so the password field can be typed into at once,
                // without tapping it first.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                dwhite.setNegativeButton("취소", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dwhite.dismiss();
                    }
                });
                dwhite.setPositiveButton("확인", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dwhite.dismiss();
                        // Only an exact match with the fixed code opens SettingActivity. The
                        // dialog is dismissed first in either case.
                        if(dwhite.getText().equals("12345")){
                            Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                            startActivity(intent);
                        }
                    }
                });
            }
        });

        // Collects an amount and starts CallPopup for a credit approval. The result comes back
        // through onActivityResult with REQ_SMARTPOSC_APPROVAL.
        bt_approval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final DialogWhiteInput dwhite = new DialogWhiteInput(MainActivity.this);
                dwhite.show();
                dwhite.setCancelable(false);
                dwhite.setDialogTitle("신용승인");
                dwhite.setDialogContents("금액을 입력해주세요");

                dwhite.setNegativeButton("취소", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dwhite.dismiss();
                    }
                });
                dwhite.setPositiveButton("확인", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dwhite.dismiss();
                        String approvalmoney = dwhite.getText();
                        int money;
                        // Integer.valueOf throws for empty, non-numeric or out-of-int-range text,
                        // and the click then ends silently. For example, "1500" parses to 1500 and
                        // continues, while "abc" or "99999999999" returns here.
                        try {
                            money = Integer.valueOf(approvalmoney);
                        } catch (Exception e) {
                            return;
                        }
                        // Rejects zero and negative amounts, so "0" or "-10" never reach the
                        // popup.
                        if(approvalmoney.isEmpty() || money <= 0) return;
                        // The request uses fixed values: transaction number 0, type D1, terminal
                        // type 40, tax option A, no tip, no installment and a 30-second limit. The
                        // terminal ID comes from the TID preference and is empty if none is saved.
                        Intent intent = new Intent(MainActivity.this, CallPopup.class);
                        intent.putExtra("TRAN_NO", "0");                            //거래번호
                        intent.putExtra("TRAN_TYPE","D1");                           //거래구분 - D1 = 신용승인
                        intent.putExtra("TERMINAL_TYPE","40");                       //단말기 구분
                        intent.putExtra("TOTAL_AMOUNT",approvalmoney);    //승인 총 금액
                        intent.putExtra("TAX_OPTION","A");                          //세금계산 옵션
                        intent.putExtra("TIP","0");                                 //봉사료
                        intent.putExtra("INSTALLMENT","0");                         //할부
                        intent.putExtra("SHOP_TID",pref.getString("TID",""));                                   //단말기 ID
                        intent.putExtra("TIMEOUT","30");                            //제한시간
                        startActivityForResult(intent, REQ_SMARTPOSC_APPROVAL);
                    }
                });
            }
        });

        // Requests the reader identity (CLS 251, GRP 17, CMD 2) after clearing the hardware label
        // and the integrity flag. On EZCTRL it arms the 3-second timeout (message 1) and sends at
        // once, without showing progress.
        bt_init.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_hwauth.setText("H/W 식별번호 : ");
                flag_intig = false;
                if("EZCTRL".equals(commType)){
                    uiHandler.sendEmptyMessageDelayed(1, 3000);
                    ezCtrlSender.KReqCMD("KICC", 251, 17, 2, "".getBytes());
                }else {
                    // With the port already open, the 3-second timeout starts now but the command
                    // goes out only after 1 s, so the reader has about 2 s to answer. With the
                    // port closed, progress is shown and usbOpen is called; USBReady then sends
                    // the identity request because flag_intig is false.
                    if (kiccUsbModule.isOpen()) {
                        uiHandler.sendEmptyMessageDelayed(0, 3000);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(kiccUsbModule != null)kiccUsbModule.KReqCMD(251, 17, 2, null);
                            }
                        }, 1000);
                    } else {
                        Progress.showProgress(MainActivity.this, rl_root, "");
                        uiHandler.sendEmptyMessageDelayed(0, 3000);
                        usbOpen();
                    }
                }
            }
        });

        // Requests an integrity check (CMD 48, which is 0x30) with a 5-second timeout and a
        // progress overlay on both transports.
        bt_intig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flag_intig = true;
                Progress.showProgress(MainActivity.this, rl_root, "");
                if("EZCTRL".equals(commType)){
                    uiHandler.sendEmptyMessageDelayed(1, 5000);
                    ezCtrlSender.KReqCMD("KICC", 251, 17, 48, "".getBytes());
                }else {
                    uiHandler.sendEmptyMessageDelayed(0, 5000);
                    // If the port is closed, only usbOpen is called here. USBReady sends CMD 48
                    // because flag_intig was set above.
                    if (kiccUsbModule.isOpen()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(kiccUsbModule != null)kiccUsbModule.KReqCMD(251, 17, 48, null);
                            }
                        }, 1000);
                    } else {
                        usbOpen();
                    }
                }
            }
        });

        tv_ver = findViewById(R.id.tv_main_ver);
        tv_option = findViewById(R.id.tv_main_option);

        // The label shows "debug" whenever the debug preference is true. onResume refreshes it.
        if(pref.getBoolean("debug", false)){
            tv_option.setText("debug");
        }else {
            tv_option.setText("");
        }


        checkPermission();

        //관리자 비밀번호 입력 시 debug 모드 전환
        tv_swauth.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final DialogWhiteInput dwhite = new DialogWhiteInput(MainActivity.this);
                dwhite.show();
                dwhite.setPasswordtype();
                Objects.requireNonNull(dwhite.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dwhite.setCancelable(false);
                dwhite.setDialogContents("관리자 비밀번호를 입력해주세요");

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                dwhite.setNegativeButton("취소", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dwhite.dismiss();
                    }
                });
                dwhite.setPositiveButton("확인", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A wrong code leaves the flag unchanged, and the dialog closes either
                        // way.
                        if(dwhite.getText().equals("54321")){
                            // Flips the stored value and the label together, so they match after
                            // every successful toggle.
                            if(pref.getBoolean("debug", false)){
                                editor.putBoolean("debug", false);
                                editor.commit();
                                tv_option.setText("");
                            }else {
                                editor.putBoolean("debug", true);
                                editor.commit();
                                tv_option.setText("debug");
                            }
                        }
                        dwhite.dismiss();
                    }
                });
                return false;
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String commandLog = "";
        // Only the approval request is handled, and only on RESULT_OK. Cancelled or failed results
        // show nothing.
        switch (requestCode) {
            case REQ_SMARTPOSC_APPROVAL:
                    if(resultCode == Activity.RESULT_OK) {
                        // getStringExtra returns null for a missing key, and the concatenation
                        // then shows the text "null" for that field.
                        commandLog += "거래번호 = " + data.getStringExtra("TRAN_NO");
                        commandLog += "\n거래구분 = " + data.getStringExtra("TRAN_TYPE");
                        commandLog += "\n카드번호 = " + data.getStringExtra("CARD_NUM");
                        commandLog += "\n발급사명 = " + data.getStringExtra("CARD_NAME");
                        commandLog += "\n거래금액 = " + data.getStringExtra("TOTAL_AMOUNT");
                        commandLog += "\n부가세 = " + data.getStringExtra("TAX");
                        commandLog += "\n봉사료 = " + data.getStringExtra("TIP");
                        commandLog += "\n할부 = " + data.getStringExtra("INSTALLMENT");
                        commandLog += "\n결과코드 = " + data.getStringExtra("RESULT_CODE");
                        commandLog += "\n결과메세지 = " + data.getStringExtra("RESULT_MSG");
                        commandLog += "\n승인번호 = " + data.getStringExtra("APPROVAL_NUM");
                        commandLog += "\n승인일자 = " + data.getStringExtra("APPROVAL_DATE");
                        commandLog += "\n매입사코드 = " + data.getStringExtra("ACQUIRER_CODE");
                        commandLog += "\n매입사명 = " + data.getStringExtra("ACQUIRER_NAME");
                        commandLog += "\n가맹점번호 = " + data.getStringExtra("MERCHANT_NUM");
                        commandLog += "\n거래고유번호 = " + data.getStringExtra("TRAN_SERIALNO");
                        commandLog += "\nTID = " + data.getStringExtra("SHOP_TID");
                        commandLog += "\nNOTICE = " + data.getStringExtra("NOTICE");
                        // Any failure while building the result dialog is swallowed, so the result
                        // is simply not shown.
                        try {
                            final DialogWhite dwhite = new DialogWhite(MainActivity.this);
                            dwhite.show();
                            dwhite.setCancelable(false);
                            dwhite.setDialogTitle("응답결과");
                            dwhite.setDialogContents(commandLog);
                            dwhite.setPositiveButton("확인", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dwhite.dismiss();
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Storage permissions are checked again on each resume, so the log folders get created on
        // a later resume once access is granted.
        checkPermission();
        getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        // If the package lookup fails, ver stays empty and the label shows "VER : " with no
        // number.
        PackageInfo pi = null;
        String ver = "";
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            ver = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        commType = pref.getString("COMMTYPE", "DIRECT");
        Log.e("heykyul", "onResume() COMMTYPE : " + commType);
        if ("DIRECT".equals(commType)) {
            // A new module object is made on every resume in DIRECT mode. The previous one was
            // already disconnected in onPause if it was open.
            kiccUsbModule = new KiccUsbModule(MainActivity.this);
            // The suffix depends on the model flag that identity responses store in preferences.
            if (pref.getBoolean("ED-925", false)) {
                tv_ver.setText("VER : " + ver + " | ED-925 Direct");
            } else {
                tv_ver.setText("VER : " + ver + "  | Direct");
            }
        } else {
            // Switching to EZCTRL closes any open USB link and drops the module, so later null
            // checks skip USB work.
            if (kiccUsbModule != null && kiccUsbModule.isOpen()) {
                kiccUsbModule.UsbDisconnect();
                kiccUsbModule = null;
            }
            // The receiver is registered further below, after the rooting check, whichever way
            // that check goes.
            ezCtrlReceiver = new EzCtrlReceiver();
            ezCtrlReceiver.setOnListener(this);
            ezCtrlSender = new EzCtrlSender(MainActivity.this);
            tv_ver.setText("VER : " + ver + "  |  EzCtrl");
        }


        // A RootingCheck result below 1 shows a blocking dialog that finishes the activity on
        // confirm. In that case no callback is installed, no automatic query runs and the
        // integrity labels are not filled in.
        if (util.RootingCheck() < 1) {
            try {
                final DialogWhite dwhite = new DialogWhite(MainActivity.this);
                dwhite.show();
                dwhite.setCancelable(false);
                dwhite.setDialogContents("루팅 디바이스는 이용할 수 없습니다");
                dwhite.setPositiveButton("확인", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dwhite.dismiss();
                        finish();
                    }
                });
            } catch (Exception e) {

            }
        } else {
            if (!"EZCTRL".equals(commType)) {
                // Of the module callbacks only DataReceive and USBReady act; the rest are empty.
                kiccUsbModule.setOnKiccUsbReceiveCb(new KiccUsbModule.OnKiccUsbReceiveCb() {
                    @Override
                    public void SignStart() {
                    }

                    @Override
                    public void ResetTimer() {
                    }

                    @Override
                    public void RcvSignData(String txt, int R0, int R1, int R2, int R3) {
                    }

                    @Override
                    public void DataReceive(final byte[] buf, final String rstring) {
                        // Copies the buffer and posts it with what 1, the only case packetHandler
                        // handles. Parsing therefore happens on the handler's thread, on a buffer
                        // the module no longer holds.
                        Message opmsg = new Message();
                        byte [] receiveddata = Arrays.copyOf(buf, buf.length);;

                        opmsg.what = 1;
                        opmsg.obj = receiveddata;
                        pHandler.sendMessage(opmsg);
                    }

                    @Override
                    public void DataNak() {

                    }

                    @Override
                    public void USBReady() {
                        // Restarts the 3-second USB timeout from the moment the port is ready,
                        // replacing any timeout armed by a button or by onResume.
                        uiHandler.removeMessages(0);
                        uiHandler.sendEmptyMessageDelayed(0, 3000);

                            // Waits 1.3 s before the first command. When flag_intig is false, it
                            // sends CMD 54 with the "S11" payload and then the identity request
                            // 100 ms later, all inside the 3-second window.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(kiccUsbModule != null){
                                        if(flag_intig){
                                            kiccUsbModule.KReqCMD(251, 17, 48, null);
                                        }else {
                                            byte[] C_INFO = "S11".getBytes();
                                            /*
                                             *  CLS : 0xFB(251)
                                             *  GRP : 0x11(17)
                                             *  CMD : 0x36(54)
                                             * */
                                            kiccUsbModule.KReqCMD(251, 17, 54, C_INFO);
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(kiccUsbModule != null)kiccUsbModule.KReqCMD(251, 17, 2, null);
                                                }
                                            }, 100);
                                        }
                                    }
                                }
                            }, 1300);
                    }

                    @Override
                    public void USBError() {
                    }

                    @Override
                    public void USBDisconnect() {
                    }

                    @Override
                    public void CTSChange() {
                    }

                    @Override
                    public void DSRChange() {
                    }
                });
            }

            // The first resume after creation queries the reader automatically. On EZCTRL the
            // request is guarded by a 3-second timeout (message 1); in DIRECT mode, usbOpen leads
            // to USBReady, which sends the request.
            if (createflag) {
                if ("EZCTRL".equals(commType)) {
                    createflag = false;
                    uiHandler.sendEmptyMessageDelayed(1, 3000);
                    if(flag_intig){
                        ezCtrlSender.KReqCMD("KICC", 251, 17, 48, "".getBytes());
                    }else {
                        // On one specific device model, when the model flag is already stored, a
                        // wake-up is sent before the delayed identity request.
                        if ("R10D".equals(Build.MODEL) && pref.getBoolean("ED-925", false)) {
                            ezCtrlSender.KWakeup("KICC");
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ezCtrlSender.KReqCMD("KICC", 251, 17, 2, "".getBytes());
                            }
                        }, 1000);
                    }
                } else {
                    if (kiccUsbModule != null) {
                        usbOpen();
                        createflag = false;
                    }
                }
            }
            // The integrity labels come from the stored three-slot history, so results survive
            // restarts.
            tv_intig1.setText("무결성 1 : " + pref.getString("INTIG1", ""));
            tv_intig2.setText("무결성 2 : " + pref.getString("INTIG2", ""));
            tv_intig3.setText("무결성 3 : " + pref.getString("INTIG3", ""));
        }

        // Registration is paired with the unregister in onPause; both happen only while commType
        // is EZCTRL.
        if ("EZCTRL".equals(commType)) {
            IntentFilter filter = new IntentFilter(Define.EzctrlResAction);
            registerReceiver(ezCtrlReceiver, filter);
        }

        if(pref.getBoolean("debug", false)){
            Log.e("heykyul", "debug mode");
            tv_option.setText("debug");
        }else {
            Log.e("heykyul", "release mode");
            tv_option.setText("");
        }
    }

    /**
     * 저장된 USB 장치 정보가 있으면 해당 장치로, 없으면 기본 장치로 KiccUsbModule을 연다.
     */
    private void usbOpen() {
        // Without a saved serial, the module's default-device overload is used and any stored VID
        // and PID (default -1) are ignored. The baud rate is re-read here rather than taken from
        // the field, so a change made in settings applies.
        int vid = pref.getInt("USB_VID",-1);
        int pid = pref.getInt("USB_PID",-1);
        String serial = pref.getString("USB_SERIAL", "");
        int baudrate = pref.getInt("BAUDRATE", 115200);
        if(serial == null || serial.isEmpty()){
            kiccUsbModule.UsbOpen(baudrate);
        }else {
            kiccUsbModule.UsbOpen(vid, pid, serial, baudrate);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the USB timeout (message 0) is removed here.
        if (uiHandler != null) {
            uiHandler.removeMessages(0);
        }
        if ("DIRECT".equals(commType)) {
                if (kiccUsbModule != null && kiccUsbModule.isOpen()) {
                    kiccUsbModule.UsbDisconnect();
                }
            kiccUsbModule = null;
        } else {
            // onPause already unregistered the receiver, and a second unregisterReceiver throws
            // IllegalArgumentException, so the call is wrapped and the error ignored.
            try {
                unregisterReceiver(ezCtrlReceiver);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // EZCTRL stops listening while paused. DIRECT closes the port but keeps the object, which
        // onResume then replaces.
        if ("EZCTRL".equals(commType)) {
            try {
                unregisterReceiver(ezCtrlReceiver);
            } catch (Exception e) {
            }
        } else {
            if (kiccUsbModule != null && kiccUsbModule.isOpen()) {
                kiccUsbModule.UsbDisconnect();
            }
        }
    }

    @Override
    public void GetSignPath(String string, String transactionDate, String merchantNo, String vanCode, String tid, String amount) {
    }

    @Override
        public void GetEmv(String emv) {
        }

        /**
         * Handles EZCTRL replies for class 0xFB and group 17. CMD 2 carries the identity and CMD
         * 48 carries the integrity result; both cancel the EZCTRL timeout (message 1) and clear
         * the progress overlay.
         */
        @Override
        public void GetEvent(String source, byte CLS, byte GRP, byte CMD, byte R0, byte[] data) {
            if (CLS == (byte) 0xFB && GRP == 17){
                String moduleName = "";
                if(CMD == 2){
                    uiHandler.removeMessages(1);
                    Progress.removeProgress(rl_root);
                    if(data == null) return;
                    // An R0 of 0xF0 reads one status character at index 1. The branches after that
                    // have no visible effect.
                    if(R0 == (byte)0xf0){
                        String resp = new String(data);
                        if(resp.length() < 2) return;
                        moduleName = resp.substring(1,2);
                        if(moduleName.equals("1")){
                        }else if(moduleName.equals("2")){
                        }else if(moduleName.equals("3")){
                        }else{
                        }
                    }else if(R0 == 0){
                        // For R0 0, byte 24 selects where the hardware ID text starts: index 25
                        // when it is zero and the data is longer than 40 bytes, otherwise index
                        // 45. For example, a 60-byte reply with byte 24 = 1 shows characters 45 to
                        // 59.
                        String str = "";
                        if(data.length < 25) return;
                        String resp = new String(data);
                        if((data[24] & 0xFF) < 1){
                            if(data.length > 40 && resp.length() >= 25){
                                str = resp.substring(25);
                            }
                        }else{
                            if(resp.length() < 45) return;
                            str = resp.substring(45);
                        }
                        boolean check_ED925 = false;

                        // On one specific device model, a particular four-character prefix marks
                        // the reader and sets the model flag. On this path a stored true is never
                        // cleared, because false is only written when the flag is already false.
                        if("R10D".equals(Build.MODEL) && resp.length() >= 4){
                            String intig = resp.substring(0, 4);
                            if("656M".equals(intig)){
                                check_ED925 = true;
                            }
                        }

                        if(check_ED925){
                            Log.e("heykyul", "[ED-925] setting ");
                            editor.putBoolean("ED-925", true);
                            editor.commit();
                        }else{
                            if(!pref.getBoolean("ED-925", false)) {
                                editor.putBoolean("ED-925", false);
                                editor.commit();
                            }
                        }

                        tv_hwauth.setText("H/W 식별번호 : " + str);
                        cnt++;
                        tv_swauth.setText("S/W 식별번호 : ##EASYCARD-A0002");
                    }
                }else if(CMD == 48){
                    /*
                     * 무결성 응답: 첫 문자가 "G"면 정상,
                     * 아니면 두 번째 문자 "1": 물리적 탐침, "2": 무결성 오류, "3": 키정보 없음
                     */

                    uiHandler.removeMessages(1);
                    Progress.removeProgress(rl_root);
                    String intig1 = "";
                    String intig2 = "";
                    String intig3 = "";
                    try {
                        // A null or one-character payload skips the update. A null payload throws
                        // inside the try, and the catch leaves the labels unchanged.
                        if(new String(data).length() > 1) {
                            String msg = new String(data);
                            Log.e("@@@@@@@@@@@@@", "VIO : " + msg);

                            // Checking the length above guarantees that substring(1, 2) is in
                            // range for the non-"G" case.
                            if (msg.substring(0, 1).equals("G")) {
                                moduleName = "정상";
                            } else {
                                moduleName = msg.substring(1, 2);

                                if (moduleName.equals("1")) {
                                    moduleName = "물리적 탐침";
                                } else if (moduleName.equals("2")) {
                                    moduleName = "무결성 오류";
                                } else if (moduleName.equals("3")) {
                                    moduleName = "키정보 없음";
                                } else
                                    moduleName = "";
                            }

                            intig1 = pref.getString("INTIG1", "");
                            intig2 = pref.getString("INTIG2", "");
                            intig3 = pref.getString("INTIG3", "");
                            // Each entry is a timestamp in year-month-day hours:minutes:seconds
                            // form, then " - " and the status text.
                            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(new Date());

                            // Rolling history with the newest entry in slot 1. With slots A, B and
                            // C full, a new entry N gives INTIG1=N, INTIG2=A and INTIG3=B, and C
                            // is dropped. With only A stored, the result is N and A.
                            if (intig1.isEmpty()) {
                                editor.putString("INTIG1", time + " - " + moduleName);
                                tv_intig1.setText("무결성 1 : " + time + " - " + moduleName);
                            } else {
                                if (intig2.isEmpty()) {
                                    editor.putString("INTIG2", intig1);
                                    editor.putString("INTIG1", time + " - " + moduleName);

                                    tv_intig2.setText("무결성 2 : " + intig1);
                                    tv_intig1.setText("무결성 1 : " + time + " - " + moduleName);
                                } else {
                                    editor.putString("INTIG3", intig2);
                                    editor.putString("INTIG2", intig1);
                                    editor.putString("INTIG1", time + " - " + moduleName);

                                    tv_intig3.setText("무결성 3 : " + intig2);
                                    tv_intig2.setText("무결성 2 : " + intig1);
                                    tv_intig1.setText("무결성 1 : " + time + " - " + moduleName);
                                }
                            }
                            editor.commit();
                        }
                    }catch(Exception e){

                    }
                }
            }
        }

        @Override
        public void GetDeviceList(ArrayList<String> devList){
        }

        /**
         * Timeout dialogs. Case 0 (USB) also closes an open port; both cases clear flag_intig,
         * remove the progress overlay and ask the operator to check the reader connection. The
         * handler is created in onCreate, so it runs on the main looper.
         */
        class UIHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        flag_intig = false;
                        Progress.removeProgress(rl_root);
                        if (kiccUsbModule != null && kiccUsbModule.isOpen()) {
                            kiccUsbModule.UsbDisconnect();
                        }
                        try {
                            final DialogWhite dwhite = new DialogWhite(MainActivity.this);
                            dwhite.show();
                            dwhite.setCancelable(false);
                            dwhite.setDialogContents("리더기 연결을 확인해주세요.");
                            dwhite.setPositiveButton("확인", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dwhite.dismiss();
                                }
                            });
                        } catch (Exception e) {
                        }
                        break;
                    case 1:
                        flag_intig = false;
                        Progress.removeProgress(rl_root);

                        try {
                            final DialogWhite dwhite = new DialogWhite(MainActivity.this);
                            dwhite.show();
                            dwhite.setCancelable(false);
                            dwhite.setDialogContents("리더기 연결을 확인해주세요.");
                            dwhite.setPositiveButton("확인", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dwhite.dismiss();
                                }
                            });
                        } catch (Exception e) {
                        }
                        break;
                }
            }
        }
        /**
         * Decodes USB frames as a hex string. Characters 8-10, 10-12 and 12-14 hold the class,
         * group and command bytes. The body runs from character 14 up to, but not including, the
         * last 6 characters; for a 30-byte frame (60 hex characters) that is characters 14 to 53.
         */
        private class packetHandler extends Handler {
            private final WeakReference<MainActivity> mActivity;

            public packetHandler(MainActivity activity){
                mActivity = new WeakReference<MainActivity>(activity);
            }
            @Override
            public void handleMessage(final Message msg) {
                byte [] byteData = (byte[])msg.obj;
                String strReceiveData = util.ByteArrayToHex(byteData);
                byte[] readbody = new byte[(strReceiveData.length() - 20)];

                switch (msg.what) {
                    case 1:
                        try {
                            Arrays.fill(readbody, (byte) 0);
                            // readbody holds the uppercase hex digits of the body as ASCII, not
                            // the decoded bytes. It is exactly length - 20 characters long, which
                            // matches the substring. If anything goes wrong here, the frame is
                            // dropped.
                            System.arraycopy(strReceiveData.substring(14, strReceiveData.length() - 6).toUpperCase().getBytes(), 0, readbody, 0, strReceiveData.length() - 20);

                        } catch (Exception e) {
                            return;
                        }


                        String cmd = "";
                        String group = "";
                        String jcode = "";
                        if (strReceiveData.length() < 14) {
                            return;
                        }

                        cmd = strReceiveData.substring(8, 10).toUpperCase();
                        group = strReceiveData.substring(10, 12).toUpperCase();
                        jcode = strReceiveData.substring(12, 14).toUpperCase();

                        String strDevInfo = "\n==========================\nCMD : 0x" + cmd + "\n";
                        strDevInfo += "GCD : 0x" + group + "\n";
                        strDevInfo += "JCD : 0x" + jcode + "\n";
                        strDevInfo += "==========================";

                        // The variables are named cmd, group and jcode, but by position they are
                        // class, group and command. 0xFB/0x11 with command 02 is the identity
                        // reply and 0x30 is the integrity reply.
                        if (cmd.equals("FB") && group.equals("11")) {
                            if (cmd.equals("FB") && group.equals("11") && jcode.equals("02")) {
                                uiHandler.removeMessages(0);
                                Progress.removeProgress(rl_root);

                                // The first body byte, as two hex characters, is the result code:
                                // "F0", "00" or "FF".
                                String MSG = new String(readbody).substring(0, 2);


                                if (MSG.equals("F0")) {
                                    String moduleName = new String(util.HexToByteArray(new String(readbody).substring(2, 4)));


                                    if (moduleName.equals("1")) {
                                    } else if (moduleName.equals("2")) {
                                    } else if (moduleName.equals("3")) {
                                    } else {
                                    }
                                } else if (MSG.equals("00")) {
                                    // Hex characters 2 to 10 decode to a four-character prefix
                                    // that is compared with one specific value on one device
                                    // model. The other three decoded fields are not used after
                                    // this.
                                    String moduleName = new String(util.HexToByteArray(new String(readbody).substring(2, 10)));
                                    String et1 = new String(util.HexToByteArray(new String(readbody).substring(10, 18)));
                                    String et2 = new String(util.HexToByteArray(new String(readbody).substring(18, 42)));
                                    String et3 = new String(util.HexToByteArray(new String(readbody).substring(42, 46)));
                                    boolean check_ED925 = false;

                                    if("R10D".equals(Build.MODEL)){
                                        if("656M".equals(moduleName)){
                                            check_ED925 = true;
                                        }
                                    }

                                    // Unlike GetEvent, this path always writes the model flag, so
                                    // a reader without the prefix resets it to false. It also
                                    // copies the flag into the module's ed925_dummy field.
                                    if(check_ED925){
                                        Log.e("heykyul", "[ED-925] setting ");
                                        editor.putBoolean("ED-925", true);
                                        editor.commit();
                                        kiccUsbModule.ed925_dummy = true;
                                    }else{
                                        editor.putBoolean("ED-925", false);
                                        editor.commit();
                                        kiccUsbModule.ed925_dummy = false;
                                    }

                                    // Body byte 25 (hex characters 50-52) is a length. Zero
                                    // returns without updating the label; the timeout was already
                                    // removed above, so no warning appears either.
                                    String len = new String(readbody).substring(50, 52);
                                    int ISDATAEMPTY = Integer.parseInt(len, 16);

                                    if (ISDATAEMPTY < 1) {
                                        return;
                                    } else {
                                        // The hardware ID starts at hex character 92, which is
                                        // body byte 46, and runs to the end of the body. The port
                                        // is closed once the ID is shown.
                                        String str = new String(readbody).substring(92);
                                        str = new String(util.HexToByteArray(str));

                                        mActivity.get().tv_hwauth.setText("H/W 식별번호 : " +str);
                                        cnt++;
                                        mActivity.get().tv_swauth.setText("S/W 식별번호 : ##EASYCARD-A0002");

                                        if (kiccUsbModule != null && kiccUsbModule.isOpen()) {
                                            kiccUsbModule.UsbDisconnect();
                                        }
                                    }
                                } else if (MSG.equals("FF")) {
                                }
                            } else if (cmd.equals("FB") && group.equals("11") && jcode.equals("30")) {
                                String intig1 = "";
                                String intig2 = "";
                                String intig3 = "";
                                uiHandler.removeMessages(0);
                                Progress.removeProgress(rl_root);
                                String moduleName;
                                try {
                                    if (new String(readbody).length() > 2) {
                                        String intigMsg = new String(util.HexToByteArray(new String(readbody).substring(2)));

                                        if (intigMsg.substring(0, 1).equals("G")) {
                                            moduleName = "정상";
                                        } else {
                                            moduleName = intigMsg.substring(1, 2);

                                            if (moduleName.equals("1")) {
                                                moduleName = "물리적 탐침";
                                            } else if (moduleName.equals("2")) {
                                                moduleName = "무결성 오류";
                                            } else if (moduleName.equals("3")) {
                                                moduleName = "키정보 없음";
                                            } else
                                                moduleName = "";
                                        }

                                        intig1 = pref.getString("INTIG1", "");
                                        intig2 = pref.getString("INTIG2", "");
                                        intig3 = pref.getString("INTIG3", "");
                                        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(new Date());

                                        if (intig1.isEmpty()) {
                                            editor.putString("INTIG1", time + " - " + moduleName);
                                            mActivity.get().tv_intig1.setText("무결성 1 : " + time + " - " + moduleName);
                                        } else {
                                            if (intig2.isEmpty()) {
                                                editor.putString("INTIG2", intig1);
                                                editor.putString("INTIG1", time + " - " + moduleName);

                                                mActivity.get().tv_intig2.setText("무결성 2 : " + intig1);
                                                mActivity.get().tv_intig1.setText("무결성 1 : " + time + " - " + moduleName);
                                            } else {
                                                editor.putString("INTIG3", intig2);
                                                editor.putString("INTIG2", intig1);
                                                editor.putString("INTIG1", time + " - " + moduleName);

                                                mActivity.get().tv_intig3.setText("무결성 3 : " + intig2);
                                                mActivity.get().tv_intig2.setText("무결성 2 : " + intig1);
                                                mActivity.get().tv_intig1.setText("무결성 1 : " + time + " - " + moduleName);
                                            }
                                        }
                                        editor.commit();
                                    }
                                    if (kiccUsbModule != null && kiccUsbModule.isOpen()) {
                                        kiccUsbModule.UsbDisconnect();
                                    }
                                } catch (Exception e) {

                                }
                            }
                            // Runs after either 0xFB/0x11 branch, including the identity paths
                            // that did not return early.
                            util.setClearString(readbody);

                            byte [] barray = new byte[]{};
                            Arrays.fill(barray, (byte) 0xff);
                            byte [] barray2 = new byte[]{};
                            Arrays.fill(barray2, (byte) 0);
                            String karray = new String(barray);
                            String karray2 = new String(barray2);
                        }

                        break;
                }
            }
        }


    /**
     * Creates the LOG and TRLOG directories under Constants.KICC_PATH when they are not already
     * directories. The results of mkdirs are ignored.
     */
    public void MakeFolder(){
        File file = new File(Constants.KICC_PATH + "LOG");
        if( !file.isDirectory() ){
            file.mkdirs();
        }
        File file2 = new File(Constants.KICC_PATH + "TRLOG");
        if( !file2.isDirectory() ){
            file2.mkdirs();
        }
    }

    private static final int PERMISSION_STORAGE = 99;
    /**
     * Needs the runtime-permission APIs (API 23 and up). With both permissions granted it creates
     * the folders directly. Otherwise it requests both under code 99 and still tries the folders
     * at once, without waiting for the grant.
     */
    private void checkPermission() {
        int hasWriteStoragePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasReadPermission = checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED && hasReadPermission == PackageManager.PERMISSION_GRANTED) {
            MakeFolder();
        } else {
            // Shows a short toast when the system reports that a rationale should be shown, which
            // normally means the user denied the permission before.
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                Toast.makeText(this, "Read/Write external storage", Toast.LENGTH_SHORT).show();

            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_STORAGE);
            // Folder errors during an ungranted attempt are only logged. The next onResume tries
            // again through checkPermission.
            try{
                MakeFolder();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
