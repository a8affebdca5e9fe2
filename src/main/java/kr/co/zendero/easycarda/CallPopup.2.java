package kr.co.zendero.easycarda;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import kicc.module.KiccModule;

import kr.co.zendero.common.Constants;
import kr.co.zendero.common.RecycleUtils;
import kr.co.zendero.common.Util;
import kr.co.zendero.ezctrl.EzCtrlReceiver;
import kr.co.zendero.ezctrl.EzCtrlSender;
import kr.co.zendero.ezctrl.ReceiverListener;
import kr.co.zendero.usb.core.KiccUsbModule;

public class CallPopup extends Activity implements ReceiverListener {

  private RelativeLayout rl_root;
  private TextView tvAppCallText;
  public static boolean showAppCall;
  private String strTranType;

  private String commType;
  private String strTID;
  private SharedPreferences pref;
  private SharedPreferences.Editor editor;
  private Util util;
  private EzCtrlReceiver ezCtrlReceiver;
  private EzCtrlSender ezCtrlSender;
  private Handler delayhandler;

  private String strMakerCode;
  private String strTerminalType;
  private String strTotalAmt;
  private String strTip;
  private String strTax;
  private String strSignFlag;
  private String strTaxOption;
  private String strTipOption;
  private String strTranSerialNo;
  private String strCashAmout;
  private String strAddField;
  private String strExtensionOption;
  private String strTranNo;
  private String strInstallment;
  private String strTokenExpired;
  private String strInput;
  private String strBarcodeData;
  private String strApprovalNo;
  private String strApprovalDate;
  private String strPassword;

  private byte[] carddata;
  private byte[] cashdata;
  private byte[] barcodedata;
  private String strDongleFlag;
  private String emvdata = "";
  private String dongleflag = "";
  private String readcardtype = "";

  private KiccUsbModule kiccUsbModule;
  private static boolean startActivity;

  private Context mContext = null;
  private MyHandler mHandler;
  private UIHandler uiHandler = null;
  private packetHandler pHandler;

  private String posseq = "";
  private boolean approvalflag = false;
  private boolean posseqflag = false;


  private String makeMessage() {
    String tmp = "";
    // The maker code is used only when it is exactly two characters; anything else is sent as
    // "EX".
    if (strMakerCode == null || strMakerCode.length() != 2) {
      tmp += "S01=EX;";
    } else {
      tmp += "S01=" + strMakerCode + ";";
    }

    if (strTipOption != null && "A".equals(strTipOption)) {
    }

    // A chip or "R" read that carries EMV data is sent with the I-series code (I1/I4) instead of
    // D1/D4.
    if ("D1".equals(strTranType)  && ("C".equals(readcardtype) || "R".equals(readcardtype))) {
      if(emvdata != null && !"".equals(emvdata)) {
        tmp += "S02=I1;";
      }else {
        tmp += "S02=D1;";
      }
    } else if ("D1".equals(strTranType)) {
      tmp += "S02=D1;";
    } else if ("Z2".equals(strTranType)) {
      tmp += "S02=Z2;";
    } else if ("D4".equals(strTranType)  && ("C".equals(readcardtype) || "R".equals(readcardtype))) {
      if(emvdata != null && !"".equals(emvdata)){
        tmp += "S02=I4;";
      }else {
        tmp += "S02=D4;";
      }
    } else if ("D4".equals(strTranType)) {
      tmp += "S02=D4;";
    } else if ("B3".equals(strTranType)) {
      // B3 and B4 are sent as B1 and B2.
      tmp += "S02=B1;";
    } else if ("B4".equals(strTranType)) {
      tmp += "S02=B2;";
    } else {
      tmp += "S02=" + strTranType + ";";
    }

    tmp += "S03= ;";

    if("B".equals(readcardtype) && "D1".equals(strTranType)){
      tmp += "S04=ST;";
    }else if("TR".equals(strTranType)){
      tmp += "S04=TK;";
    }else {
      tmp += "S04=" + strTerminalType + ";";
    }
    tmp += "S05=" + strTID + ";";

    // A dongle flag set during this transaction takes precedence over strDongleFlag.
    if(!dongleflag.isEmpty()){

      if("B".equals(readcardtype) && "D1".equals(strTranType)) {
        tmp += "S06=B T;";
      }else{
        tmp += "S06=" + dongleflag + ";";
      }

    }else if(strDongleFlag != null && !strDongleFlag.isEmpty()) {
      tmp += "S06=" + strDongleFlag + ";";
    }

    if (strInstallment != null && !strInstallment.isEmpty()) {
      int installment = 0;
      try {
        installment = Integer.parseInt(strInstallment);
      } catch (Exception e) {
      }
      // The installment is unpadded for B2/B4 and zero-padded to two digits otherwise, so "3"
      // becomes "03". A non-numeric value falls back to 0.
      if ("B2".equals(strTranType) || "B4".equals(strTranType)) {
        tmp += "S11=" + String.format(Locale.US, "%d", installment) + ";";
      } else {
        tmp += "S11=" + String.format(Locale.US, "%02d", installment) + ";";
      }
    }

    if (strCashAmout != null && !strCashAmout.isEmpty()) {
      tmp += "S13=" + strCashAmout + ";";
    }

    int totalAmt = 0;
    try {
      totalAmt = Integer.parseInt(strTotalAmt);
    } catch (Exception e) {
      // A missing or non-numeric total aborts the whole message with null.
      return null;
    }

    if("BL".equals(strTerminalType)){
      tmp += "S12=0;";
      // The "BL" terminal type sends zero for amount, tip and tax (S12, S17, S18). Zeroing
      // totalAmt here also makes the automatic tax 0 and keeps the signature threshold from being
      // reached.
      totalAmt = 0;
    }else if("TK".equals(strTerminalType)){
      tmp += "S12=" + strTokenExpired + ";";
    }else{
      tmp += "S12=" + strTotalAmt + ";";
    }



    if (strApprovalNo != null && !strApprovalNo.isEmpty()) {
      tmp += "S14=" + strApprovalNo + ";";
    }
    if (strApprovalDate != null && !strApprovalDate.isEmpty()) {
      tmp += "S15=" + strApprovalDate + ";";
    }
    if (strPassword != null && !strPassword.isEmpty()) {
      tmp += "S16=" + strPassword + ";";
    }

    int tip = 0;
    try {
      tip = Integer.parseInt(strTip);
    } catch (Exception e) {
    }

    if("BL".equals(strTerminalType)) {
      tmp += "S17=0;";
    }else{
      tmp += "S17=" + strTip + ";";
    }

    if (strTaxOption != null && "A".equals(strTaxOption)) {
      if (tip > 0) {
        totalAmt = totalAmt - tip;
      }

      if (totalAmt < 0) {
        totalAmt = 0;
      }
      // With the "A" tax option, tax is derived from the total after removing any positive tip and
      // clamping at zero. The division is integer division, so 11000 total with 1000 tip gives
      // 10000 / 11 = 909.
      strTax = String.valueOf((int) Math.ceil(totalAmt / 11));
    } else {
      try {
        // Without the "A" option, the supplied tax must parse as an int, or the message is
        // abandoned with null.
        Integer.parseInt(strTax);
      } catch (Exception e) {
        return null;
      }
    }

    if("BL".equals(strTerminalType)) {
      tmp += "S18=0;";
    }else{
      tmp += "S18=" + strTax + ";";
    }

    // 서명 여부
    if (pref.getInt("SIGN", 1) == 0) {
      tmp += "S19=N;";
    } else {
      // A signature is requested only when the SIGN preference is not 0, the amount is above
      // 50000, the type starts with "D" or "Z", and strSignFlag is not "N". substring(0, 1) needs
      // a non-null, non-empty strTranType.
      if (totalAmt > 50000 && ("D".equals(strTranType.substring(0, 1)) || "Z".equals(strTranType.substring(0, 1))) && !"N".equals(strSignFlag)) {
        tmp += "S19=Y;";
      } else {
        tmp += "S19=N;";
      }
    }

    if (strAddField != null && strAddField.length() > 0) {
      tmp += "S26=" + strAddField + ";";
    }

    // AppName(S28): 버전 정보에서 구분자(.)를 제거하여 입력
    tmp += "S28=ECA" + "1.0.5.7".replace(".", "") + ";";

	// ApCode(S29)
    tmp += "S29=EASYCARD-A0002;";

    if ("D".equals(strTranType.substring(0, 1))) {
      // The POS sequence is prefixed to S34 only for D-types with posseqflag set and a non-empty
      // posseq. posseq "12" with no extension gives "S34=PSEQ=12#XBIN=8#;".
      if (posseqflag && !"".equals(posseq)){
        tmp += "S34=PSEQ=" + posseq + "#XBIN=8#";
        if (strExtensionOption != null && strExtensionOption.length() > 0) {
          tmp += strExtensionOption + ";";
        } else {
          tmp += ";";
        }
      }else{
        tmp += "S34=" + strExtensionOption + ";";
      }
    } else {
      tmp += "S34=" + strExtensionOption + ";";
    }

    return tmp;
  }

  protected void onShow() {
    Log.e("dev_tag", "onShow()");
    this.getWindow().getDecorView().setSystemUiVisibility(
            this.getWindow().getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
    rl_root = findViewById(R.id.rl_callpopup_log_info);

    // Resetting approvalflag lets exactly one approval call run per showing.
    approvalflag = false;
    showAppCall = true;
    mContext = this;
    onReadytoComm();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // Handlers, the receiver or USB link, and the "calling" flag are released only when the
    // activity is really finishing.
    if (this.isFinishing()) {
      util.appendLog("============= END EASYCARD-A ============ onDestroy");
      System.gc();
      uiHandler.removeMessages(0);
      uiHandler.removeMessages(1);
      uiHandler.removeMessages(2);
      uiHandler.removeMessages(3);
      uiHandler.removeMessages(4);
      uiHandler.removeMessages(5);
      uiHandler.removeMessages(6);
      uiHandler.removeMessages(7);
      uiHandler.removeMessages(8);
      uiHandler.removeCallbacksAndMessages(null);
      pHandler.removeCallbacksAndMessages(null);
      mHandler.removeCallbacksAndMessages(null);
      delayhandler.removeCallbacksAndMessages(null);

      uiHandler = null;
      pHandler = null;
      mHandler = null;
      delayhandler = null;

      if ("EZCTRL".equals(commType)) {
        try {
          unregisterReceiver(ezCtrlReceiver);
        } catch (Exception e) {
        }

      } else {

        if (kiccUsbModule != null && kiccUsbModule.isOpen()) {
          kiccUsbModule.UsbDisconnect();
        }
        kiccUsbModule = null;
      }
      editor.putBoolean("calling", false);
      editor.commit();
    }

    System.gc();
    RecycleUtils.recursiveRecycle(getWindow().getDecorView());
    super.onDestroy();
    // The process is killed after super.onDestroy() unless startActivity is set.
    if (!startActivity) {
      android.os.Process.killProcess(android.os.Process.myPid());
    }
  }

  public void MakeFolder() {


    File fileYear = new File("/sdcard/kicc/LOG");
    if (!fileYear.isDirectory())
      fileYear.mkdirs();

    File fileMonth = new File("/sdcard/kicc/TRLOG");
    if (!fileMonth.isDirectory())
      fileMonth.mkdirs();
  }

  public void ReqCmd() {


    if ("CR".equals(strTranType)) {

    } else {
      return;
    }
    if ("EZCTRL".equals(commType)) {
    }
  }

  public void ApprovalCancelSerialno() {
    // The flag is set before the blocking approval call, so a repeated trigger returns here
    // instead of sending twice.
    if(approvalflag){
      return;
    }

    tvAppCallText.setText("거래 취소 중 입니다.");

    String strData = makeMessage();

    // The cancel fields are appended after makeMessage, and S19=N is added again after the S19 it
    // already wrote.
    strData += "S08=T;";
    strData += "S09=" + strTranSerialNo + ";S19=N;";

    // In DIRECT mode the USB reader is disconnected before the approval call.
    if ("DIRECT".equals(commType)) {
      if (kiccUsbModule != null && kiccUsbModule.isOpen()) {
        kiccUsbModule.UsbDisconnect();
      }
    }

    approvalflag = true;
    String strResponse = "";
    try {
      // The response bytes are decoded as EUC-KR.
      strResponse = new String(KiccModule.KiccApproval(3, strData, strData.length(), 3, "", "", pref.getString("IP", "203.0.113.10"), Integer.parseInt(pref.getString("PORT", "15700")), 0, "KICC", strTID, strTranNo, Constants.KICC_PATH), "EUC-KR");

    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    parsing_recvMessage(strResponse);
    emvdata = "";
    dongleflag = "";
  }

  public void Approval() {
    if(approvalflag){
      return;
    }
    // Message 4 is posted 40 seconds ahead of the approval call.
    uiHandler.sendEmptyMessageDelayed(4, 40 * 1000);

    String strData = makeMessage();

    String sign_filename = "";
    if ("M4".equals(strTranType)) {
      strData += "S08=Q;";
    } else {
      strData += "S08=A;";
    }

    // 동글 없이 현금영수증(B1/B2)인 경우 현금 데이터 사용
    if (("B1".equals(strTranType) || "B2".equals(strTranType)) && "".equals(dongleflag)) {
      strData += "S09=" + new String(cashdata) + ";";
    } else {
      strData += "S09=" + new String(carddata) + ";";
    }

    sign_filename = Constants.KICC_SIGN_FILENAME;

    if (pref.getBoolean("AUTO_UL", false)) {
      if ("EZCTRL".equals(commType)) {
        ezCtrlSender.KReqCMD("KICC", 0xFB, 0x11, 0x34, "01".getBytes());
      } else {
        kiccUsbModule.KReqCMD(0xFB, 0x11, 0x34, "01".getBytes());
        if (kiccUsbModule != null && kiccUsbModule.isOpen()) {
          kiccUsbModule.UsbDisconnect();
        }
      }
    }
    uiHandler.removeMessages(0);
    uiHandler.removeMessages(1);
    uiHandler.removeMessages(2);
    uiHandler.removeMessages(3);

    if ("DIRECT".equals(commType)) {
      // The USB receive callback is cleared so no reader data arrives during approval.
      kiccUsbModule.setOnKiccUsbReceiveCb(null);
    }
    approvalflag = true;
    String strResponse = "";
    try {

      strResponse = new String(KiccModule.KiccApproval(3, strData, strData.length(), 3, sign_filename, emvdata, pref.getString("IP", "203.0.113.10"), Integer.parseInt(pref.getString("PORT", "15700")), 0, "KICC", strTID, strTranNo, Constants.KICC_PATH), "EUC-KR");

    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    parsing_recvMessage(strResponse);

    // Card and cash data are cleared only after the response has been parsed.
    util.setClearString(carddata);
    util.setClearString(cashdata);
    emvdata = "";
    dongleflag = "";

  }

  public void ApprovalK() {
    if(approvalflag){
      return;
    }

    String strData = makeMessage();

    if ("M4".equals(strTranType)) {
      strData += "S08=P;";
    } else {
      strData += "S08=@;";
    }
    strData += "S09=" + strInput + ";";

    if ("DIRECT".equals(commType)) {
      if (kiccUsbModule != null && kiccUsbModule.isOpen()) {
        kiccUsbModule.UsbDisconnect();
      }
    }

    approvalflag = true;
    String strResponse = "";
    try {
      strResponse = new String(KiccModule.KiccApproval(3, strData, strData.length(), 3, "", "", pref.getString("IP", "203.0.113.10"), Integer.parseInt(pref.getString("PORT", "15700")), 0, "KICC", strTID, strTranNo, Constants.KICC_PATH), "EUC-KR");

    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    parsing_recvMessage(strResponse);
    emvdata = "";
    dongleflag = "";
  }

  public void ApprovalB() {

    if(approvalflag){
      return;
    }

    // A barcode longer than 10 characters sets readcardtype and dongleflag before makeMessage
    // runs, so a D1 sale is sent with S04=ST and S06=B T.
    if(strBarcodeData != null && strBarcodeData.length()>10){
      readcardtype = "B";
      dongleflag = "B T";
    }
    String strData = makeMessage();

    String sign_filename = "";
    if ("D1".equals(strTranType)) {
      strData += "S08=B;";
    }else if ("S".equals(strTranType.substring(0, 1))) {
      strData += "S08=A;";
    }

    if(strBarcodeData != null && strBarcodeData.length()>10) {
      strData += "S09=" + strBarcodeData + ";";
    }else{
      strData += "S09=" + new String(barcodedata) + ";";
    }

    sign_filename = Constants.KICC_SIGN_FILENAME;

    if ("DIRECT".equals(commType)) {
      if (kiccUsbModule != null && kiccUsbModule.isOpen()) {
        kiccUsbModule.UsbDisconnect();
      }
    }

    uiHandler.removeMessages(0);
    uiHandler.removeMessages(1);
    uiHandler.removeMessages(2);
    uiHandler.removeMessages(3);

    approvalflag = true;
    String strResponse = "";
    try {
      // Barcode approval takes the TID from preferences rather than strTID.
      strResponse = new String(KiccModule.KiccApprovalBarcode(3, strData, strData.length(), 3, sign_filename, emvdata, pref.getString("IP", "203.0.113.10"), Integer.parseInt(pref.getString("PORT", "15700")), 0, "KICC", pref.getString("TID", ""), strTranNo, Constants.KICC_PATH), "EUC-KR");

    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    parsing_recvMessage(strResponse);

    util.setClearString(barcodedata);
    emvdata = "";
    dongleflag = "";
  }

}
