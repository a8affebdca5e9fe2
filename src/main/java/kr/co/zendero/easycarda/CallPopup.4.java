package kr.co.zendero.easycarda;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import kicc.module.KiccModule;

import kr.co.zendero.common.Constants;
import kr.co.zendero.common.Util;
import kr.co.zendero.ezctrl.EzCtrlSender;
import kr.co.zendero.ezctrl.ReceiverListener;
import kr.co.zendero.sign.KiccSaveBmp;
import kr.co.zendero.sign.KiccSignView;
import kr.co.zendero.usb.core.KiccUsbModule;

import org.apache.commons.lang3.StringUtils;

public class CallPopup extends Activity implements ReceiverListener {

    private static boolean startActivity;
    private Button bt_close;
    private String commType;
    private Handler delayhandler;
    private ImageView dongleSignView;
    private SharedPreferences.Editor editor;
    private EzCtrlSender ezCtrlSender;
    private KiccSignView kiccSignCanvas;
    private KiccUsbModule kiccUsbModule;
    private Intent nowIntent;
    private SharedPreferences pref;
    private SharedPreferences.Editor pref_la_editor;
    private String reqTextProcess;
    private RelativeLayout rlCashView;
    private RelativeLayout rlSignView;
    private RelativeLayout rl_callpopup_root;
    private RelativeLayout rv_sV_sign;
    private String strBarcodeData;
    private String strInput;
    private String strPrintPort;
    private String strSignFlag;
    private String strTID;
    private String strTotalAmt;
    private String strTranNo;
    private String strTranSerialNo;
    private String strTranType;
    private TextView tvAppCallHwAuth;
    private TextView tvAppCallText;
    private TextView tvAppCallTimeout;
    private TextView tvCashTimeout;
    private Util util;
    private String readcardtype = "";
    private UIHandler uiHandler = null;
    private int timeout = 0;
    private Intent resultIntent = new Intent();
    private int step = 0;
    private String posseq = "";
    private boolean rbflag = false;
    private boolean posseqflag = false;
    private boolean cashcmdflag = false;
    String signBmpData = "";

    public void onEasyCardFinish() {

        String version = "";
        try { version = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).versionName; }
        catch (PackageManager.NameNotFoundException e) { e.printStackTrace();  }

        resultIntent.putExtra("TRAN_NO", strTranNo);
        resultIntent.putExtra("TRAN_TYPE", strTranType);
        resultIntent.putExtra("STEP", String.valueOf(step));
        resultIntent.putExtra("VERSION", version);

        setResult(RESULT_OK, resultIntent);

        Bundle lastBundle = resultIntent.getExtras();
        pref_la_editor.clear().commit();
        util.savePreferencesBundle(pref_la_editor, "LASTDATA", lastBundle);
        pref_la_editor.commit();

        editor.putBoolean("calling", false);
        editor.commit();
        Intent broadCast = new Intent("kr.co.zendero.easycarda.broadcast");
        if (lastBundle != null) {
            for (String key : lastBundle.keySet()) {
                if (key != null && lastBundle.get(key) != null) // Bundle 에 값이 있는경우 broadcast
                    broadCast.putExtra(key, lastBundle.get(key).toString());
            }
        }
        sendBroadcast(broadCast);

        /*
         * 자동 UL
         */
        if (!"BC".equals(strTranType) && pref.getBoolean("AUTO_UL", false)) {
            if ("EZCTRL".equals(commType)) {
                ezCtrlSender.KReqCMD("KICC", 251, 17, 52, "01".getBytes());
            }
            else {
                kiccUsbModule.KReqCMD(251, 17, 52, "01".getBytes());
            }
        }
        util.printIntent("============= END EASYCARD-A ============", resultIntent);
        finish();
        startActivity = false;
    }

    public void onReadytoComm() {
        Log.e("EASYCARD", "onReadytoComm()");

        // ROOTING 체크
        if (util.RootingCheck() < 0) {
            resultIntent.putExtra("RESULT_CODE", "9988");
            resultIntent.putExtra("RESULT_MSG", "루팅 디바이스는 이용할 수 없습니다");
            onEasyCardFinishLAST();
            return;
        }

        if ("D".equals(strTranType.substring(0, 1))) {
            if ("".equals(getPosSeq(strTID)))
                MakePosSeq();
            else {
                posseqflag = true;
                posseq = getPosSeq(strTID);
            }
        }

        if (rbflag) {
            /* 통신취소 */
            uiHandler.sendEmptyMessageDelayed(5, 60 * 1000);
            tvAppCallText.setText("통신취소 중입니다");

            String readmsg[] = null;
            String response = new String(KiccModule.KiccRollBack(pref.getString("IP", "203.0.113.21"), Integer.parseInt(Objects.requireNonNull(pref.getString("PORT", "15700"))), 0, "KICC", Constants.KICC_PATH));
            readmsg = response.split("\\|");
            uiHandler.removeMessages(5);
            if (null == readmsg || readmsg.length < 2) {
                resultIntent.putExtra("RESULT_CODE", "9978");
                resultIntent.putExtra("RESULT_MSG", "기타오류(통신취소)");
            } else {
                if (Integer.parseInt(readmsg[0]) == 0) {
                    resultIntent.putExtra("RESULT_CODE", "9979");
                    resultIntent.putExtra("RESULT_MSG", new String("통신취소 되었습니다"));
                    try {
                        tvAppCallText.setText("통신취소 되었습니다");
                    } catch (Exception e) {
                        tvAppCallText.setText(e.toString());
                    }
                } else {
                    resultIntent.putExtra("RESULT_CODE", "9978");
                    resultIntent.putExtra("RESULT_MSG", new String(readmsg[1]));
                    try {
                        tvAppCallText.setText(new String(readmsg[1]));
                    } catch (Exception e) {
                        tvAppCallText.setText(e.toString());
                    }
                }
            }

            Runnable app_runnable1 = new Runnable() {
                @Override
                public void run() {
                    onEasyCardFinish();
                }
            };
            delayhandler.postDelayed(app_runnable1, 10);

        } else {
            Runnable app_runnable = null;

            if ("B1".equals(strTranType) || "B2".equals(strTranType)) {
                if ("B2".equals(strTranType) && strTranSerialNo != null &&  strTranSerialNo.length() > 10){ // B2 & 원거래일련번호별 취소
                    ApprovalCancelSerialno();
                } else { // B1 & B2(원거래번호 = 취소대상P번호)
                    rl_callpopup_root.setVisibility(View.INVISIBLE);
                    rlCashView.setVisibility(View.VISIBLE);
                    tvAppCallHwAuth.setVisibility(View.INVISIBLE);

                    cashcmdflag = true;

                    setCashButton();

                    uiHandler.sendEmptyMessageDelayed(13, timeout * 1000);
                    uiHandler.sendEmptyMessageDelayed(12, 1000);
                    tvCashTimeout.setText("" + timeout);
                    tvCashTimeout.setVisibility(View.VISIBLE);


                    if ("DIRECT".equals(commType)) {
                        if (kiccUsbModule != null) {
                            usbOpen();
                            uiHandler.sendEmptyMessageDelayed(0, 5 * 1000);
                        }
                    } else {
                        ezCtrlSender.KReqCMD("KICC", 251, 17, 2, "".getBytes());
                        uiHandler.sendEmptyMessageDelayed(0, 5 * 1000);
                    }
                }
            } else if ("B3".equals(strTranType) || "B4".equals(strTranType)){
                tvAppCallText.setText(reqTextProcess);
                strInput = "0100001234";
                ApprovalK();
            } else {
                if (("D4".equals(strTranType) || "Z2".equals(strTranType))
                        && strTranSerialNo != null &&  strTranSerialNo.length() > 10){ // D4,Z2 & 원거래일련번호별 취소
                    tvAppCallText.setText(reqTextProcess);
                    if (Integer.parseInt(strTotalAmt) > 50000 && !"N".equals(strSignFlag)) {
                        bt_close.setVisibility(View.GONE);
                        timeout = 20;

                        uiHandler.sendEmptyMessageDelayed(6, timeout * 1000);
                        uiHandler.sendEmptyMessageDelayed(2, 1000);
                        tvAppCallTimeout.setText("" + timeout);
                        tvAppCallTimeout.setVisibility(View.VISIBLE);

                        int signAbility = pref.getInt("SIGN", 1);
                        switch (signAbility) {
                            case 0:
                                //Do not Sign
                                app_runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        ApprovalCancelSerialno();
                                    }
                                };
                                delayhandler.postDelayed(app_runnable, 300);
                                break;
                            case 1:
                                rlSignView.setVisibility(View.VISIBLE);
                                kiccSignCanvas.setVisibility(View.VISIBLE);
                                dongleSignView.setVisibility(View.GONE);
                                KiccSignView.SetOnSignCb(new KiccSignView.OnSignCb() {
                                    @Override
                                    public void SignComplete() {
                                        File file2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.KICC_SIGN_FILENAME);
                                        file2.mkdirs();
                                        kiccSignCanvas.setDrawingCacheEnabled(true);
                                        KiccSaveBmp.Image2Kiccbmp(kiccSignCanvas.getDrawingCache(), Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME);
                                        kiccSignCanvas.setDrawingCacheEnabled(false);
                                        rlSignView.setVisibility(View.GONE);
                                        try {
                                            signBmpData = ImageProcess.getBitmap(Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME);
                                        } catch (NullPointerException e) {
                                            Log.e("EASYCARD", "bmp to data error_" + e.toString());
                                            e.printStackTrace();
                                        }
                                        Runnable app_runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                ApprovalCancelSerialno();
                                            }
                                        };
                                        delayhandler.postDelayed(app_runnable, 500);
                                    }

                                    @Override
                                    public void SignStart() {
                                        uiHandler.removeMessages(6);
                                        uiHandler.removeMessages(2);
                                        tvAppCallTimeout.setText("0");
                                        tvAppCallTimeout.setVisibility(View.GONE);
                                    }
                                });
                                break;
                            case 2:
                                rlSignView.setVisibility(View.VISIBLE);
                                rv_sV_sign.setVisibility(View.GONE);
                                kiccSignCanvas.setVisibility(View.GONE);
                                dongleSignView.setVisibility(View.GONE);

                                if ("DIRECT".equals(commType)) {
                                    if (kiccUsbModule != null && !kiccUsbModule.isOpen()) {
                                        Log.e("EASYCARD", "onReadytoComm()");
                                        app_runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                if (kiccUsbModule != null) {
                                                    usbOpen();
                                                    uiHandler.sendEmptyMessageDelayed(0, 5 * 1000);
                                                }
                                            }
                                        };
                                        delayhandler.postDelayed(app_runnable, 300);
                                    }
                                    break;
                                }
                                String cur_date = new SimpleDateFormat("yyMMddHHmmss", Locale.KOREA).format(new Date());
                                String barcode_data = "2104000200" + StringUtils.rightPad(strTotalAmt, 9, " ") + StringUtils.rightPad(strTID, 8, "0") + cur_date + cur_date;
                                ezCtrlSender.KReqCMD("KICC", 170, 0, 0, barcode_data.getBytes());
                                break;
                        }
                    } else { // 50000원 이하이거나 서명Flag 가 N 인 경우
                        app_runnable = new Runnable() {
                            @Override
                            public void run() {
                                ApprovalCancelSerialno();
                            }
                        };
                        delayhandler.postDelayed(app_runnable, 300);
                    }
                    return;
                }

                if ("CR".equals(strTranType)) {
                    ReqCmd();
                } else {
                    if ("D1".equals(strTranType) && strBarcodeData != null && strBarcodeData.length() > 10) {
                        tvAppCallText.setText(reqTextProcess);
                        app_runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (!"N".equals(strSignFlag) && Integer.parseInt(strTotalAmt) > 50000 ) { // 서명Flag 가 N이 아니고 5만원 초과인 경우
                                    int signAbility = pref.getInt("SIGN", 1);
                                    switch (signAbility) {
                                        case 0:
                                            //Do not sign
                                            ApprovalB();
                                            break;
                                        case 1:
                                            timeout = 20;
                                            uiHandler.sendEmptyMessageDelayed(6, timeout * 1000);
                                            uiHandler.sendEmptyMessageDelayed(2, 1000);
                                            tvAppCallTimeout.setText("" + timeout);
                                            tvAppCallTimeout.setVisibility(View.VISIBLE);

                                            rlSignView.setVisibility(View.VISIBLE);

                                            kiccSignCanvas.setVisibility(View.VISIBLE);
                                            dongleSignView.setVisibility(View.GONE);

                                            KiccSignView.SetOnSignCb(new KiccSignView.OnSignCb() {
                                                @Override
                                                public void SignComplete() {
                                                    File file2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.KICC_SIGN_FILENAME);
                                                    file2.mkdirs();
                                                    kiccSignCanvas.setDrawingCacheEnabled(true);
                                                    KiccSaveBmp.Image2Kiccbmp(kiccSignCanvas.getDrawingCache(), Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME);
                                                    kiccSignCanvas.setDrawingCacheEnabled(false);
                                                    rlSignView.setVisibility(View.GONE);
                                                    try {
                                                        signBmpData = ImageProcess.getBitmap(Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME);
                                                    } catch (NullPointerException e) {
                                                        Log.e("EASYCARD", "bmp to data error_" + e.toString());
                                                        e.printStackTrace();
                                                    }
                                                    Runnable app_runnable = new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ApprovalB();
                                                        }
                                                    };
                                                    delayhandler.postDelayed(app_runnable, 500);
                                                }

                                                @Override
                                                public void SignStart() {
                                                    uiHandler.removeMessages(6);
                                                    uiHandler.removeMessages(2);
                                                    tvAppCallTimeout.setText("0");
                                                    tvAppCallTimeout.setVisibility(View.GONE);
                                                }
                                            });
                                            break;
                                        case 2:
                                            rlSignView.setVisibility(View.VISIBLE);
                                            rv_sV_sign.setVisibility(View.GONE);
                                            kiccSignCanvas.setVisibility(View.GONE);
                                            dongleSignView.setVisibility(View.GONE);
                                            String cur_date = new SimpleDateFormat("yyMMddHHmmss", Locale.KOREA).format(new Date());
                                            String barcode_data2 = "2004000200" + StringUtils.rightPad(strTotalAmt, 9, " ") + StringUtils.rightPad(strTID, 8, "0") + cur_date + cur_date;
                                            uiHandler.removeMessages(6);
                                            if ("EZCTRL".equals(commType)) {
                                                step = 5;
                                                readcardtype = "B";
                                                uiHandler.removeMessages(6);
                                                uiHandler.removeMessages(2);
                                                timeout = 20;
                                                uiHandler.sendEmptyMessageDelayed(6, timeout * 1000);
                                                uiHandler.sendEmptyMessageDelayed(2, 1000);
                                                tvAppCallTimeout.setText("" + timeout);
                                                tvAppCallTimeout.setVisibility(View.VISIBLE);
                                                uiHandler.sendEmptyMessageDelayed(8, timeout * 1000);
                                                ezCtrlSender.KReqCMD("KICC", 170, 0, 0, barcode_data2.getBytes());
                                            } else {
                                                if (kiccUsbModule != null && !kiccUsbModule.isOpen()) {
                                                    Runnable run = new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Log.e("EASYCARD", "onReadytoComm()");
                                                            if (kiccUsbModule != null) {
                                                                usbOpen();
                                                                uiHandler.sendEmptyMessageDelayed(0, 5 * 1000);
                                                            }
                                                        }
                                                    };
                                                    delayhandler.postDelayed(run, 300);
                                                }
                                            }
                                            break;
                                    }
                                } else {
                                    ApprovalB();
                                }
                            }
                        };
                        delayhandler.postDelayed(app_runnable, 300);
                        return;
                    }
                    if ("PT".equals(strTranType) && nowIntent.getByteArrayExtra("PRINT_DATA") != null) {
                        if ("EZCTRL".equals(commType)) {
                            strPrintPort = "KICC";
                            try {
                                if (nowIntent.getStringExtra("PRINT_PORT") != null
                                        && !"".equals(nowIntent.getStringExtra("PRINT_PORT"))) {
                                    strPrintPort = nowIntent.getStringExtra("PRINT_PORT");
                                }
                            } catch (Exception e) {
                                strPrintPort = "KICC";
                            }

                            uiHandler.removeMessages(0);

                            app_runnable = new Runnable() {
                                @Override
                                public void run() {
                                    ezCtrlSender.KSendRS232(strPrintPort, nowIntent.getByteArrayExtra("PRINT_DATA"));
                                }
                            };
                            delayhandler.postDelayed(app_runnable, 500);
                            uiHandler.sendEmptyMessage(7);
                        } else {
                            if (kiccUsbModule != null && !kiccUsbModule.isOpen()) {
                                app_runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (kiccUsbModule != null) {
                                            usbOpen();
                                            uiHandler.sendEmptyMessageDelayed(0, 5 * 1000);
                                        }
                                    }
                                };
                                delayhandler.postDelayed(app_runnable, 300);
                            }
                        }
                    } else if ("EZCTRL".equals(commType)) {
                        ezCtrlSender.KReqCMD("KICC", 251, 17, 2, "".getBytes());
                        uiHandler.sendEmptyMessageDelayed(0, 5 * 1000);
                    } else {
                        if (kiccUsbModule != null && !kiccUsbModule.isOpen()) {

                            app_runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (kiccUsbModule != null) {
                                        usbOpen();
                                        uiHandler.sendEmptyMessageDelayed(0, 5 * 1000);
                                    }
                                }
                            };
                            delayhandler.postDelayed(app_runnable, 300);
                        }
                    }
                }
            }
        }
    }

}
