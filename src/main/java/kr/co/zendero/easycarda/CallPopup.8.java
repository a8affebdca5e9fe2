package kr.co.zendero.easycarda;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import kicc.module.KiccSignModule;

import kr.co.zendero.common.Constants;
import kr.co.zendero.common.Util;
import kr.co.zendero.ezctrl.ReceiverListener;
import kr.co.zendero.sign.KiccSaveBmp;
import kr.co.zendero.sign.KiccSignView;
import kr.co.zendero.usb.core.KiccUsbModule;

import org.apache.commons.lang3.StringUtils;

/**
 * Popup activity that drives a USB card reader through one request and leaves RESULT_CODE and
 * RESULT_MSG in resultIntent. step tracks progress: 2 after the integrity check, 3 after device
 * information, 4 after a masked card number and 5 once card data is taken for approval.
 */
public class CallPopup extends Activity implements ReceiverListener {

    private ImageView iv_card;

    private Button bt_close;
    private Intent resultIntent = new Intent();

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private Util util;

    private ImageView ivAppCallBg;
    private TextView tvAppCallText;
    private ImageView dongleSignView;
    private RelativeLayout rlSignView;
    private TextView textView_sign_txt;
    private RelativeLayout rv_sV_sign;
    private KiccSignView kiccSignCanvas;

    private TextView tvAppCallIntig;
    private TextView tvAppCallTimeout;
    private TextView tvAppCallSwAuth;
    private TextView tvAppCallHwAuth;

    private Handler delayhandler;

    private String strTranType;
    private String strInput;
    private String strTID;
    private String strTimeout;
    private String strTranSerialNo;
    private String strSignFlag;
    private String strTotalAmt;
    private String strFallbackFlag;
    private String reqTextSign;
    private String reqTextFallback;
    private String reqTextProcess;
    private RelativeLayout rlCashView;

    private byte[] carddata;

    private byte[] barcodedata;
    private byte[] cashdata;


    private RelativeLayout rl_callpopup_root;

    /**
     * timeout is in seconds and is multiplied by 1000 wherever a message is scheduled.
     */
    private int timeout = 0;
    private int step = 0;
    /**
     * approvalflag is set just before an error finish is scheduled.
     */
    private boolean approvalflag = false;
    private boolean cardcmdflag = false;
    /**
     * titCardInput is set once a card-in event arrives while TIT is on, and it changes the F3 text
     * and the FF handling.
     */
    private boolean titCardInput = false;
    private KiccUsbModule kiccUsbModule;
    private UIHandler uiHandler = null;

    String signBmpData = "";
    private String emvdata = "";

    private String dongleflag= "";
    private String readcardtype ="";

    /**
     * Parses reader frames that arrive with what 1 and a byte array in obj, and drives the
     * transaction forward through step. The activity is reached through a WeakReference for the
     * mActivity.get() calls.
     */
    private class packetHandler extends Handler {
        private final WeakReference<CallPopup> mActivity;

        public packetHandler(CallPopup activity){
            mActivity = new WeakReference<CallPopup>(activity);
        }
        @Override
        public void handleMessage(Message msg) {

            // Both formats give fixed-width digits in the Korean locale. The 12-digit yyMMddHHmmss
            // form goes into reader signature requests.
            SimpleDateFormat formatter = new SimpleDateFormat( "yyyyMMddHHmmss", Locale.KOREA );
            SimpleDateFormat formatter2 = new SimpleDateFormat( "yyMMddHHmmss", Locale.KOREA );

            String strCurrentTime = null;
            String strCurrentTime2 = null;

            Date currentTime = new Date();

            byte pData[] = (byte[]) msg.obj;
            String strBuffer = util.ByteArrayToHex( pData );
            strCurrentTime = formatter.format(currentTime);
            strCurrentTime2 = formatter2.format(currentTime);
            if (msg.what == 1) {
                byte[] pStr;
                int pLen = 0;

                String szCmd = "";
                String szGcd = "";
                String szJcd = "";
                String temp;
                String temp2;

                try{
                    // The frame arrives as hex text, two characters per byte. pStr keeps only the
                    // payload, dropping 14 hex characters (7 bytes) of header and 6 (3 bytes) of
                    // trailer. A 12-byte frame gives 24 characters and a 4-character payload. A
                    // frame under 20 hex characters makes the array size negative, which throws
                    // into the catch, so nothing is handled.
                    pStr = new byte[strBuffer.length()-20];
                    Arrays.fill(pStr, (byte)0);
                    // pStr holds uppercase hex digits as ASCII, not decoded bytes. Every offset
                    // into new String(pStr) below counts hex characters, two per payload byte.
                    System.arraycopy(strBuffer.substring(14, strBuffer.length()-6).toUpperCase().getBytes(), 0, pStr, 0, strBuffer.length()-20);
                }catch (Exception ex) {
                    return;
                }

                if (strBuffer.length() < 14) {
                    return;
                } else {
                    // Command, group and job codes are frame bytes 4, 5 and 6, each parsed from
                    // two hex characters base 16 into 0 to 255.
                    szCmd = strBuffer.substring(8, 10).toUpperCase();
                    szGcd = strBuffer.substring(10, 12).toUpperCase();
                    szJcd = strBuffer.substring(12, 14).toUpperCase();
                }

                int cmd = Integer.parseInt(szCmd,16);
                int gcd = Integer.parseInt(szGcd,16);
                int jcd = Integer.parseInt(szJcd,16);

                temp = "\n==========================\nCMD : 0x" + szCmd + "\n";
                temp += "GCD : 0x" + szGcd + "\n";
                temp += "JCD : 0x" + szJcd + "\n";
                temp += "==========================";

                // Every frame cancels pending UI messages 0 to 8, so a timer armed for an earlier
                // reply cannot fire after the state has moved on. Branches below arm again the
                // ones they need.
                uiHandler.removeMessages(0);
                uiHandler.removeMessages(1);
                uiHandler.removeMessages(2);
                uiHandler.removeMessages(3);
                uiHandler.removeMessages(4);
                uiHandler.removeMessages(5);
                uiHandler.removeMessages(6);
                uiHandler.removeMessages(7);
                uiHandler.removeMessages(8);

                switch (cmd) {
                    case 0xFB:
                        switch (gcd) {
                            case 0x11:
                                switch (jcd) {
                                    case 0x02: {
                                        temp = new String(pStr).substring(0, 2);
                                        if ( temp.equals("F0") ) {
                                            temp = new String(util.HexToByteArray(
                                                    new String(pStr).substring(2, 4)));
                                        } else if ( temp.equals("00") ) {
                                            // device information fields, decoded but not used
                                            new String(util.HexToByteArray(new String(pStr).substring(2, 10)));
                                            new String(util.HexToByteArray(new String(pStr).substring(10, 18)));
                                            new String(util.HexToByteArray(new String(pStr).substring(18, 42)));
                                            new String(util.HexToByteArray(new String(pStr).substring(42, 46)));
                                            // Two decimal digits at payload characters 50 to 52
                                            // must be at least 1. Otherwise the device reply is
                                            // dropped and the flow stays at its current step.
                                            if (Integer.parseInt(new String(pStr).substring(50, 52)) < 1) {
                                                return;
                                            }
                                            String hwversion = new String(util.HexToByteArray(new String(pStr).substring(92)));
                                            mActivity.get().tvAppCallSwAuth.setText("S/W : ##EASYCARD-A0002");
                                            mActivity.get().tvAppCallHwAuth.setText("H/W : ".concat(hwversion));
                                            // Step 3 means device information has arrived; the
                                            // transaction branch below starts from here.
                                            step = 3;
                                            // A B2, D4 or Z2 request whose serial number is longer
                                            // than 10 characters is a cancel by serial number and
                                            // skips card reading. D4 with a shorter or missing
                                            // serial falls through to the reading branch below.
                                            if (("B2".equals(strTranType) || "D4".equals(strTranType) || "Z2".equals(strTranType))
                                                    && strTranSerialNo != null && strTranSerialNo.length() > 10) {
                                                // cancel by transaction serial number
                                                bt_close.setVisibility(View.GONE);
                                                // A signature is collected for D or Z types above
                                                // 50000 unless strSignFlag is "N". Otherwise the
                                                // cancel goes out at once. strTotalAmt must be
                                                // decimal digits or parseInt throws, and strTranType
                                                // must be non-empty for substring.
                                                if(Integer.parseInt(strTotalAmt) > 50000 && ("D".equals(strTranType.substring(0,1)) || "Z".equals(strTranType.substring(0,1)) ) && !"N".equals(strSignFlag)){
                                                    // The signature window is 20 seconds. Message 6 is
                                                    // due at the end, and message 2 is first posted
                                                    // after one second while the remaining seconds are
                                                    // shown.
                                                    timeout = 20;
                                                    uiHandler.sendEmptyMessageDelayed(6, timeout*1000);
                                                    uiHandler.sendEmptyMessageDelayed(2, 1000);
                                                    tvAppCallTimeout.setText(timeout+"");
                                                    tvAppCallTimeout.setVisibility(View.VISIBLE);
                                                    // SIGN picks the signature source and defaults to 1.
                                                    // 0 skips capture, 1 draws on kiccSignCanvas, and 2
                                                    // asks the reader to capture it. The reader's
                                                    // signature reply is handled in case 0xAA.
                                                    int signtype = pref.getInt("SIGN", 1);
                                                    if(signtype==0){
                                                        ApprovalCancelSerialno();
                                                    } else if(signtype==1){
                                                        rlSignView.setVisibility(View.VISIBLE);
                                                        kiccSignCanvas.setVisibility(View.VISIBLE);
                                                        dongleSignView.setVisibility(View.GONE);
                                                        KiccSignView.SetOnSignCb(new KiccSignView.OnSignCb() {
                                                            @Override
                                                            public void SignStart() {
                                                                // Once drawing starts, messages 6 and 2 are
                                                                // cancelled, so the 20-second limit no longer
                                                                // applies.
                                                                uiHandler.removeMessages(6);
                                                                uiHandler.removeMessages(2);
                                                                tvAppCallTimeout.setText("0");
                                                                tvAppCallTimeout.setVisibility(View.GONE);
                                                            }

                                                            @Override
                                                            public void SignComplete() {
                                                                // The canvas is saved as a bitmap file and read back
                                                                // into signBmpData. On NullPointerException
                                                                // signBmpData keeps its earlier value, which starts
                                                                // as "".
                                                                File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.KICC_SIGN_FILENAME);
                                                                path.mkdirs();
                                                                kiccSignCanvas.setDrawingCacheEnabled(true);
                                                                KiccSaveBmp.Image2Kiccbmp( kiccSignCanvas.getDrawingCache(), Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME );
                                                                kiccSignCanvas.setDrawingCacheEnabled(false);
                                                                rlSignView.setVisibility(View.GONE);

                                                                try {
                                                                    signBmpData = ImageProcess.getBitmap(Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME);  // 사인패드 bmp data
                                                                }catch( NullPointerException e ){
                                                                    Log.e( "appdebug", "bmp to data error_" + e.toString() );
                                                                    e.printStackTrace();
                                                                }

                                                                delayhandler.postDelayed( new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        ApprovalCancelSerialno();
                                                                    }
                                                                }, 500);
                                                            }
                                                        });
                                                    } else if(signtype==2){
                                                        rlSignView.setVisibility(View.VISIBLE);
                                                        rv_sV_sign.setVisibility(View.GONE);
                                                        kiccSignCanvas.setVisibility(View.GONE);
                                                        dongleSignView.setVisibility(View.GONE);
                                                        // The reader signature request is this fixed prefix,
                                                        // then the amount right-padded with spaces to 9,
                                                        // then the TID right-padded with '0' to 8, then the
                                                        // 12-digit yyMMddHHmmss time twice. Amount "60000"
                                                        // becomes "60000    " and TID "1234567" becomes
                                                        // "12345670". rightPad never shortens longer values.
                                                        String sndmsg = "2104000200";
                                                        sndmsg += StringUtils.rightPad(strTotalAmt, 9, " ");
                                                        sndmsg += StringUtils.rightPad(strTID, 8, "0");
                                                        sndmsg += strCurrentTime2;
                                                        sndmsg += strCurrentTime2;
                                                        final String finalsndmsg = sndmsg;
                                                        uiHandler.removeMessages(6);
                                                        uiHandler.removeMessages(2);
                                                        // Message 8 is scheduled with timeout before timeout
                                                        // is reset to 20. On this path timeout already holds
                                                        // 20 from the line above.
                                                        uiHandler.sendEmptyMessageDelayed( 8, timeout*1000 );
                                                        timeout = 20;
                                                        uiHandler.sendEmptyMessageDelayed( 6, timeout*1000 );
                                                        uiHandler.sendEmptyMessageDelayed( 2, 1000 );
                                                        tvAppCallTimeout.setText(timeout+"");
                                                        tvAppCallTimeout.setVisibility(View.VISIBLE);
                                                        delayhandler.postDelayed( new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                kiccUsbModule.KReqCMD(0xAA, 0, 0, finalsndmsg.getBytes());
                                                            }
                                                        }, 100);
                                                    }
                                                }else{
                                                    ApprovalCancelSerialno();
                                                }
                                            } else if ("D1".equals(strTranType) || "D2".equals(strTranType) || "D4".equals(strTranType)
                                                    || "M".equals(strTranType.substring(0, 1)) || "S".equals(strTranType.substring(0, 1))
                                                    || "TR".equals(strTranType)) {
                                                if ("SR".equals(strTranType)) {
                                                    uiHandler.removeMessages(0);
                                                    tvAppCallText.setText(reqTextSign);
                                                    textView_sign_txt.setText(reqTextSign);
                                                    // cardcmdflag lets later 0x20 replies past their
                                                    // early return.
                                                    cardcmdflag = true;
                                                    int signtype = pref.getInt("SIGN", 1);
                                                    if (signtype == 0 || signtype == 1) {
                                                        rlSignView.setVisibility(View.VISIBLE);
                                                        kiccSignCanvas.setVisibility(View.VISIBLE);
                                                        dongleSignView.setVisibility(View.GONE);
                                                        KiccSignView.SetOnSignCb(new KiccSignView.OnSignCb() {
                                                            @Override
                                                            public void SignStart() {
                                                                uiHandler.removeMessages(6);
                                                                uiHandler.removeMessages(2);
                                                                tvAppCallTimeout.setText("0");
                                                                tvAppCallTimeout.setVisibility(View.GONE);
                                                            }

                                                            @Override
                                                            public void SignComplete() {
                                                                File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.KICC_SIGN_FILENAME);
                                                                path.mkdirs();
                                                                kiccSignCanvas.setDrawingCacheEnabled(true);
                                                                KiccSaveBmp.Image2Kiccbmp( kiccSignCanvas.getDrawingCache(), Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME );
                                                                kiccSignCanvas.setDrawingCacheEnabled(false);
                                                                rlSignView.setVisibility(View.GONE);

                                                                try {
                                                                    signBmpData = ImageProcess.getBitmap(Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME);  // 사인패드 bmp data
                                                                }catch( NullPointerException e ){
                                                                    Log.e( "appdebug", "bmp to data error_" + e.toString() );
                                                                    e.printStackTrace();
                                                                }

                                                                delayhandler.postDelayed( new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // For SR the flow continues through message 11, with
                                                                        // message 3 cancelled first so it cannot fire
                                                                        // afterwards.
                                                                        dongleSignView.setVisibility(View.GONE);
                                                                        uiHandler.removeMessages(3);
                                                                        uiHandler.sendEmptyMessage(11);
                                                                    }
                                                                }, 500);
                                                            }
                                                        });
                                                    } else if (signtype == 2) {
                                                        ivAppCallBg.setImageResource(R.drawable.background_notext);
                                                        rlSignView.setVisibility(View.VISIBLE);
                                                        rv_sV_sign.setVisibility(View.GONE);
                                                        kiccSignCanvas.setVisibility(View.GONE);
                                                        dongleSignView.setVisibility(View.GONE);
                                                        String strdate = new SimpleDateFormat( "yyMMddHHmmss", Locale.KOREA ).format(new Date());
                                                        String sndmsg = "2004000200";
                                                        sndmsg += StringUtils.rightPad(strTotalAmt, 9, " ");
                                                        sndmsg += StringUtils.rightPad(strTID, 8, "0");
                                                        sndmsg += strdate;
                                                        sndmsg += strdate;
                                                        uiHandler.removeMessages(6);
                                                        uiHandler.removeMessages(2);
                                                        // Message 8 takes the timeout value held before this
                                                        // branch; only afterwards is timeout set to 20.
                                                        uiHandler.sendEmptyMessageDelayed( 8, timeout*1000 );
                                                        timeout = 20;
                                                        uiHandler.sendEmptyMessageDelayed( 6, timeout*1000 );
                                                        uiHandler.sendEmptyMessageDelayed( 2, 1000 );
                                                        tvAppCallTimeout.setText(timeout+"");
                                                        tvAppCallTimeout.setVisibility(View.VISIBLE);
                                                        kiccUsbModule.KReqCMD(0xAA, 0, 0, sndmsg.getBytes());
                                                    }
                                                } else {
                                                    CmdReading();
                                                }
                                            } else if (("B1".equals(strTranType) || "B2".equals(strTranType)) && pref.getInt("SIGN", 1) == 2) {
                                                // cash receipt: identification number input
                                                rlCashView.setVisibility(View.VISIBLE);
                                                setCashButton();
                                                try {
                                                    // The reader prompt text is sent as EUC-KR bytes.
                                                    kiccUsbModule.KReqCMD(0xC3, 0, 0, "#0113식별번호 입력".getBytes("EUC-KR"));
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    // On this event the text is cleared. With TIT on, the card
                                    // counts as inserted and timers 1 and 2 stop. Before step 2
                                    // device information is requested again, at step 2 reading
                                    // starts, and from step 3 on nothing more happens.
                                    case 0x09:
                                        mActivity.get().tvAppCallText.setText("");
                                        mActivity.get().tvAppCallTimeout.setVisibility(View.GONE);
                                        if(pref.getBoolean("TIT", false)){
                                            titCardInput = true;
                                            uiHandler.removeMessages(2);
                                            uiHandler.removeMessages(1);
                                        }
                                        if (step < 2) {
                                            if (kiccUsbModule!=null)
                                                kiccUsbModule.KReqCMD(0xFB, 0x11, 0x02, null);
                                        } else if (step < 3) {
                                            CmdReading();
                                        }
                                        break;
                                    case 0x20:
                                        // Until cardcmdflag is set, a 0x20 reply only polls device
                                        // information again. Message 0 is armed for 3 s at step 2
                                        // or 5 s at step 1; other steps do nothing.
                                        if (!cardcmdflag) {
                                            if (step == 2) {
                                                uiHandler.sendEmptyMessageDelayed(0, 3000);
                                                if (kiccUsbModule != null)
                                                    kiccUsbModule.KReqCMD(0xFB, 0x11, 0x02, null);
                                            } else if (step == 1) {
                                                uiHandler.sendEmptyMessageDelayed(0, 5000);
                                                if (kiccUsbModule != null)
                                                    kiccUsbModule.KReqCMD(0xFB, 0x11, 0x02, null);
                                            }
                                            return;
                                        }
                                        // readcardtype is the decoded second payload byte, and "B"
                                        // later routes approval to ApprovalB.
                                        if (pStr.length > 3) {
                                            temp = new String(util.HexToByteArray(
                                                    new String(pStr).substring(2, 4)));

                                            readcardtype = temp;
                                        }
                                        mActivity.get().tvAppCallText.setVisibility(View.VISIBLE);
                                        mActivity.get().iv_card.setVisibility(View.GONE);
                                        mActivity.get().tvAppCallText.setText("");
                                        mActivity.get().tvAppCallTimeout.setVisibility(View.GONE);
                                        // The first payload byte, as two hex characters, is the
                                        // result code. F0 only builds a reader type label, F2 and
                                        // F4 prompt and read again, F3 handles fallback, F5 shows
                                        // a message, FF is an error, and 00 and 02 carry card
                                        // data.
                                        temp = new String(pStr).substring(0, 2);
                                        if ( temp.equals("F0") ) {
                                            //  Success
                                            temp = new String(util.HexToByteArray(
                                                    new String(pStr).substring(2, 4)));
                                            String readertype;
                                            if (temp.equals("1"))
                                                readertype = "Limited(1)";
                                            else if (temp.equals("2"))
                                                readertype = "Limited(2)";
                                            else if (temp.equals("3"))
                                                readertype = "Adevanced(3)";
                                            else
                                                readertype = "";

                                        } else if ( temp.equals("F2") ) {
                                            mActivity.get().tvAppCallText.setText("IC 카드를 다시 꽂아 주세요");
                                            CmdReading();
                                        } else if ( temp.equals("F3") ) {
                                            //  IC 카드일 경우 Fallback 불가
                                            if (pref.getBoolean("AUTO_UL",false)) {
                                                // With AUTO_UL on, the reader is first sent 0xFB
                                                // 0x11 0x34 with "01".
                                                kiccUsbModule.KReqCMD(0xFB, 0x11, 0x34, "01".getBytes());
                                            }
                                            // When fallback is not allowed the transaction fails
                                            // with 9969. The reader gets 0xF6 if it is open,
                                            // approvalflag is set, and the popup finishes one
                                            // second later.
                                            if("N".equals(strFallbackFlag)) {
                                                if (kiccUsbModule!=null && kiccUsbModule.isOpen()) {
                                                    kiccUsbModule.KReqCMD(0xF6, 0, 0, null);
                                                }
                                                mActivity.get().tvAppCallText.setText("IC카드 리딩 실패");
                                                resultIntent.putExtra("RESULT_CODE", "9969");
                                                resultIntent.putExtra("RESULT_MSG", "IC카드 리딩 실패(FALLBACK허용안함)");
                                                approvalflag = true;
                                                delayhandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (kiccUsbModule!=null)
                                                            onEasyCardFinishLAST();
                                                    }
                                                }, 1000);
                                                return;
                                            }
                                            try {
                                                if (reqTextFallback != null && !reqTextFallback.isEmpty())
                                                    mActivity.get().tvAppCallText.setText(reqTextFallback);
                                                else {
                                                    if(titCardInput)
                                                        mActivity.get().tvAppCallText.setText("IC 실패, 카드를 뽑아주세요.");
                                                    else
                                                        mActivity.get().tvAppCallText.setText(new String(util.HexToByteArray(new String(pStr).substring(2)),"EUC-KR"));
                                                }
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            // The fallback wait is strTimeout seconds, or 30 if it
                                            // is null or not a number. "45" schedules message 1
                                            // after 45000 ms.
                                            try{
                                                timeout = Integer.parseInt(strTimeout);
                                            }catch (Exception e){
                                                timeout = 30;
                                            }
                                            if(kiccUsbModule!=null) {
                                                uiHandler.removeMessages(1);
                                                uiHandler.removeMessages(2);
                                                uiHandler.sendEmptyMessageDelayed(1, timeout * 1000);
                                                uiHandler.sendEmptyMessageDelayed(2, 1000);
                                            }
                                        } else if ( temp.equals("F4") ) {
                                            mActivity.get().tvAppCallText.setText("IC 카드로 거래해주세요");
                                            CmdReading();
                                        } else if ( temp.equals("F5") ) {

                                            // This compares the raw hex characters of the second
                                            // byte, not decoded text, and "03" does nothing.
                                            switch (new String(pStr).substring(2, 4)) {
                                                case "02":
                                                    // 카드를 다시 읽어주세요.
                                                    mActivity.get().tvAppCallText.setText("카드를 다시 읽어주세요.");
                                                    CmdReading();
                                                    break;
                                                case "03":
                                                    break;
                                                default:
                                                    try {
                                                        mActivity.get().tvAppCallText.setText(new String(util.HexToByteArray(
                                                                new String(pStr).substring(4)),"EUC-KR"));
                                                    } catch (UnsupportedEncodingException e) {
                                                        e.printStackTrace();
                                                    }
                                                    CmdReading();
                                                    break;
                                            }
                                        } else if ( temp.equals("FF") ) {
                                            String strMsg = "";
                                            byte[] code;
                                            if (new String(pStr).length() > 2) {
                                                try {
                                                    code = util.HexToByteArray(
                                                            new String(pStr).substring(2));
                                                    strMsg = new String(code, "EUC-kR");
                                                    mActivity.get().tvAppCallText.setText(strMsg);
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                                // With TIT on and no card inserted yet, an FF error
                                                // does not end the transaction. Step drops back to 2
                                                // and the user is asked to insert the card.
                                                if (!titCardInput && pref.getBoolean("TIT", false) ) {
                                                    tvAppCallTimeout.setVisibility(View.VISIBLE);
                                                    tvAppCallText.setText( "카드를 넣어주세요." ) ;
                                                    step = 2;
                                                } else {
                                                    // Otherwise result 9997 carries the reader message.
                                                    // 0xF6 goes out after 10 ms and the popup finishes
                                                    // after 1000 ms, so the command comes before the
                                                    // finish.
                                                    resultIntent.putExtra("RESULT_CODE", "9997");
                                                    resultIntent.putExtra("RESULT_MSG", strMsg);
                                                    if (kiccUsbModule!=null && kiccUsbModule.isOpen()) {
                                                        if (pref.getBoolean("AUTO_UL",false)) {
                                                            kiccUsbModule.KReqCMD(0xFB, 0x11, 0x34, "01".getBytes());
                                                        }
                                                        delayhandler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                kiccUsbModule.KReqCMD(0xF6, 0, 0, null);
                                                            }
                                                        }, 10);
                                                    }
                                                    approvalflag = true;
                                                    delayhandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            onEasyCardFinishLAST();
                                                        }
                                                    }, 1000);
                                                }
                                            }
                                        } else if ( temp.equals("00") ) {
                                            // Once step reaches 5 a card result has been taken, so
                                            // later "00" or "02" replies are ignored. Replies are
                                            // also dropped until cardcmdflag is set.
                                            if (step >= 5) {
                                                return;
                                            }
                                            if (!cardcmdflag) {
                                                return;
                                            }
                                            step = 4;
                                            // pLen is read as four decimal digits even though it
                                            // sits in hex text. It counts payload bytes, so the
                                            // payload spans pLen*2 characters from offset 18. With
                                            // "0050" the payload is 100 characters.
                                            pLen = Integer.parseInt(new String(pStr).substring(14, 18));
                                            if (pLen > 0) {
                                                temp = new String(pStr).substring(18, 18 + pLen * 2);
                                                // The first four payload characters are again a
                                                // decimal byte count. ldatalen bytes of card data
                                                // follow them.
                                                int ldatalen = Integer.parseInt(temp.substring(0, 4));
                                                String ldataraw;
                                                byte[] ldata;
                                                if (ldatalen > 0) {
                                                    ldataraw = new String(util.HexToByteArray(new String(temp).substring(4, 4+(ldatalen*2))));
                                                    int startidx = 0;
                                                    // The copy starts just past the hex marker 323A
                                                    // (four characters, two bytes), or at 0 when the
                                                    // marker is absent. It ends at the 3D marker or at
                                                    // ldatalen*2. With 323A at 6 and 3D at 42, start is
                                                    // 10 and end is 42, giving 16 bytes. If the end does
                                                    // not lie after the start, the full ldatalen*2 is
                                                    // used.
                                                    startidx = temp.indexOf("323A");
                                                    if (startidx >= 0)
                                                        startidx = startidx+4;
                                                    else
                                                        startidx = 0;
                                                    int endidx = 0;
                                                    endidx = temp.indexOf("3D");
                                                    if (endidx < 0)
                                                        endidx = ldatalen*2;
                                                    if(startidx>=endidx)
                                                        endidx = ldatalen*2;
                                                    int datashortintval = (endidx-startidx)/2;
                                                    ldata = new byte[datashortintval];
                                                    Arrays.fill(ldata, (byte)0);
                                                    System.arraycopy(util.HexToByteArray(new String(temp).substring(startidx, endidx)), 0, ldata, 0, datashortintval);
                                                    ldataraw = ldataraw.substring(ldataraw.indexOf("#") + 1);
                                                    ldataraw = ldataraw.substring(ldataraw.indexOf("#") + 1);
                                                    // mask the middle of the card number
                                                    if ( ldata.length >= 12 ) {
                                                        Arrays.fill(ldata, 6, 12, (byte)0x2A);
                                                    }
                                                    mActivity.get().tvAppCallText.setText(reqTextProcess);

                                                    util.setClearString(ldata);
                                                    char[] ldata1 = new char[temp.length()];
                                                    Arrays.fill(ldata1, '\u00ff');
                                                    char[] ldata2 = new char[temp.length()];
                                                    Arrays.fill(ldata2, '\0');
                                                    new String(ldata1);
                                                    new String(ldata2);
                                                }
                                            }
                                        } else if ( temp.equals("02") ) {
                                            if (step >= 5) {
                                                return;
                                            }
                                            if (!cardcmdflag) {
                                                return;
                                            }
                                            // Step 5 is set before parsing, so a repeated "02"
                                            // reply returns early instead of starting a second
                                            // approval.
                                            step = 5;
                                            mActivity.get().tvAppCallText.setText(reqTextProcess);

                                            // Four payload bytes decode to text, and its first
                                            // three characters become dongleflag. The first letter
                                            // decides the barcode copy below.
                                            temp = new String(util.HexToByteArray(
                                                    new String(pStr).substring(2, 10)));
                                            dongleflag = temp.substring(0, 3);

                                            pLen = Integer.parseInt(new String(pStr).substring(14, 18));
                                            if (pLen > 0) {
                                                temp2 = new String(pStr).substring(18, 18 + pLen * 2);
                                                int ldatalen = Integer.parseInt(temp2.substring(0, 4));
                                                byte[] ldata;
                                                if (ldatalen > 0) {
                                                    int startidx;
                                                    startidx = temp2.indexOf("323A");
                                                    if (startidx >= 0)
                                                        startidx = startidx+4;
                                                    else
                                                        startidx = 0;

                                                    int endidx;
                                                    try{
                                                        // The end is found in the decoded text and then
                                                        // doubled to a hex offset, which holds while each
                                                        // byte decodes to one character. No "#" gives -2,
                                                        // which falls back to ldatalen*2, as does any
                                                        // exception from decoding.
                                                        endidx = new String(util.HexToByteArray(temp2)).indexOf("#");
                                                        endidx *= 2;
                                                        if (endidx < 0)
                                                            endidx = ldatalen*2;
                                                        if(startidx>=endidx)
                                                            endidx = ldatalen*2;
                                                    }catch (Exception e) {
                                                        endidx = ldatalen*2;
                                                    }

                                                    int datashortintval = (endidx-startidx)/2;
                                                    ldata = new byte[datashortintval];
                                                    Arrays.fill(ldata, (byte)0);
                                                    System.arraycopy(util.HexToByteArray(new String(temp2).substring(startidx, endidx)), 0, ldata, 0, datashortintval);

                                                    if( "B".equals(dongleflag.substring(0,1)) || "S".equals(dongleflag.substring(0,1)) ){
                                                        // Flags starting with B or S keep a barcode copy,
                                                        // and cash types B1 and B2 keep a cash copy. Both
                                                        // come from the same bytes as carddata.
                                                        barcodedata = Arrays.copyOf( ldata, ldata.length );
                                                    }

                                                    if("B1".equals(strTranType) || "B2".equals(strTranType)){
                                                        cashdata = Arrays.copyOf( ldata, ldata.length );
                                                    }
                                                    int startidxcard;
                                                    startidxcard = temp2.indexOf("3D");
                                                    if ( startidxcard < 0 ) {
                                                        startidxcard = ldatalen*2;
                                                    }
                                                    // As with the main copy, a missing 3D marker or one
                                                    // before the start falls back to ldatalen*2.
                                                    if(startidx>=startidxcard) {
                                                        startidxcard = ldatalen*2;
                                                    }
                                                    int datashortintvalcard = (startidxcard-startidx)/2;
                                                    byte[] ldatacard = new byte[datashortintvalcard];
                                                    System.arraycopy(util.HexToByteArray(new String(temp2).substring(startidx, startidxcard)), 0, ldatacard, 0, datashortintvalcard);

                                                    // carddata keeps its own copy, so the working
                                                    // buffers ldata and ldatacard are zeroed right
                                                    // after.
                                                    carddata = Arrays.copyOf( ldata, ldata.length );
                                                    Arrays.fill(ldata, (byte)0);
                                                    util.setClearString(ldata);
                                                    Arrays.fill(ldatacard, (byte)0);
                                                    util.setClearString(ldatacard);
                                                }

                                                // fixed-length fields that follow the card data
                                                int fieldidx = ldatalen*2 + 4;
                                                String secuField1 = new String(util.HexToByteArray(temp2.substring(fieldidx, fieldidx + 8)));
                                                fieldidx += 8;
                                                String secuField2 = new String(util.HexToByteArray(temp2.substring(fieldidx, fieldidx + 8)));
                                                fieldidx += 8;
                                                new String(util.HexToByteArray(temp2.substring(fieldidx, fieldidx + 24)));
                                                fieldidx += 24;
                                                new String(util.HexToByteArray(temp2.substring(fieldidx, fieldidx + 4)));
                                                fieldidx += 4;

                                                char[] ldata1 = new char[temp2.length()];
                                                Arrays.fill(ldata1, '\u00ff');
                                                char[] ldata2 = new char[temp2.length()];
                                                Arrays.fill(ldata2, '\0');
                                                // The optional block needs 202 more hex characters:
                                                // 2+8+8+8+4+4+40+128. Only when pLen*2 covers it is
                                                // carddata replaced by the SECU record. Otherwise
                                                // carddata keeps what was copied above.
                                                if(pLen*2 >= fieldidx + 202) {
                                                    temp2.substring(fieldidx, fieldidx + 2);
                                                    fieldidx += 2;
                                                    Integer.parseInt(temp2.substring(fieldidx, fieldidx + 8));
                                                    fieldidx += 8;
                                                    new String(util.HexToByteArray(temp2.substring(fieldidx, fieldidx + 8)));
                                                    fieldidx += 8;
                                                    new String(util.HexToByteArray(temp2.substring(fieldidx, fieldidx + 8)));
                                                    fieldidx += 8;
                                                    String secuField3 = new String(util.HexToByteArray(temp2.substring(fieldidx, fieldidx + 4)));
                                                    fieldidx += 4;
                                                    Integer.parseInt(temp2.substring(fieldidx, fieldidx + 4));
                                                    fieldidx += 4;
                                                    String secuField4 = new String(util.HexToByteArray(temp2.substring(fieldidx, fieldidx + 40)));
                                                    fieldidx += 40;
                                                    String secuField5 = new String(util.HexToByteArray(temp2.substring(fieldidx, fieldidx + 128)));

                                                    // The record is the "SECU" tag followed by fields of
                                                    // 4, 4, 2, 20 and 64 bytes. With single-byte
                                                    // characters it is 98 characters long.
                                                    String secudata = "SECU" + secuField1 + secuField2 + secuField3 + secuField4 + secuField5;

                                                    int secudatalen = secudata.length();
                                                    ldata = new byte[secudatalen];
                                                    Arrays.fill(ldata, (byte)0);
                                                    System.arraycopy(secudata.getBytes(), 0, ldata, 0, secudatalen);
                                                    carddata = new byte[secudatalen];
                                                    carddata = Arrays.copyOf( ldata, secudatalen );
                                                    util.setClearString(ldata);
                                                    char[] secuwipe1 = new char[secudata.length()];
                                                    Arrays.fill(secuwipe1, '\u00ff');
                                                    char[] secuwipe2 = new char[secudata.length()];
                                                    Arrays.fill(secuwipe2, '\0');
                                                    new String(secuwipe1);
                                                    new String(secuwipe2);
                                                    ldata1 = new char[secuField5.length()];
                                                    Arrays.fill(ldata1, '\u00ff');
                                                    ldata2 = new char[secuField5.length()];
                                                    Arrays.fill(ldata2, '\0');
                                                    new String(ldata1);
                                                    new String(ldata2);
                                                }

                                                new String(ldata1);
                                                new String(ldata2);
                                            }

                                            // The EMV block follows the payload: four decimal
                                            // digits of byte count, then the data. With pLen 100
                                            // it starts at 218, and a count of "0012" takes 4+24
                                            // characters. The stored value keeps the count digits
                                            // after the fixed 19454D prefix. A count of 0 leaves
                                            // emvdata at its previous value, which starts as "".
                                            int emvidx = pLen*2 + 18;
                                            int emvlen = Integer.parseInt(new String(pStr).substring(emvidx, emvidx + 4));
                                            if (emvlen > 0) {
                                                emvdata = "19454D" + new String(pStr).substring(emvidx, emvidx + 4 + emvlen*2);
                                            }
                                            bt_close.setVisibility(View.GONE);
                                            // Only D types above 50000 ask for a signature here,
                                            // while the serial-number cancel also includes Z
                                            // types. strTotalAmt must be decimal digits.
                                            if(Integer.parseInt(strTotalAmt) > 50000 && "D".equals(strTranType.substring(0,1)) && !"N".equals(strSignFlag)){
                                                timeout = 20;
                                                uiHandler.sendEmptyMessageDelayed(6, timeout*1000);
                                                uiHandler.sendEmptyMessageDelayed(2, 1000);
                                                tvAppCallTimeout.setText(timeout+"");
                                                tvAppCallTimeout.setVisibility(View.VISIBLE);
                                                int signtype = pref.getInt("SIGN", 1);
                                                // With SIGN 0, approval starts after 100 ms without
                                                // a signature.
                                                if(signtype==0){
                                                    delayhandler.postDelayed( new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if(("B").equals(readcardtype)) {
                                                                ApprovalB();
                                                            }else {
                                                                Approval();
                                                            }
                                                        }
                                                    }, 100);
                                                } else if(signtype==1){
                                                    rlSignView.setVisibility(View.VISIBLE);
                                                    kiccSignCanvas.setVisibility(View.VISIBLE);
                                                    dongleSignView.setVisibility(View.GONE);
                                                    KiccSignView.SetOnSignCb(new KiccSignView.OnSignCb() {
                                                        @Override
                                                        public void SignStart() {
                                                            uiHandler.removeMessages(6);
                                                            uiHandler.removeMessages(2);
                                                            tvAppCallTimeout.setText("0");
                                                            tvAppCallTimeout.setVisibility(View.GONE);
                                                        }

                                                        @Override
                                                        public void SignComplete() {
                                                            File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.KICC_SIGN_FILENAME);
                                                            path.mkdirs();
                                                            kiccSignCanvas.setDrawingCacheEnabled(true);
                                                            KiccSaveBmp.Image2Kiccbmp( kiccSignCanvas.getDrawingCache(), Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME );
                                                            kiccSignCanvas.setDrawingCacheEnabled(false);
                                                            rlSignView.setVisibility(View.GONE);

                                                            try {
                                                                signBmpData = ImageProcess.getBitmap(Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME);  // 사인패드 bmp data
                                                            }catch( NullPointerException e ){
                                                                Log.e( "appdebug", "bmp to data error_" + e.toString() );
                                                                e.printStackTrace();
                                                            }

                                                            delayhandler.postDelayed( new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if(("B").equals(readcardtype)) {
                                                                        ApprovalB();
                                                                    }else {
                                                                        Approval();
                                                                    }
                                                                }
                                                            }, 500);
                                                        }
                                                    });
                                                } else if(signtype==2){
                                                    rlSignView.setVisibility(View.VISIBLE);
                                                    rv_sV_sign.setVisibility(View.GONE);
                                                    kiccSignCanvas.setVisibility(View.GONE);
                                                    dongleSignView.setVisibility(View.GONE);
                                                    String sndmsg = "2104000200";
                                                    sndmsg += StringUtils.rightPad(strTotalAmt, 9, " ");
                                                    sndmsg += StringUtils.rightPad(strTID, 8, "0");
                                                    sndmsg += strCurrentTime2;
                                                    sndmsg += strCurrentTime2;
                                                    uiHandler.removeMessages(6);
                                                    uiHandler.removeMessages(2);
                                                    uiHandler.sendEmptyMessageDelayed( 8, timeout*1000 );
                                                    timeout = 20;
                                                    uiHandler.sendEmptyMessageDelayed( 6, timeout*1000 );
                                                    uiHandler.sendEmptyMessageDelayed( 2, 1000 );
                                                    tvAppCallTimeout.setText(timeout+"");
                                                    tvAppCallTimeout.setVisibility(View.VISIBLE);
                                                    kiccUsbModule.KReqCMD(0xAA, 0, 0, sndmsg.getBytes());
                                                }
                                            }else{
                                                // Below the limit, or with strSignFlag "N", approval
                                                // starts after 100 ms without a signature.
                                                delayhandler.postDelayed( new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if(("B").equals(readcardtype)) {
                                                            ApprovalB();
                                                        }else {
                                                            Approval();
                                                        }
                                                    }
                                                }, 100);
                                            }
                                        }
                                        util.setClearString(pStr);
                                        break;
                                    case 0x23:
                                        new String(pStr).substring(0, 2);
                                        break;
                                    case 0x30:
                                        try {
                                            String intigval = "";
                                            String intigmsg = "";
                                            if (new String(pStr).length() > 2) {
                                                temp = new String(util.HexToByteArray(
                                                        new String(pStr).substring(2)));
                                                String RTNCODE = temp.substring(0, 1);
                                                String INTIG1;
                                                String INTIG2;
                                                String INTIG3;
                                                INTIG1 = pref.getString("INTIG1", "");
                                                INTIG2 = pref.getString("INTIG2", "");
                                                INTIG3 = pref.getString("INTIG3", "");
                                                SharedPreferences.Editor editor = pref.edit();
                                                String strCurrentTime3 = null;

                                                SimpleDateFormat formatter3 = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.KOREA );
                                                Date currentTime3 = new Date();
                                                strCurrentTime3 = formatter3.format(currentTime3);
                                                // A first character "G" means the check passed.
                                                // Otherwise the second character is the error code
                                                // 1, 2 or 3. Any other code still fails, and its
                                                // history entry has an empty message.
                                                if (RTNCODE.equals("G")) {
                                                    intigval = "0";
                                                    intigmsg = "정상";
                                                } else {
                                                    RTNCODE = temp.substring(1, 2);
                                                    if (RTNCODE.equals("1")) {
                                                        intigval = RTNCODE;
                                                        intigmsg = "물리적 탐침";
                                                    } else if (RTNCODE.equals("2")) {
                                                        intigval = RTNCODE;
                                                        intigmsg = "무결성 오류";
                                                    } else if (RTNCODE.equals("3")) {
                                                        intigval = RTNCODE;
                                                        intigmsg = "키정보 없음";
                                                    } else {
                                                        intigval = RTNCODE;
                                                    }
                                                }
                                                // keep the last three integrity check results
                                                if (INTIG1.isEmpty()) {
                                                    editor.putString("INTIG1", strCurrentTime3 + " - " + intigmsg);
                                                } else if (INTIG2.isEmpty()) {
                                                    editor.putString("INTIG2", INTIG1);
                                                    editor.putString("INTIG1", strCurrentTime3 + " - " + intigmsg);
                                                } else {
                                                    editor.putString("INTIG3", INTIG2);
                                                    editor.putString("INTIG2", INTIG1);
                                                    editor.putString("INTIG1", strCurrentTime3 + " - " + intigmsg);
                                                }
                                                editor.commit();
                                            } else {
                                                // A reply without data counts as a failed check.
                                                intigval = "-1";
                                            }
                                            // Only a passed check sets step 2 and requests device
                                            // information, with message 0 armed for 3 s. A failure
                                            // returns 9996 and finishes after one second.
                                            if ("0".equals(intigval)) {
                                                mActivity.get().tvAppCallIntig.setText("무결성 점검완료");
                                                uiHandler.sendEmptyMessageDelayed(0, 3000);
                                                step = 2;
                                                if (kiccUsbModule!=null)
                                                    kiccUsbModule.KReqCMD(0xFB, 0x11, 0x02, null);
                                            } else {
                                                mActivity.get().tvAppCallIntig.setText("무결성 실패로 결제를 진행할 수 없습니다\n관리자에게 문의하세요");
                                                resultIntent.putExtra("RESULT_CODE", "9996");
                                                resultIntent.putExtra("RESULT_MSG", "무결성 실패로 결제를 진행할 수 없습니다\n관리자에게 문의하세요");
                                                approvalflag = true;
                                                delayhandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (kiccUsbModule!=null)
                                                            onEasyCardFinishLAST();
                                                    }
                                                }, 1000);
                                                return;
                                            }
                                        } catch (Exception ex) {
                                        }
                                        break;
                                }

                                util.setClearString(pStr);
                                byte[] ldata1 = new byte[strBuffer.length()];
                                Arrays.fill(ldata1, (byte)0xFF);
                                byte[] ldata2 = new byte[strBuffer.length()];
                                Arrays.fill(ldata2, (byte)0);
                                strBuffer = new String(ldata1);
                                strBuffer = new String(ldata2);
                                break;
                            case 0x0E:
                                // For BC requests, the card number decoded from the payload goes
                                // into CARD_NUM, and message 10 continues the flow.
                                if (jcd == 0x02 && "BC".equals(strTranType)) {
                                    temp = new String(util.HexToByteArray(new String(pStr).substring(2)));
                                    resultIntent.putExtra("CARD_NUM", temp);
                                    uiHandler.removeMessages(3);
                                    uiHandler.sendEmptyMessage(10);
                                }
                                break;
                        }
                        break;
                    case 0xAA:
                        //  서명 데이터 수신
                        dongleSignView.setDrawingCacheEnabled(true);
                        // Sign data starts at frame character 10, after five bytes. It gets the
                        // "$1D" prefix before being written as a bitmap file.
                        String signsdata = "$1D"+ strBuffer.substring(10).toUpperCase();

                        KiccSignModule.KiccSignToBmp(signsdata,signsdata.length(), Constants.KICC_SIGN_FILENAME, Constants.KICC_PATH );
                        dongleSignView.setDrawingCacheEnabled(false);
                        rlSignView.setVisibility(View.GONE);

                        try {
                            signBmpData = ImageProcess.getBitmap(Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME);  // 동글 사인패드 bmp data
                        }catch( NullPointerException e ){
                            Log.e( "appdebug", "bmp to data error_" + e.toString() );
                            e.printStackTrace();
                        }
                        // Routing after the reader signature mirrors the request. SR continues
                        // through message 11. D4 or Z2 with a serial longer than 10 characters
                        // cancels by serial. Everything else approves, and readcardtype "B" picks
                        // ApprovalB.
                        delayhandler.postDelayed( new Runnable() {
                            @Override
                            public void run() {
                                dongleSignView.setVisibility(View.GONE);
                                uiHandler.removeMessages(8);
                                if("SR".equals(strTranType)){
                                    uiHandler.removeMessages(3);
                                    uiHandler.removeMessages(6);
                                    uiHandler.removeMessages(2);
                                    uiHandler.sendEmptyMessage(11);
                                }else if(("D4".equals(strTranType) || "Z2".equals(strTranType)) && null != strTranSerialNo &&  strTranSerialNo.length()>10){
                                    ApprovalCancelSerialno();
                                }else {
                                    if(("B").equals(readcardtype)) {
                                        ApprovalB();
                                    }else {
                                        Approval();
                                    }
                                }
                            }
                        }, 10 );
                        break;

                    case 0xC5:
                        uiHandler.removeMessages(12);
                        uiHandler.removeMessages(13);

                        // The typed input begins right after the command byte, so the group and
                        // job codes are data here. They are decoded together with the payload into
                        // strInput.
                        strInput = new String(util.HexToByteArray(szGcd + szJcd + new String(pStr)));


                        rl_callpopup_root.setVisibility(View.VISIBLE);
                        rlCashView.setVisibility(View.GONE);

                        tvAppCallText.setText("승인 진행 중 입니다.");
                        // ApprovalK runs 500 ms later, once the in-progress text is showing.
                        delayhandler.postDelayed( new Runnable() {
                            @Override
                            public void run() {
                                    ApprovalK();
                            }
                        }, 500 );
                        break;
                }
            }
        }
    }
}
