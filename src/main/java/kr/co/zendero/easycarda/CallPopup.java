/*
 * Runs one payment request from another app as a popup activity. onCreate reads and validates the
 * Intent extras, answers a few query types (LA, SL, DL, VERSION) at once, and otherwise hands over
 * to onShow and onReadytoComm. The reader is reached either over USB through KiccUsbModule, whose
 * frames are parsed in packetHandler, or through EzCtrlSender, whose replies arrive in GetEvent;
 * both paths advance the shared step counter and set cardcmdflag once reading starts. Card data,
 * typed numbers or barcodes then go to Approval, ApprovalK, ApprovalB or ApprovalCancelSerialno,
 * which build the field string with makeMessage and call KiccModule. parsing_recvMessage maps the
 * reply into resultIntent, and onEasyCardFinish or onEasyCardFinishLAST returns it with setResult
 * and a broadcast. UIHandler messages act as the timeouts that end the flow when the reader, the
 * user or the network does not answer in time.
 */
package kr.co.zendero.easycarda;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import kicc.module.KiccModule;

import kr.co.zendero.common.Constants;
import kr.co.zendero.common.RecycleUtils;
import kr.co.zendero.common.Util;
import kr.co.zendero.db.Dbhelper;
import kr.co.zendero.ezctrl.Define;
import kr.co.zendero.ezctrl.EzCtrlReceiver;
import kr.co.zendero.ezctrl.EzCtrlSender;
import kr.co.zendero.ezctrl.ReceiverListener;
import kr.co.zendero.sign.KiccSaveBmp;
import kr.co.zendero.sign.KiccSignView;
import kr.co.zendero.sign.kiccsign;
import kr.co.zendero.usb.core.KiccUsbModule;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementing ReceiverListener lets the EzCtrlReceiver registered in onCreate deliver controller
 * replies straight to GetEvent, GetEmv, GetDeviceList and GetSignPath on this instance. The
 * approval methods call KiccModule synchronously, and within this class they are started from
 * delayhandler runnables or button clicks, so they run on the main thread and the screen does not
 * redraw until each call returns.
 */
public class CallPopup extends Activity implements ReceiverListener {

	/**
	 * Static, so the value is shared by every instance in the process. onCreate sets it when it is
	 * false and onShow sets it again; when it is already true, onCreate only reports a duplicate
	 * if rlMainView refers to a visible view.
	 */
	static public boolean showAppCall = false;
	/**
	 * Static guard for the process kill in onDestroy. onCreate sets it, and both finish methods
	 * clear it right after finish(), so a destroy that follows a normal finish ends the process.
	 */
	private static boolean startActivity = false;

	/**
	 * View references filled from R.layout.popup_call in onCreate. iv_card shows the insert-card
	 * image while the reader waits, and dongleSignView and kiccSignCanvas are the two signature
	 * surfaces inside rlSignView.
	 */
	private ImageView ivAppCallBg, iv_card, dongleSignView;
	private TextView tvAppCallText, tvAppCallIntig, tvAppCallTimeout, tvAppCallSwAuth, tvAppCallHwAuth, tvCashTimeout, textView_sign_txt;
	/**
	 * bt_close cancels from the main screen and bt_sv_cancel from the signature screen. Both send
	 * the same reader stop command and end with 9999 USER CANCEL.
	 */
	private Button bt_close, bt_sv_cancel;
	/**
	 * rl_callpopup_root and rlCashView alternate: the cash keypad flow hides the first and shows
	 * the second, and every exit from the keypad swaps them back.
	 */
	private RelativeLayout rl_root, rl_callpopup_root, rlMainView, rlSignView, rv_sV_sign, rlCashView;

	/**
	 * On-screen signature pad. Its SignStart and SignComplete callbacks are registered through the
	 * static KiccSignView.SetOnSignCb rather than on this instance.
	 */
	private KiccSignView kiccSignCanvas;
	
	/**
	 * Caller's transaction number, echoed back as TRAN_NO. onCreate substitutes ten zeros when the
	 * extra is absent, and LA replaces it with the stored one.
	 */
	private String strTranNo;
	/**
	 * Two-character transaction type that selects nearly every branch below. LA, SL, DL, PT and
	 * VERSION are handled before the length check; every other value must be exactly two
	 * characters or onCreate ends with 9980.
	 */
	private String strTranType;
	/**
	 * Total amount as decimal text, at most nine digits once validated. onCreate later adds the
	 * tip to it unless TIP_OPTION is A, and BL, TR and the types without a payment amount
	 * overwrite it.
	 */
	private String strTotalAmt;
	/**
	 * Tax, tip and installment as the caller gave them. With TAX_OPTION A, makeMessage overwrites
	 * strTax with a value derived from the total.
	 */
	private String strTax, strTip, strInstallment;
	/**
	 * Terminal ID sent as S05. When the caller gives none, onCreate takes the TID of the first
	 * stored shop.
	 */
	private String strTID;
	/**
	 * Reader wait in seconds as text. It is parsed into timeout, with 30 used when it is missing
	 * or not a number.
	 */
	private String strTimeout;
	/**
	 * Two-character terminal type sent as S04. BL zeroes the amounts in makeMessage, and the types
	 * without a payment amount force it to 40.
	 */
	private String strTerminalType;
	private String strTaxOption, strTipOption;
	/**
	 * Optional request fields. makeMessage sends each as its own S field only when it is
	 * non-empty, and D4, Z2, B2 and B4 must carry APPROVAL_NUM and APPROVAL_DATE.
	 */
	private String strPassword, strAddField, strTranSerialNo, strApprovalNo, strApprovalDate;
	/**
	 * Caller flags. strSignFlag defaults to Y and a value of N suppresses every signature prompt;
	 * strFallbackFlag N refuses the magnetic-stripe fallback with 9969.
	 */
	private String strDongleFlag, strSignFlag, strFallbackFlag;
	/**
	 * strCashAmount is sent raw as S13, strExtensionOption is appended to S34, strOptionField
	 * carries the shop-download arguments for F3, and strTestResultCode replaces the server result
	 * code when test_mode is on.
	 */
	private String strCashAmount, strExtensionOption, strOptionField, strTestResultCode;	
	/**
	 * Raw reader command for CR. CMD, GCD and JCD are hex text parsed in ReqCmd, and SEND_MSG is
	 * sent as bytes, or as null when absent.
	 */
	private String strCmd, strGcd, strJcd, strSendMsg;
	/**
	 * Only CJ changes images and colours in onCreate; every other value keeps the default look.
	 */
	protected String MODE = "KICC"; //"CJ", "KICC"
	
	/**
	 * Barcode given directly by the caller. A D1 request with more than 10 characters here skips
	 * card reading and goes to ApprovalB.
	 */
	private String strBarcodeData;

	private String strMakerCode; //제조사 코드
	/**
	 * Set only when TEST_RESULT_CODE is four characters and the IP preference differs from its
	 * built-in default. parsing_recvMessage then reports that code as RESULT_CODE and prefixes
	 * RESULT_MSG.
	 */
	private boolean test_mode = false;
	
	/**
	 * For TR it holds the caller's TOTAL_AMOUNT, or K when that is empty. makeMessage sends it as
	 * S12 only for terminal type TK.
	 */
	private String strTokenExpired; //Request Token 에서는 TOTAL_AMOUNT위치에 유효기한값을 전송한다.
	
	/**
	 * Timer and status messages 0 to 13; see UIHandler. It is created in onCreate and nulled in
	 * onDestroy once the activity is finishing.
	 */
	private UIHandler uiHandler = null;
	
	/**
	 * Seconds for the current countdown. Messages 2 and 12 decrement this same field once per
	 * second, and the signature branches reset it to 20, so it holds whatever the last branch set.
	 */
	private int timeout = 0;
	
	/**
	 * Result extras built up across the whole flow. Both finish methods add TRAN_NO, TRAN_TYPE,
	 * STEP and VERSION, pass it to setResult and copy it into a broadcast.
	 */
	private Intent resultIntent = new Intent();

	/**
	 * The launching Intent, kept so later steps such as printing can read PRINT_DATA and
	 * PRINT_PORT again.
	 */
	private Intent nowIntent;

	/**
	 * Read from the COMMTYPE preference with DIRECT as default. DIRECT creates kiccUsbModule; any
	 * other value creates the EzCtrl receiver and sender instead, so only one of the two links is
	 * set up.
	 */
	private String commType; // DIRECT / EZCTRL

	//kr.co.zendero.usb.core
	private KiccUsbModule kiccUsbModule;
	
	//kr.co.zendero.ezctrl
	private EzCtrlReceiver ezCtrlReceiver;
	private EzCtrlSender ezCtrlSender;

	/**
	 * Handles what 0 by showing the byte array in obj as tvAppCallText, decoded with the default
	 * charset.
	 */
	private MyHandler mHandler;
	/**
	 * Main-looper handler for every delayed step: approvals, retries and finishes. onDestroy
	 * empties its queue so nothing runs after the activity is gone.
	 */
	private Handler delayhandler;
	/**
	 * Shared helper for getTID and getPosSeq. Both close it after reading, and getReadableDatabase
	 * opens it again on the next call.
	 */
	Dbhelper dbhelper;
	/**
	 * Utility instance for logging, hex conversion and buffer clearing.
	 */
	private Util util;	
	
	/**
	 * Receives USB reader frames from kiccUsbCB.DataReceive as what 1 messages.
	 */
	private packetHandler pHandler;
	
	/**
	 * Private preference file kicc_la, holding only the LASTDATA bundle that onEasyCardFinish
	 * writes and the LA type reads back.
	 */
	private SharedPreferences pref_la; 
	private SharedPreferences.Editor pref_la_editor;
	/**
	 * Main settings file kicc: link type, reader and server settings, signature mode SIGN,
	 * AUTO_UL, TIT and the calling flag.
	 */
	private SharedPreferences pref; 
	private SharedPreferences.Editor editor;
	
	/**
	 * Progress of the reader conversation: 0 at start, 2 after a passed integrity check, 3 once
	 * device information has arrived, 4 after magnetic-stripe data and 5 after IC or barcode data.
	 * Several handlers ignore replies that arrive at an earlier or later step.
	 */
	private int step = 0;
	
	/**
	 * From the BLUR_BACKGROUND extra, default true. True dims the activity behind the popup by
	 * half; false keeps FLAG_DIM_BEHIND with no dimming.
	 */
	private boolean reqBlurBackGround = true;
	/**
	 * Set just before each blocking approval call, by most timeout messages and by the cancel
	 * buttons. The approval methods and bt_sv_cancel return at once while it is set, and onShow
	 * clears it.
	 */
	private boolean approvalflag = false;
	/**
	 * True only for RB. onReadytoComm then runs the network rollback instead of any card flow.
	 */
	private boolean rbflag = false;
	/**
	 * True once a POS sequence number is known for strTID, either from the database or from
	 * MakePosSeq. makeMessage then puts PSEQ into S34 for D types.
	 */
	private boolean posseqflag = false;
	/**
	 * Set once card or barcode reading has been requested. Until then, 0x20 replies only poll the
	 * reader again and card data replies are ignored.
	 */
	private boolean cardcmdflag = false;
	/**
	 * The dummy-reader preference. It is copied into kiccUsbModule, and on one Build.MODEL value
	 * it is used to wake the controller and pick the card image.
	 */
	private boolean pref_ed925_dummy = false;
	
	//----CallPopup Req Str----
	private String reqBG, reqCARD, reqCLOSE;
	//----CallPopup Req Text-Str----
	private String reqTextProcess, reqTextComplete, reqTextDecline, reqTextFallback, reqTextSign, reqTextMainColor, reqTextSub1Color, reqTextSub2Color, reqTextSub3Color;
	//----CallPopup Req Text-Int----
	private int reqTextMainSize, reqTextSub1Size, reqTextSub2Size, reqTextSub3Size;
	
	/**
	 * Static nested class, so the message queue does not hold the activity; the activity is
	 * reached through the weak reference instead.
	 */
	private static class MyHandler extends Handler
    {
        private final WeakReference<CallPopup> mActivity;

        public MyHandler(CallPopup activity)
        {
        	mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // mActivity.get() is used without a null check, so a message must not outlive the
            // activity.
            switch (msg.what)
            {
                case 0:
                    byte[] values = (byte[])msg.obj;
                    mActivity.get().tvAppCallText.setText(new String(values));
                    break;
                default:
                    break;
            }
        }
    }
	
	
	/**
	 * Runs the whole request intake in order: storage permission, preferences, handlers, link
	 * setup, the duplicate-call guard, window flags, views and logging, then the types answered at
	 * once, then the remaining extras, validation and amount merging. Every failure path fills
	 * resultIntent and calls onEasyCardFinishLAST followed by return, so nothing after it runs.
	 * Only a request that passes every check reaches onShow.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before logging starts, so the log folders exist when storage permission is
		// already granted.
		checkPermission();
		
		startActivity = true;
		
		Log.e("devlog","[[[[[ EasyCard-A onCreate ]]]]]");

		// MODE_PRIVATE keeps both preference files readable only by this app.
		pref_la = getSharedPreferences("kicc_la", Activity.MODE_PRIVATE);
		pref_la_editor = pref_la.edit();
		pref = getSharedPreferences("kicc", Activity.MODE_PRIVATE);
		editor = pref.edit();
		
		approvalflag = false;
		cardcmdflag = false;
		posseqflag = false;
		test_mode = false;
		
		// All handlers are created before any early return, because onDestroy calls
		// removeCallbacksAndMessages on each of them when finishing.
		mHandler = new MyHandler(this);
		pHandler = new packetHandler(CallPopup.this);
		uiHandler = new UIHandler(this);
		delayhandler = new Handler(Looper.getMainLooper());	
		util = new Util();
		step = 0;
		
		//DB연동 초기화***** 
		dbhelper = new Dbhelper(getApplicationContext()); 
				
		// Only TRAN_NO and TRAN_TYPE are read now; the other extras wait until the early-answer
		// types have returned.
		nowIntent = getIntent();
		strTranNo = nowIntent.getStringExtra("TRAN_NO");
		strTranType = nowIntent.getStringExtra("TRAN_TYPE");

        if(strTranNo==null){
            strTranNo = "0000000000";
        }
		
		commType = pref.getString("COMMTYPE", "DIRECT");
		pref_ed925_dummy = pref.getBoolean("ED-925", false);
		// For DIRECT, the USB module is created now but its port is opened later, from
		// onReadytoComm or ReqCmd, and its callbacks go to kiccUsbCB. Otherwise the receiver is
		// registered for the controller's response action, and onDestroy unregisters it.
		if ("DIRECT".equals(commType)) {
			kiccUsbModule = new KiccUsbModule(this);
			kiccUsbModule.setOnKiccUsbReceiveCb(kiccUsbCB);
			kiccUsbModule.ed925_dummy = pref_ed925_dummy;
		} else {
			ezCtrlReceiver = new EzCtrlReceiver();
			ezCtrlReceiver.setOnListener(this);

			ezCtrlSender = new EzCtrlSender(this);
			IntentFilter intentFilter = new IntentFilter(Define.EzctrlResAction);
			this.registerReceiver(ezCtrlReceiver, intentFilter);

			// On one specific Build.MODEL with the dummy-reader preference on, the controller is
			// woken before any request is sent.
			if ("R10D".equals(Build.MODEL) && pref_ed925_dummy) {
                ezCtrlSender.KWakeup("KICC");
            }
		}

		// The calling flag lives in preferences, so it survives across instances and processes. It
		// is set just below and cleared by onEasyCardFinish and by onDestroy when finishing. A
		// request that arrives while it is set ends at once with 9990 DUPLICATE CALL.
		if(pref.getBoolean("calling", false) == true) {
			resultIntent.putExtra("RESULT_CODE", "9990");
			resultIntent.putExtra("RESULT_MSG", "DUPLICATE CALL");
			resultIntent.putExtra("TRAN_NO", strTranNo);
			resultIntent.putExtra("TRAN_TYPE", strTranType);
			onEasyCardFinishLAST();
			return;
		}
		// commit writes synchronously, so the flag is stored before any later launch reads it.
		editor.putBoolean("calling", true);
		editor.commit();
		
		if(true == showAppCall) {
			if(rlMainView != null) {
				if(rlMainView.getVisibility() == View.VISIBLE) {
					resultIntent.putExtra("RESULT_CODE", "9990");
					resultIntent.putExtra("RESULT_MSG", "DUPLICATE CALL");
					resultIntent.putExtra("TRAN_NO", strTranNo);
					resultIntent.putExtra("TRAN_TYPE", strTranType);
					onEasyCardFinishLAST();
					return;				
				}
			}			
		} else {
			showAppCall = true;
		}
		
		//----CallPopup Req Boolean----
		reqBlurBackGround = nowIntent.getBooleanExtra("BLUR_BACKGROUND", true);
		//----OverSetting Config----
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();		
		// PT over EZCTRL leaves the window attributes alone. Every other request gets
		// FLAG_DIM_BEHIND with the chosen dim, keeps the screen on, and hides the navigation and
		// status bars in sticky immersive mode.
		if("PT".equals(strTranType) && "EZCTRL".equals(commType)) {
		
		} else {
			if(reqBlurBackGround)   {        	
				layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				layoutParams.dimAmount = 0.5f;
				getWindow().setAttributes(layoutParams);
			} else {
				layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				layoutParams.dimAmount = 0.0f;
				getWindow().setAttributes(layoutParams);
			}    
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
		
		
		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.popup_call);
        rlSignView = findViewById(R.id.rl_sV);
        rv_sV_sign = findViewById(R.id.rv_sV_sign);
        kiccSignCanvas = findViewById(R.id.sV);
        dongleSignView = findViewById(R.id.donglesV);
        // Starts with the signature area hidden and the canvas cleared.
        setSignViewClear();

        //cash
        rlCashView  = findViewById(R.id.rl_cashV);
        rlCashView.setVisibility(View.GONE);
        //cash end

		ivAppCallBg = (ImageView)   findViewById(R.id.appcall_bg);
		tvAppCallText = (TextView)  findViewById(R.id.tv_appcall_text);
		tvAppCallIntig = findViewById(R.id.tv_appcall_intig);
		tvAppCallSwAuth = findViewById(R.id.tv_appcall_swauth);
		tvAppCallHwAuth = findViewById(R.id.tv_appcall_hwauth);
		tvAppCallTimeout = findViewById(R.id.tv_appcall_timeout);
		
		//cash
        tvCashTimeout	= findViewById(R.id.tv_cash_timeout);
        textView_sign_txt= findViewById(R.id.textView_sign_txt);
        //cash end
		
        rl_root = findViewById(R.id.rl_callpopup_log_info);
        rl_root.setVisibility(View.VISIBLE);
        
        rl_callpopup_root = findViewById(R.id.rl_callpopup);
		
        iv_card =   (ImageView)     findViewById(R.id.iv_appcall_card);
		bt_close =  (Button) 	     findViewById(R.id.bt_appcall_cancel);
		bt_sv_cancel = findViewById(R.id.bt_sv_cancel);
		
		// Earlier log files are removed first, so the log holds only this request, starting with
		// the full incoming Intent.
		util.deleteLog();
		util.deleteEzctrlLog();
        util.appendLog("============= EASYCARD-A ============ onCreate");
		util.printIntent("============= START EASYCARD-A ============", nowIntent);
		
		// LA returns the last stored result without touching the reader. Each key of the LASTDATA
		// bundle is copied into resultIntent as a string, and TRAN_TYPE and TRAN_NO also replace
		// the request's own values.
		if ("LA".equals(strTranType)) {
			String laType = strTranType;
			int cnt = 0;
			Bundle bundle = util.loadPreferencesBundle(pref_la, "LASTDATA");
			
			if(bundle != null) {
				// requireNonNull throws NullPointerException if any stored value is null, which
				// ends onCreate with that exception.
				for(String key : bundle.keySet()) {
					if(key != null) {
						if("TRAN_TYPE".equals(key))
							laType = Objects.requireNonNull(bundle.get(key)).toString();
						else if("TRAN_NO".equals(key))
							strTranNo = Objects.requireNonNull(bundle.get(key)).toString();
						
						resultIntent.putExtra(key, Objects.requireNonNull(bundle.get(key)).toString());
						cnt++;
					}
				}
			}
			// Fewer than two keys counts as no stored result. A missing bundle gives cnt 0, and
			// the popup then answers 9987 with the request's own TRAN_NO and TRAN_TYPE.
			if(cnt < 2) {
				// A new Intent drops any single key that was copied above.
				resultIntent = null; 
		        resultIntent = new Intent(); 
		        resultIntent.putExtra("TRAN_NO", strTranNo);
				resultIntent.putExtra("TRAN_TYPE", strTranType);
				resultIntent.putExtra("RESULT_CODE", "9987");
				resultIntent.putExtra("RESULT_MSG", "LASTDATA DOES NOT EXIST");
			} else { 
				// With a stored result, the TRAN_TYPE in the answer is the stored type, because
				// onEasyCardFinishLAST writes strTranType over it.
				strTranType = laType;
			}
			onEasyCardFinishLAST();
			return;
		} else if ("SL".equals(strTranType)) {
			resultIntent = null;
	        resultIntent = new Intent();
	        // A local helper shadows the field, so closing it below leaves the field's helper
	        // untouched.
	        Dbhelper dbhelper = new Dbhelper(getApplicationContext());
			SQLiteDatabase db = dbhelper.getReadableDatabase();
			Cursor cur = null;
			String query = "SELECT * FROM SHOPINFO";
	        cur = db.rawQuery(query, null);
	        String [] sArray = new String[cur.getCount()];
	        // The loop runs getCount times and moves the cursor once per pass, so it never steps
	        // past the last row.
	        for(int i = 0; i < sArray.length; i++) {
	        	cur.moveToNext();
	        	sArray[i] = cur.getString(cur.getColumnIndex("TID")) + ":" + cur.getString(cur.getColumnIndex("BIZNO")) + ":" + 
	        				cur.getString(cur.getColumnIndex("SHOPNAME")) + ":" + cur.getString(cur.getColumnIndex("ADDRESS")) + ":" +
	        				cur.getString(cur.getColumnIndex("TEL")) + ":" + cur.getString(cur.getColumnIndex("OWNER")) + ":" + 
	        				cur.getString(cur.getColumnIndex("ASTEL"));
	        }
	        
	        resultIntent.putExtra("SHOP_ARRAY", sArray); 
	        cur.close();
	        db.close();
	        dbhelper.close();
	        resultIntent.putExtra("TRAN_TYPE", strTranType);
	        resultIntent.putExtra("RESULT_CODE", "0000");
	        resultIntent.putExtra("SHOP_COUNT", String.valueOf(sArray.length));
	        resultIntent.putExtra("RESULT_MSG", "");
	        if(sArray.length == 0) {
	        	resultIntent.putExtra("RESULT_WHO", "EASYCARD-A");
	    		resultIntent.putExtra("RESULT_CODE", "9970");
	    		resultIntent.putExtra("RESULT_MSG", "가맹점 다운로드가 필요합니다.");
	        }
			onEasyCardFinishLAST();
			return;
		
		} else if ("DL".equals(strTranType)) {
			if ("EZCTRL".equals(commType)) {
				rl_root.setVisibility(View.GONE);
				ezCtrlSender.KReqDeviceList();
				return;
			} else {
				resultIntent.putExtra("RESULT_WHO", "EASYCARD-A");
				resultIntent.putExtra("RESULT_CODE", "9999");
				resultIntent.putExtra("RESULT_MSG", "EzCtrlA 설정 후 사용가능");
				onEasyCardFinishLAST();
				return;
			}
		} else if ("PT".equals(strTranType)) {
			// PT skips the remaining extras and all validation; onReadytoComm sends PRINT_DATA
			// directly.
			rl_root.setVisibility(View.GONE);
			onReadytoComm();
			return;
		} else if ("VERSION".equals(strTranType)) { //App동작 유무와 버전 확인용***			
			// VERSION only proves that the app answers; onEasyCardFinishLAST adds the package
			// version name.
			resultIntent.putExtra("RESULT_CODE", "0000");
			resultIntent.putExtra("RESULT_MSG", "");
			onEasyCardFinishLAST();
			return;
		}

		strTotalAmt = nowIntent.getStringExtra("TOTAL_AMOUNT");
		strTax = nowIntent.getStringExtra("TAX");
		strTip = nowIntent.getStringExtra("TIP");
		strInstallment = nowIntent.getStringExtra("INSTALLMENT");
		strTID = nowIntent.getStringExtra("SHOP_TID");
		strTimeout = nowIntent.getStringExtra("TIMEOUT");
		strTerminalType = nowIntent.getStringExtra("TERMINAL_TYPE");
		strTaxOption = nowIntent.getStringExtra("TAX_OPTION");
		strTipOption = nowIntent.getStringExtra("TIP_OPTION");
		strPassword = nowIntent.getStringExtra("PASSWORD"); //비밀번호  
		strAddField = nowIntent.getStringExtra("ADD_FIELD"); // 부가정보
		strTranSerialNo = nowIntent.getStringExtra("TRAN_SERIALNO"); //거래일련번호
		strApprovalNo = nowIntent.getStringExtra("APPROVAL_NUM"); //승인번호
		strApprovalDate = nowIntent.getStringExtra("APPROVAL_DATE"); //승인일자
		strDongleFlag = nowIntent.getStringExtra("DONGLE_FLAG"); //동글사용유무
		strSignFlag = nowIntent.getStringExtra("SIGN_FLAG"); //싸인패드사용유무
		strFallbackFlag = nowIntent.getStringExtra("FALLBACK_FLAG"); //Fallback사용유무
		if (strSignFlag == null || strSignFlag.isEmpty()) //Sign Pad 사용여부 DEFAULT ****
			strSignFlag = "Y";
		strCashAmount = nowIntent.getStringExtra("CASHAMOUNT");
		strExtensionOption = nowIntent.getStringExtra("EXTENSION_OPTION");
		strOptionField = nowIntent.getStringExtra("OPTION_FIELD");
		strBarcodeData = nowIntent.getStringExtra("BARCODE_DATA");
		strMakerCode = nowIntent.getStringExtra("MAKER_CODE");

		// Only a four-character TEST_RESULT_CODE is considered. If the IP preference still equals
		// its built-in default, the request is refused with 9999; otherwise test_mode is switched
		// on and the server's own result code is replaced later.
		strTestResultCode = nowIntent.getStringExtra("TEST_RESULT_CODE");
		if(strTestResultCode != null && !"".equals(strTranType)) {
			if(strTestResultCode.length() != 4) {
				
			} else {
				String ip = pref.getString("IP", "203.0.113.21");
				if (ip.equals("203.0.113.21")) {
					test_mode = false;
					resultIntent.putExtra("RESULT_WHO", "EASYCARD-A");
		            resultIntent.putExtra("RESULT_CODE", "9999");
		            resultIntent.putExtra("RESULT_MSG", "TEST_RESULT_CODE 운영서버 사용불가");
		            onEasyCardFinishLAST();
		            return;	
				} else {		
					test_mode = true;
				}
			}
		}

		// CR needs non-empty CMD, GCD and JCD. They are parsed as hex only in ReqCmd, so a non-hex
		// value passes this check.
		if("CR".equals(strTranType)) {
			strCmd = nowIntent.getStringExtra("CMD");
			strGcd = nowIntent.getStringExtra("GCD");
			strJcd = nowIntent.getStringExtra("JCD");
			strSendMsg = nowIntent.getStringExtra("SEND_MSG");
			if(strCmd == null || "".equals(strCmd) || strGcd == null || "".equals(strGcd) || strJcd == null || "".equals(strJcd)) {
				resultIntent.putExtra("RESULT_WHO", "EASYCARD-A");
				resultIntent.putExtra("RESULT_CODE", "9999");
				resultIntent.putExtra("RESULT_MSG", "Command 누락되었습니다.");
				onEasyCardFinishLAST();
				return;
			}
		}
		
		// Theme colours. CJ swaps the background, card and close images; otherwise only the text
		// colours change, plus a different card image on one device model with the dummy-reader
		// preference on.
		if("CJ".equals(MODE)) {
			ivAppCallBg.setImageResource(R.drawable.background_cj);
			iv_card.setImageResource(R.drawable.card_cj);		
			bt_close.setBackgroundResource(R.drawable.close_cj);
			tvAppCallText.setTextColor(Color.parseColor("#FFFFFF"));
			tvAppCallIntig.setTextColor(Color.parseColor("#fffc00"));
			tvAppCallHwAuth.setTextColor(Color.parseColor("#fffc00"));
			tvAppCallSwAuth.setTextColor(Color.parseColor("#fffc00"));
			tvAppCallTimeout.setTextColor(Color.parseColor("#f36621"));
		} else {
			if("R10D".equals(Build.MODEL)) {
				if (pref.getBoolean("ED-925", false))
					iv_card.setImageResource(R.drawable.card_ssp);
			}
			tvAppCallText.setTextColor(Color.parseColor("#303030"));
			tvAppCallIntig.setTextColor(Color.parseColor("#ff752a"));
			tvAppCallHwAuth.setTextColor(Color.parseColor("#ff752a"));
			tvAppCallSwAuth.setTextColor(Color.parseColor("#ff752a"));
			tvAppCallTimeout.setTextColor(Color.parseColor("#909090"));
		}
		
		//----CallPopup Req Str----
		try {
			reqBG = nowIntent.getStringExtra("IMG_BG_PATH");
		} catch (Exception e) {
			reqBG = null;
			e.printStackTrace();
		}
		if(reqBG != null) {
			try {
				Drawable d = Drawable.createFromPath(new File(reqBG).getAbsolutePath());
				ivAppCallBg.setImageDrawable(Objects.requireNonNull(d));
			} catch (Exception e) {
				e.printStackTrace();
				ivAppCallBg.setImageResource(R.drawable.background);
			}
		}

		//----CallPopup Req Int----
		try {
			// Widths are in pixels, as LayoutParams.width is. The current width is the default, so
			// a missing extra changes nothing, and any exception here is ignored.
			ViewGroup.LayoutParams param = ivAppCallBg.getLayoutParams();
			param.width = nowIntent.getIntExtra("IMG_BG_WIDTH", param.width);
		} catch (Exception e) {
		}
		
		try {
			reqCARD = nowIntent.getStringExtra("IMG_CARD_PATH");
		} catch (Exception e) {
			reqCARD = null;
			e.printStackTrace();
		}
		if(reqCARD != null){
			try {
				Drawable d = Drawable.createFromPath(new File(reqCARD).getAbsolutePath());
				iv_card.setImageDrawable(Objects.requireNonNull(d));
			} catch (Exception e) {
				e.printStackTrace();
				if("R10D".equals(Build.MODEL)) {
					if (pref.getBoolean("ED-925", false))
						iv_card.setImageResource(R.drawable.card_ssp);
					else
						iv_card.setImageResource(R.drawable.card);
				} else {
					iv_card.setImageResource(R.drawable.card);
				}
			}
		}

		//----CallPopup Req Int----
		try {
			ViewGroup.LayoutParams param = iv_card.getLayoutParams();
			param.width = nowIntent.getIntExtra("IMG_CARD_WIDTH", param.width);
		} catch (Exception e) {
		}
		
		try {
			reqCLOSE = nowIntent.getStringExtra("IMG_CLOSE_PATH");
		} catch (Exception e) {
			reqCLOSE = null;
			e.printStackTrace();
		}
		if(reqCLOSE != null) {
			try {
				Drawable d = Drawable.createFromPath(new File(reqCLOSE).getAbsolutePath());
				bt_close.setBackground(Objects.requireNonNull(d));
			} catch (Exception e) {
				e.printStackTrace();
				bt_close.setBackgroundResource(R.drawable.close);
			}
		}

		//----CallPopup Req Int----
		try {
			ViewGroup.LayoutParams param = bt_close.getLayoutParams();
			param.width = nowIntent.getIntExtra("IMG_CLOSE_WIDTH", param.width);
			// The close button is kept square: its height always follows the width, overridden or
			// not.
			param.height = param.width;
		} catch (Exception e) {
		}
		
		// -1 marks a size that was not given, and only positive sizes are applied, in dip. Colours
		// go through Color.parseColor, and an unparsable colour is ignored so the theme colour
		// stays.
		this.reqTextMainSize = nowIntent.getIntExtra("TEXT_MAIN_SIZE", -1);
		this.reqTextSub1Size = nowIntent.getIntExtra("TEXT_SUB1_SIZE", -1);
		this.reqTextSub2Size = nowIntent.getIntExtra("TEXT_SUB2_SIZE", -1);
		this.reqTextSub3Size = nowIntent.getIntExtra("TEXT_SUB3_SIZE", -1);
		this.reqTextMainColor = nowIntent.getStringExtra("TEXT_MAIN_COLOR");
		this.reqTextSub1Color = nowIntent.getStringExtra("TEXT_SUB1_COLOR");
		this.reqTextSub2Color = nowIntent.getStringExtra("TEXT_SUB2_COLOR");
		this.reqTextSub3Color = nowIntent.getStringExtra("TEXT_SUB3_COLOR");
		
		if(this.reqTextMainSize > 0) 
			this.tvAppCallText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.reqTextMainSize);
		
		if(this.reqTextMainColor != null) {
			try {
				this.tvAppCallText.setTextColor(Color.parseColor(this.reqTextMainColor));
			} catch (Exception e) {
			}
		}
		
		if(this.reqTextSub1Size > 0) 
			this.tvAppCallIntig.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.reqTextSub1Size);
		
		if(this.reqTextSub1Color != null) {
			try {
				this.tvAppCallIntig.setTextColor(Color.parseColor(this.reqTextSub1Color));
			} catch (Exception e) {
			}
		}
		
		// The sub2 size and colour apply to both the H/W and S/W labels.
		if(this.reqTextSub2Size > 0){ 
			this.tvAppCallHwAuth.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.reqTextSub2Size);
			this.tvAppCallSwAuth.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.reqTextSub2Size);
		}
		if(this.reqTextSub2Color != null) {
			try {
				this.tvAppCallHwAuth.setTextColor(Color.parseColor(this.reqTextSub2Color));
				this.tvAppCallSwAuth.setTextColor(Color.parseColor(this.reqTextSub2Color));
			} catch (Exception e) {
			}
		}
		
		if(this.reqTextSub3Size > 0) 
			this.tvAppCallTimeout.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.reqTextSub3Size);
		
		if(this.reqTextSub3Color != null) {
			try {
				this.tvAppCallTimeout.setTextColor(Color.parseColor(this.reqTextSub3Color));
			} catch (Exception e) {
			}
		}
		
		// Custom texts. Empty or missing ones are replaced with defaults below, and TEXT_DECLINE
		// gets its general default only after the BL case has had the chance to set its own.
		this.reqTextProcess = nowIntent.getStringExtra("TEXT_PROCESS");
		this.reqTextComplete = nowIntent.getStringExtra("TEXT_COMPLETE");
		this.reqTextDecline = nowIntent.getStringExtra("TEXT_DECLINE");
		this.reqTextFallback = nowIntent.getStringExtra("TEXT_FALLBACK");
		this.reqTextSign =  nowIntent.getStringExtra("TEXT_SIGN"); 
		
		// D1 gets its own default progress text; every other type shares one.
		if(this.reqTextProcess == null || this.reqTextProcess.isEmpty()) 
			if("D1".equals(strTranType))
				this.reqTextProcess = "IC승인이 진행중입니다";
			else
				this.reqTextProcess = "승인이 진행중입니다";

		if(this.reqTextComplete == null || this.reqTextComplete.isEmpty()) 
			this.reqTextComplete = "승인이 정상적으로 완료되었습니다";
		
		if(this.reqTextSign == null || this.reqTextSign.isEmpty()) 
			this.reqTextSign = "서명해주세요.";
		textView_sign_txt.setText(this.reqTextSign);
		
		
		// BL sets the amounts to 1, 0 and 0 only so that the checks below pass, and it gives its
		// own default decline text.
		if("BL".equals(strTerminalType)) {
			if(this.reqTextDecline == null || this.reqTextDecline.isEmpty()) 
				this.reqTextDecline = "조회되었습니다.";
			strTotalAmt = "1";
			strTax = "0";
			strTip = "0";
		}
		
		// Types without a payment amount get 0 for all amounts, terminal type 40, and the
		// background without text.
		if("SR".equals(strTranType) || "UL".equals(strTranType) || "BC".equals(strTranType) || "F3".equals(strTranType) || "SL".equals(strTranType) || "DL".equals(strTranType)) {
			this.strTotalAmt = "0";
			this.strTax = "0";
			this.strTip = "0";
            this.strTerminalType = "40";
			ivAppCallBg.setImageResource(R.drawable.background_notext);
		}
		
		// TR moves TOTAL_AMOUNT into strTokenExpired before the amount is set to 1, so the
		// caller's value is not lost.
		if("TR".equals(strTranType)) {
			if(strTotalAmt != null && !strTotalAmt.isEmpty() && !"".equals(strTotalAmt)) {
				strTokenExpired = strTotalAmt;
			} else {
				strTokenExpired = "K";
			}
			strTotalAmt = "1";
			strTax = "0";
			strTip = "0";
		}
		
		if(this.reqTextDecline == null || this.reqTextDecline.isEmpty()) 
			this.reqTextDecline = "승인이 거절되었습니다";
		
		/************ 버튼 Listener ************/
		bt_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ("EZCTRL".equals(commType)) {
                    // 246 is 0xF6, the same stop command that the timeout messages send.
                    ezCtrlSender.KReqCMD("KICC", 246, 0, 0, "".getBytes());
                    approvalflag = true;
                    delayhandler.postDelayed(new Runnable() {

                        public void run() {
							resultIntent.putExtra("RESULT_CODE", "9999");
							resultIntent.putExtra("RESULT_MSG", "USER CANCEL");
							onEasyCardFinishLAST();
                        }
                    }, 500);
				} else {
					if (kiccUsbModule != null && kiccUsbModule.isOpen())
						kiccUsbModule.KReqCMD(246, 0, 0, null);

					approvalflag = true;

					delayhandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (kiccUsbModule != null) {
								resultIntent.putExtra("RESULT_CODE", "9999");
								resultIntent.putExtra("RESULT_MSG", "USER CANCEL");
								onEasyCardFinishLAST();
							}
						}
					}, 500);
				}
			}
		});
		
		// Cancel on the signature screen. It is ignored once approvalflag is set, so it cannot
		// interrupt an approval already under way; otherwise it hides the pad and cancels exactly
		// like bt_close.
		bt_sv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(approvalflag)
					return;

				setSignViewClear();
				tvAppCallText.setText("거래를 취소하였습니다.");

				if ("EZCTRL".equals(commType)) {
                    ezCtrlSender.KReqCMD("KICC", 246, 0, 0, "".getBytes());
                    approvalflag = true;
                    delayhandler.postDelayed(new Runnable() {

                        public void run() {
							resultIntent.putExtra("RESULT_CODE", "9999");
							resultIntent.putExtra("RESULT_MSG", "USER CANCEL");
							onEasyCardFinishLAST();
                        }
                    }, 500);
				} else {
					if (kiccUsbModule != null && kiccUsbModule.isOpen())
						kiccUsbModule.KReqCMD(246, 0, 0, null);

					approvalflag = true;

					delayhandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (kiccUsbModule != null) {
								resultIntent.putExtra("RESULT_CODE", "9999");
								resultIntent.putExtra("RESULT_MSG", "USER CANCEL");
								onEasyCardFinishLAST();
							}
						}
					}, 500);
				}

			}
		});		
		
		/* 가맹점 다운로드가 필요합니다. */
		if(!"F3".equals(strTranType) && getTID("").isEmpty()){
        	// getTID with an empty argument reads the first shop row and loads it into the shop_
        	// fields; an empty result means no shop is stored. F3 is exempt because it is the
        	// download itself.
        	resultIntent.putExtra("RESULT_CODE", "9970");
    		resultIntent.putExtra("RESULT_MSG", "가맹점 다운로드가 필요합니다.");
    		onEasyCardFinishLAST();
    		return;
        }
		// A given SHOP_TID must exist in the shop table. When it does, this lookup also loads that
		// shop's details into the shop_ fields used by parsing_recvMessage.
		if(strTID != null && !strTID.isEmpty() && getTID(strTID).isEmpty()) {//입력한 SHOP_TID가 가맹점 테이블에 존재하지 않음 
        	resultIntent.putExtra("RESULT_CODE", "9971");
    		resultIntent.putExtra("RESULT_MSG", "설정에 없는 단말기 번호입니다.");
    		onEasyCardFinishLAST(); 
    		return;
    	}
        
		/* 처리 시작 */
		if(strTID == null || strTID.isEmpty()) 
		strTID = getTID(""); //자동
		// From here on strTranType is exactly two characters, which the substring(0, 1) calls in
		// later methods rely on.
		if(strTranType == null || strTranType.length() != 2) {
			resultIntent.putExtra("RESULT_CODE", "9980");
			resultIntent.putExtra("RESULT_MSG", "거래구분코드(TRAN_TYPE)가 잘못되었습니다");
			onEasyCardFinishLAST();
			return;
		}

		// RB stops here: onShow leads to onReadytoComm, which sees rbflag and runs only the
		// rollback.
		if("RB".equals(strTranType)) {
			tvAppCallText.setText("통신취소 중입니다");
			rbflag = true;
			onShow();
			return;
		}
		rbflag = false;

		if("CR".equals(strTranType)) {
			// CR skips the amount checks below.
			tvAppCallText.setText("리더기로 요청 중 입니다.");
			onShow();
			return;
		}

		if(strTerminalType == null || strTerminalType.length() != 2) {
			resultIntent.putExtra("RESULT_CODE", "9981");
			resultIntent.putExtra("RESULT_MSG", "단말기구분코드(TERMINAL_TYPE)가 잘못되었습니다");
			onEasyCardFinishLAST();
			return;
		} 
		// The total must be one to nine digits. Nine digits is at most 999999999, below
		// Integer.MAX_VALUE, so the later parseInt calls cannot fail on length.
		if(strTotalAmt == null || strTotalAmt.length() < 1 || strTotalAmt.length() > 9 || !TextUtils.isDigitsOnly(strTotalAmt)){
			resultIntent.putExtra("RESULT_CODE", "9982");
			resultIntent.putExtra("RESULT_MSG", "총 결제 금액이 잘못되었습니다");
			onEasyCardFinishLAST();
			return;
		} 
		// Tax must be digits, unless TAX_OPTION is A, in which case makeMessage computes it.
		if(strTax == null || strTax.length() < 1 || !TextUtils.isDigitsOnly(strTax)){
			if(strTaxOption == null || (strTaxOption != null && !"A".equals(strTaxOption))) {
				resultIntent.putExtra("RESULT_CODE", "9983");
				resultIntent.putExtra("RESULT_MSG", "부가세 금액이 잘못되었습니다");
				onEasyCardFinishLAST();
				return;
			}
		}
		// Tip is only checked for presence. A non-numeric tip later parses as 0 for the arithmetic
		// but is still sent as written in S17.
		if(strTip == null || strTip.length() < 1) { 
			resultIntent.putExtra("RESULT_CODE", "9984");
			resultIntent.putExtra("RESULT_MSG", "봉사료 금액이 잘못되었습니다");
			onEasyCardFinishLAST();
			return;
		}
		// Cancellation-style types must carry the original approval number and date. The two
		// checks run separately so each missing field has its own code.
		if("D4".equals(strTranType) || "Z2".equals(strTranType) || "B2".equals(strTranType) || "B4".equals(strTranType)) {
			if(strApprovalNo == null || strApprovalNo.length() < 1) {
				resultIntent.putExtra("RESULT_CODE", "9985");
				resultIntent.putExtra("RESULT_MSG", "원 승인번호가 잘못되었습니다");
				onEasyCardFinishLAST();
				return;
			}
		}
		if("D4".equals(strTranType) || "Z2".equals(strTranType) || "B2".equals(strTranType) || "B4".equals(strTranType)) {
			if(strApprovalDate == null || strApprovalDate.length() < 1) {
				resultIntent.putExtra("RESULT_CODE", "9986");
				resultIntent.putExtra("RESULT_MSG", "원 승인일자가 잘못되었습니다");
				onEasyCardFinishLAST();
				return;
			}
		}
		
		// A D1 with a caller barcode goes straight to onShow, before the timeout is parsed and
		// before the tip is merged into the total.
		if("D1".equals(strTranType) && strBarcodeData != null && strBarcodeData.length() > 10) {
			onShow();
			return;
		}

        if("F3".equals(strTranType)) { //가맹점 다운로드 요청
        	tvAppCallText.setText("가맹점 다운로드 중입니다.");
        	String [] array = null;
        	boolean res = false;
        	// OPTION_FIELD is split on ';'. Four non-empty leading fields start the download, and
        	// a fifth field of Y first deletes every stored shop, even if the download then fails;
        	// a;b;c;d;Y clears the table and downloads. A value under three characters, fewer
        	// fields or an empty one ends with 9999.
        	if(strOptionField == null || strOptionField.length() < 3) {
        		
        	} else {
        		array = strOptionField.split(";");
        		if(array.length >= 5 && !array[4].isEmpty()) {
        			if("Y".equals(array[4]))
        				deleteShopAll();
    			}
        		if(array.length >= 4 && !array[0].isEmpty() && !array[1].isEmpty() && !array[2].isEmpty() && !array[3].isEmpty()) {
            		res = true;
            		ShopDownAsync networkTask = new ShopDownAsync();
            		String [] arr = {array[0],array[1],array[2],array[3]};
            		// The download runs on the thread pool while onCreate continues to onShow;
            		// shopprocess_recv finishes the popup when the result arrives.
            		networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,arr);
            	}
        	}
        	if(!res) {
        		resultIntent.putExtra("RESULT_WHO", "EASYCARD-A");
	    		resultIntent.putExtra("RESULT_CODE", "9999");
	    		resultIntent.putExtra("RESULT_MSG", "가맹점다운로드처리에 실패하였습니다");
	    		onEasyCardFinishLAST();
	    		return;
        	}
        } 
        
        // Reader wait in seconds; a missing or non-numeric TIMEOUT gives 30.
        try{
        	timeout = Integer.parseInt(strTimeout);
        }catch(Exception e){
        	timeout = 30;
        }
                        
        int tip = 0;
        try {
        	tip = Integer.parseInt(strTip);
        }catch(Exception e){
        	
        }
        
        // The tip is added to the total unless TIP_OPTION is A, which means the total already
        // includes it. A total of 10000 with tip 1000 becomes 11000, while under A it stays 10000.
        int totalamount = 0;
        try {
	        totalamount = Integer.parseInt(strTotalAmt);
	        if(strTipOption == null || !"A".equals(strTipOption))
	        	totalamount += tip;
        }catch(Exception e){
        	
        }
        
        // Under A the tip must fit inside the total: a total of 5000 with a tip of 6000 ends with
        // 9984.
        if(strTipOption != null && "A".equals(strTipOption)) {
        	if(tip > Integer.parseInt(strTotalAmt)) { 
        		resultIntent.putExtra("RESULT_CODE", "9984");
    			resultIntent.putExtra("RESULT_MSG", "봉사료 금액이 잘못되었습니다");
    			onEasyCardFinishLAST();
    			return;
        	}
        }
        // From here on strTotalAmt holds the merged total that makeMessage sends as S12.
        strTotalAmt = String.valueOf(totalamount);
		
		onShow();	
	}

	/**
	 * Downloads shop data on a pool thread. The first four OPTION_FIELD values are passed together
	 * with a fixed fourth parameter, the IP preference, port 4110 and the library path; the reply
	 * is decoded as EUC-KR and trimmed.
	 */
	public class ShopDownAsync extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params){
			String  result = "";
			try {
				result = new String (KiccModule.KiccDownShopInfo(
						params[0],
						params[1],
						params[2],
						"1000",
						params[3],
						pref.getString("IP", "203.0.113.21"),
						4110,
						KiccPath), "EUC-KR").trim();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// On an encoding failure the result stays empty.
			return result;
		}

		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);

			// split always yields at least one element, so an empty result becomes
			// shopprocess_recv("", "") and is reported as a failure.
			String [] array = result.split("\\|");
			if(array.length > 0) {
				if(array.length > 1)
					shopprocess_recv(array[0],array[1]);
				else
					shopprocess_recv(array[0],"");
			}
		}
	}
  /**
   * Cash-receipt identification number, sent as S09 by ApprovalK. It is typed on the keypad,
   * received from the reader, or a fixed value for B3 and B4.
   */
  private String strInput;

  /**
   * Card data for S09 in Approval: the plain card number, or the SECU record when the reader
   * supplied one. util.setClearString wipes it after each approval.
   */
  private byte[] carddata;
  /**
   * Copy of the card number, kept only for cash receipts B1 and B2. Approval uses it instead of
   * carddata when no dongle flag was read.
   */
  private byte[] cashdata;
  /**
   * Barcode bytes read by the reader, used by ApprovalB when the caller gave no barcode of its
   * own.
   */
  private byte[] barcodedata;
  /**
   * EMV data for the approval call. It is filled by GetEmv or by the USB IC reply, and reset to
   * empty by CmdReading and after every approval.
   */
  private String emvdata = "";
  /**
   * First three characters of the reader's card header. makeMessage sends it as S06 in preference
   * to DONGLE_FLAG.
   */
  private String dongleflag = "";
  /**
   * Kind of card read, taken from the first data character of a 0x20 reply. B routes the approval
   * to ApprovalB, and C or R together with EMV data selects I1 or I4 in makeMessage.
   */
  private String readcardtype = "";

  /**
   * Set by onShow. MakePosSeq needs it for the content resolver, and MakePosSeq is only reached
   * after onShow has run.
   */
  private Context mContext = null;

  /**
   * POS sequence number for strTID, up to 15 characters; empty when none could be obtained.
   */
  private String posseq = "";


  /**
   * Assembles the common request fields as KEY=value; pairs in a fixed order: S01 to S06, S11,
   * S13, S12, S14 to S19, S26, S28, S29 and S34. Callers then append S08 and S09. It returns null
   * when the total, or the tax without option A, does not parse, and under option A it overwrites
   * strTax as a side effect.
   */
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

    // S03 is always a single space.
    tmp += "S03= ;";

    // S04 is ST for a barcode D1 sale and TK for TR; otherwise the terminal type is sent as given.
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

    // S13 goes out unparsed, exactly as the caller wrote it.
    if (strCashAmount != null && !strCashAmount.isEmpty()) {
      tmp += "S13=" + strCashAmount + ";";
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
      // TK sends the token expiry value in place of an amount.
      tmp += "S12=" + strTokenExpired + ";";
    }else{
      tmp += "S12=" + strTotalAmt + ";";
    }



    // The original approval number, date and password are each sent only when present.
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

    // S17 carries the tip text as received, while tip holds its numeric value for the tax
    // calculation; a non-numeric tip counts as 0 there.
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

    // BL sends tax 0 even when option A computed a value.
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

    // S26 is sent only when ADD_FIELD is non-empty.
    if (strAddField != null && strAddField.length() > 0) {
      tmp += "S26=" + strAddField + ";";
    }

    // AppName(S28): 버전 정보에서 구분자(.)를 제거하여 입력
    tmp += "S28=ECA" + BuildConfig.VERSION_NAME.replace(".", "") + ";";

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
        // Other D requests, without a POS sequence, send only the extension option, or an empty
        // S34.
        tmp += "S34=" + (strExtensionOption == null ? "" : strExtensionOption) + ";";
      }
    } else {
      tmp += "S34=" + (strExtensionOption == null ? "" : strExtensionOption) + ";";
    }

    // The result always ends with S34, so the S08 and S09 that callers append come last.
    return tmp;
  }

  /**
   * Brings the popup into its working state: it re-applies the immersive flags, clears
   * approvalflag, stores the context that MakePosSeq needs, and then starts the link through
   * onReadytoComm.
   */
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

  /**
   * Pause and stop add nothing; pending handler messages keep their schedules.
   */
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
      // Removing 0 to 8 by number and then everything with removeCallbacksAndMessages(null) also
      // clears the cash messages 12 and 13.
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

      // The handler fields are nulled after their queues are emptied. The delayed USB finishes
      // check kiccUsbModule for null, and it is nulled below.
      uiHandler = null;
      pHandler = null;
      mHandler = null;
      delayhandler = null;

      if ("EZCTRL".equals(commType)) {
        try {
          // unregisterReceiver throws IllegalArgumentException for a receiver that is not
          // registered; that is ignored here.
          unregisterReceiver(ezCtrlReceiver);
        } catch (Exception e) {
        }

      } else {

        if (kiccUsbModule != null && kiccUsbModule.isOpen()) {
          kiccUsbModule.UsbDisconnect();
        }
        kiccUsbModule = null;
      }
      // Clearing calling here lets the next request through even when the flow ended through
      // onEasyCardFinishLAST, which leaves the flag alone.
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

  /**
   * Creates the LOG and TRLOG folders under Constants.KICC_PATH; mkdirs also creates missing
   * parents, and existing folders are left as they are.
   */
  public void MakeFolder() {


    File fileYear = new File(Constants.KICC_PATH + "LOG");
    if (!fileYear.isDirectory())
      fileYear.mkdirs();

    File fileMonth = new File(Constants.KICC_PATH + "TRLOG");
    if (!fileMonth.isDirectory())
      fileMonth.mkdirs();
  }

  /**
   * Sends the caller's raw command for CR and reports 0000 as soon as it is sent, without waiting
   * for a reader reply. CMD, GCD and JCD are hex text, so FB becomes 251.
   */
  public void ReqCmd() {


    // Any other type returns without doing anything.
    if ("CR".equals(strTranType)) {

    } else {
      return;
    }
    byte[] sendData = strSendMsg == null ? null : strSendMsg.getBytes();
    if ("EZCTRL".equals(commType)) {
      ezCtrlSender.KReqCMD("KICC", Integer.parseInt(strCmd, 16), Integer.parseInt(strGcd, 16), Integer.parseInt(strJcd, 16), sendData);
    } else if (!kiccUsbModule.isOpen()) {
      usbOpen();
      uiHandler.sendEmptyMessageDelayed(0, 5 * 1000);
      return;
    } else {
      // Message 0 is cancelled because the port is now open.
      uiHandler.removeMessages(0);
      kiccUsbModule.KReqCMD(Integer.parseInt(strCmd, 16), Integer.parseInt(strGcd, 16), Integer.parseInt(strJcd, 16), sendData);
    }
    resultIntent.putExtra("RESULT_CODE", "0000");
    resultIntent.putExtra("RESULT_MSG", "");
    onEasyCardFinishLAST();
  }

  /**
   * Cancels an earlier transaction by its serial number, without any card data: makeMessage
   * supplies the common fields, and TRAN_SERIALNO goes into S09.
   */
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

    // From here on, the other approval methods and the signature-screen cancel return at once.
    approvalflag = true;
    String strResponse = "";
    try {
      // The response bytes are decoded as EUC-KR.
      strResponse = new String(KiccModule.KiccApproval(3, strData, strData.length(), 3, "", "", pref.getString("IP", "203.0.113.10"), Integer.parseInt(pref.getString("PORT", "15700")), 0, "KICC", strTID, strTranNo, Constants.KICC_PATH), "EUC-KR");

    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    // parsing_recvMessage fills resultIntent and schedules the finish.
    parsing_recvMessage(strResponse);
    emvdata = "";
    dongleflag = "";
  }

  /**
   * Card approval. S08 is Q for M4 and A otherwise, and S09 carries the card data, or the cash
   * copy for a B1 or B2 read without a dongle flag.
   */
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

    // The file name that the signature callbacks write is always passed, whether or not a
    // signature was taken.
    sign_filename = Constants.KICC_SIGN_FILENAME;

    // With AUTO_UL, the reader gets the 0xFB 0x11 0x34 command with 01 before approval, and the
    // USB port is then closed.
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
    // Reader and processing timers 0 to 3 are cancelled so they cannot end the flow during
    // approval; message 4 stays armed.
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

  /**
   * Approval with a typed or received identification number instead of card data. S08 is P for M4
   * and @ otherwise, S09 is strInput, and no signature file or EMV data is passed. Unlike
   * Approval, it arms no message 4 and cancels no timers.
   */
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
    // An empty keypad entry is sent as S09=;.
    strData += "S09=" + strInput + ";";

    // The USB port is closed before the blocking call, as in the other approval methods.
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

  /**
   * Barcode approval. S08 is B for D1 and A for types starting with S; any other type gets no S08.
   * S09 is the caller's barcode when it is longer than 10 characters, otherwise the barcode the
   * reader read.
   */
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

    // A caller barcode wins over one read by the reader.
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

    // Only barcodedata is wiped here; carddata and cashdata are left for Approval to clear.
    util.setClearString(barcodedata);
    emvdata = "";
    dongleflag = "";
  }
	/**
	 * Set when the reader offers the magnetic-stripe fallback. The next 0x09 event then restarts
	 * reading, and magnetic data clears the flag again.
	 */
	private boolean readingAgain = false;
	/**
	 * Set when the TIT preference is on and a 0x09 event arrives. It changes the prompts and lets
	 * CmdReading skip the insert-card countdown.
	 */
	private boolean titCardInput = false;
	
	/**
	 * Maps a library reply of the form code|fields|message into resultIntent. A non-negative code
	 * with exactly three parts is a normal reply: each Rnn=value field becomes an extra, then R25
	 * and the shop details are added. Any other shape is an error: -2030 to -2099 trigger a
	 * network rollback, and anything else ends with 9991. Normal and empty replies both end with a
	 * broadcast and onEasyCardFinish after 100 ms.
	 */
	private void parsing_recvMessage(String strRecvMsg)
	{
		if(strRecvMsg != null && !"".equals(strRecvMsg))
		{
			// The -1 limit keeps empty trailing parts, so 0|R07=0000;| still has three parts.
			String[] items_str = strRecvMsg.split("\\|", -1);
			// items_str[0] must be an integer, or parseInt throws here.
			if(items_str[0] != null && items_str.length == 3 && Integer.parseInt(items_str[0]) >= 0)
			{
				String field_msg = items_str[1];
				String[] field_items = field_msg.split(";");
				String[] field_data;
				// A field without '=' or with an empty value splits into one part and is skipped.
				for(String temp : field_items)
				{
					field_data = temp.split("=");
					if(field_data.length > 1)
					{
						if("R02".equals(field_data[0]))
						{
							resultIntent.putExtra("TCC", field_data[1]);
						}
						else if("R06".equals(field_data[0]))
						{
							resultIntent.putExtra("SHOP_TID", field_data[1]);
						}
						else if("R07".equals(field_data[0]))
						{
							// Only 0000 shows the completion text; any other code is shown in
							// brackets before the decline text, for example [8001] followed by the
							// decline message.
							if("0000".equals(field_data[1]))
							{
								tvAppCallText.setText(reqTextComplete);
							}
							else
							{
								tvAppCallText.setText("[" + field_data[1] + "]" + reqTextDecline);
							}

							if(test_mode)
							{
								resultIntent.putExtra("RESULT_CODE", strTestResultCode);
							}
							else
							{
								resultIntent.putExtra("RESULT_CODE", field_data[1]);
							}						
						}
						else if("R11".equals(field_data[0]))
						{
							resultIntent.putExtra("EVENT_NUM", field_data[1]);
						}
						else if("R12".equals(field_data[0]))
						{
							resultIntent.putExtra("APPROVAL_NUM", field_data[1]);
						}
						else if("R08".equals(field_data[0]))
						{
							resultIntent.putExtra("ACQUIRER_CODE", field_data[1]);
						}
						else if("R19".equals(field_data[0]))
						{
							resultIntent.putExtra("DISPLAY_FLAG", field_data[1]);
						}
						else if("R18".equals(field_data[0]))
						{
							resultIntent.putExtra("ACQUIRER_NAME", field_data[1]);
						}
						else if("R17".equals(field_data[0]))
						{
							resultIntent.putExtra("MERCHANT_NUM", field_data[1]);
						}
						else if("R26".equals(field_data[0]))
						{
							// Dashes are removed first, and a number still longer than 14
							// characters is cut to its first 8. So 1234-5678-9012-3456 becomes
							// 12345678, while 14 characters or fewer are kept whole.
							field_data[1] = field_data[1].replace("-", "");
							if(field_data[1].length() > 14){
								field_data[1] = field_data[1].substring(0, 8);
							}
							resultIntent.putExtra("CARD_NUM", field_data[1]);

							char[] sendData1 = new char[field_data[1].length()];
							Arrays.fill(sendData1, (char)0xFF);

							char[] sendData2 = new char[field_data[1].length()];
							Arrays.fill(sendData2, (char)0x00);
							new String(sendData1);
							new String(sendData2);
						}
						else if("R16".equals(field_data[0]))
						{
							resultIntent.putExtra("CARD_NAME", field_data[1]);
						}
						else if("R15".equals(field_data[0]))
						{
							resultIntent.putExtra("ISSUER_CODE", field_data[1]);
						}
						else if("R10".equals(field_data[0]))
						{
							resultIntent.putExtra("APPROVAL_DATE", field_data[1]);	
						}
						else if("R20".equals(field_data[0]))
						{
							// Values containing '=' were split above; R20 joins the pieces back,
							// so R20=A=B gives A=B.
							String msg = field_data[1];
							if(field_data.length > 2)
							{
								for(int i=2;i<field_data.length;i++)
								{
									msg += "=";
									msg += field_data[i];
								}
							}
							if(test_mode)
							{
								resultIntent.putExtra("RESULT_MSG", "테스트 응답입니다." + msg);
							}
							else
							{
								resultIntent.putExtra("RESULT_MSG", msg);
							}						
						}
						else if("R22".equals(field_data[0]))
						{
							resultIntent.putExtra("NOTICE", field_data[1]);
						}
						else if("R23".equals(field_data[0]))
						{
							resultIntent.putExtra("TRAN_SERIALNO", field_data[1]);
						}
						else if("R28".equals(field_data[0]))
						{
							resultIntent.putExtra("AD1", field_data[1]);
						}
						else if("R29".equals(field_data[0]))
						{
							resultIntent.putExtra("AD2", field_data[1]);
						}
						else if("R13".equals(field_data[0]))
						{
							resultIntent.putExtra("TPK", field_data[1]);
						}
						else if("R14".equals(field_data[0]))
						{
							resultIntent.putExtra("TMK", field_data[1]);
						}
						else if("R21".equals(field_data[0]))
						{
							resultIntent.putExtra("CASHAMOUNT", field_data[1]);
						}
						else if("R30".equals(field_data[0]))
						{
							resultIntent.putExtra("DONGLE_INFO", field_data[1]);
						}
					}
				}

				// A reply without R25, or with R25 last and unterminated, reads as an empty R25.
				String r25_msg = field_msg + ";R25=;";
				int index = r25_msg.indexOf("R25=");
				String strTmp_R25 = r25_msg.substring(index, r25_msg.indexOf(";", index));
				strTmp_R25 = strTmp_R25.substring(4);
				// Over four characters, the first character becomes DSC_YN and everything from
				// index 3 becomes EXTENSION_OPTION, so YXXabc gives Y and abc. Four or fewer
				// characters are returned whole as DSC_YN.
				if(strTmp_R25.length() > 4)
				{
					resultIntent.putExtra("DSC_YN", strTmp_R25.substring(0,1));
					resultIntent.putExtra("EXTENSION_OPTION", strTmp_R25.substring(3));
				}
				else
				{
					resultIntent.putExtra("DSC_YN", strTmp_R25);
				}

				// The shop details come from the last getTID lookup, made in onCreate.
				resultIntent.putExtra("SHOP_NAME", shop_name);
				resultIntent.putExtra("SHOP_BIZ_NUM", shop_bizno);
				resultIntent.putExtra("SHOP_TEL", shop_tel);
				resultIntent.putExtra("SHOP_ADDRESS", shop_address);
				resultIntent.putExtra("SHOP_OWNER", shop_owner);
				resultIntent.putExtra("SHOP_AS_TEL", shop_astel);
			}
			else
			{
				util.appendLog("@@@@ VAN Communicate Error");
				// Codes from -2030 down to -2099 start a network rollback through KiccRollBack,
				// which blocks until it answers.
				if(Integer.parseInt(items_str[0]) <= -2030 && Integer.parseInt(items_str[0]) >= -2099)
				{
					// Message 5, due in 60 s, is removed as soon as the rollback returns.
					uiHandler.sendEmptyMessageDelayed(5, 1000 * 60);
					tvAppCallText.setText("통신취소 중입니다");
					String temp = "";
					try{
						temp = new String(KiccModule.KiccRollBack(
								pref.getString("IP", "203.0.113.21")
								, Integer.parseInt(pref.getString("PORT", "15700"))
								, 0, "KICC", Constants.KICC_PATH ),"EUC-KR");
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// A rollback reply with code 0 becomes 9979 and goes through onEasyCardFinish,
					// which also stores it as the last result. Other codes become 9975 or 9978 and
					// finish through onEasyCardFinishLAST, which does not store it.
					String[] items = temp.split("\\|");
					uiHandler.removeMessages(5);
					if( items != null && items.length >= 2 )
					{
						if(Integer.parseInt(items[0]) == 0)
						{
							resultIntent.putExtra("RESULT_CODE", "9979");
							resultIntent.putExtra("RESULT_MSG", new String("통신취소 되었습니다"));
							try{
								tvAppCallText.setText("통신취소 되었습니다");
							}
							catch(Exception e){tvAppCallText.setText(e.toString());}
							// Amounts are added on every rollback path, so the caller sees what
							// was attempted.
							resultIntent.putExtra("TOTAL_AMOUNT", strTotalAmt);
							resultIntent.putExtra("TAX", strTax);
							resultIntent.putExtra("TIP", strTip);
							resultIntent.putExtra("INSTALLMENT", strInstallment);
							delayhandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									onEasyCardFinish();
								}
							}, 10);						
						}
						else
						{
							if(Integer.parseInt(items[0]) <= -2030 && Integer.parseInt(items[0]) >= -2099)
							{
								resultIntent.putExtra("RESULT_CODE", "9975");
								resultIntent.putExtra("RESULT_MSG", "응답전문 미수신 에러");
								try{
									tvAppCallText.setText(new String(items[1]));
								}
								catch(Exception e){tvAppCallText.setText(e.toString());Log.e("socket error", e.toString());}
							}
							else
							{
								resultIntent.putExtra("RESULT_CODE", "9978");
								resultIntent.putExtra("RESULT_MSG", new String(items[1]));
								try{
									tvAppCallText.setText(new String(items[1]));
								}
								catch(Exception e){tvAppCallText.setText(e.toString());Log.e("socket error", e.toString());}
							}
							resultIntent.putExtra("TOTAL_AMOUNT", strTotalAmt);
							resultIntent.putExtra("TAX", strTax);
							resultIntent.putExtra("TIP", strTip);
							resultIntent.putExtra("INSTALLMENT", strInstallment);
							delayhandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									onEasyCardFinishLAST();
								}
							}, 10);
						}
					}
					else
					{
						// Fewer than two parts in the rollback reply gives 9978.
						resultIntent.putExtra("RESULT_CODE", "9978");
						resultIntent.putExtra("RESULT_MSG", "기타오류(통신취소)");
						resultIntent.putExtra("TOTAL_AMOUNT", strTotalAmt);
						resultIntent.putExtra("TAX", strTax);
						resultIntent.putExtra("TIP", strTip);
						resultIntent.putExtra("INSTALLMENT", strInstallment);
						delayhandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								onEasyCardFinishLAST();
							}
						}, 10);					
					}
				}
				else{
					// Other errors give 9991, with the third part as the message, or the last part
					// when there are fewer; for -1|timeout that is timeout.
					resultIntent.putExtra("RESULT_CODE", "9991");
					resultIntent.putExtra("RESULT_MSG", new String(items_str[Math.min(2, items_str.length - 1)]));
					try{
						// For -2003 the third part is split on '=' and its second and third pieces
						// are shown under the code. Fewer pieces throw, and the exception text is
						// shown instead.
						if(Integer.parseInt(items_str[0]) == -2003)
						{
							String[] field_items = new String(items_str[2]).split("=");
							tvAppCallText.setText(new String(items_str[0]) + "\n" + 
									field_items[1] + "\n" + field_items[2]);
						}
						else
						{
							tvAppCallText.setText(new String(strRecvMsg));
						}
					}
					catch(Exception e){tvAppCallText.setText(e.toString());}
					delayhandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							onEasyCardFinish();
						}
					}, 10);				
				}
				// Error paths return here and never reach the broadcast below.
				return;
			}
		}

		// Reached by normal replies and by an empty or null reply; an empty or null reply sets no
		// RESULT_CODE here.
		resultIntent.putExtra("TOTAL_AMOUNT", strTotalAmt);
		resultIntent.putExtra("TAX", strTax);
		resultIntent.putExtra("TIP", strTip);
		resultIntent.putExtra("INSTALLMENT", strInstallment);

		if(signBmpData != null && signBmpData.length() > 1){
			resultIntent.putExtra("SIGN_DATA", signBmpData);
		}

		// Every extra is copied as a string, with the raw reply added as VANRCV. onEasyCardFinish
		// then sends its own broadcast as well, so a normal reply produces two broadcasts on this
		// action.
		Bundle extras = resultIntent.getExtras();
		Intent intent = new Intent("kr.co.zendero.easycarda.broadcast");

		if(extras != null)
		{
			for (String key : extras.keySet()) {
				if(key == null) continue;
				if(extras.get(key) == null) continue;
				intent.putExtra(key,extras.get(key).toString());
			}
		}
		intent.putExtra("VANRCV", strRecvMsg);
		intent.setPackage(getCallingPackage());
		sendBroadcast(intent);
		delayhandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onEasyCardFinish();
			}
		}, 100);
	}

	/**
	 * Details of the shop last read by getTID. They stay empty until a lookup finds a row.
	 */
	private String shop_bizno = "";
	private String shop_name = "";
	private String shop_address = "";
	private String shop_owner = "";
	private String shop_tel = "";
	private String shop_astel = "";

	/**
	 * Hides the signature area and clears the canvas. The null check covers calls made before the
	 * views are found.
	 */
	public void setSignViewClear()
	{
		if(rlSignView != null && kiccSignCanvas != null)
		{
			rlSignView.setVisibility(View.GONE);
			kiccSignCanvas.clear();
		}
	}

	/**
	 * Clears only a visible pad; a hidden one is left as it is.
	 */
	public void setSignViewReset()
	{
		if(rlSignView != null && kiccSignCanvas != null)
		{
			if(rlSignView.getVisibility() == View.VISIBLE)
			{
				kiccSignCanvas.signclear();
			}
		}
	}

	/**
	 * Starts a card read 100 ms later on delayhandler, re-reading timeout first. Over EZCTRL it
	 * sends KCardReading; over USB it sends KUsbReading, except for a D-type barcode sale above
	 * 50000 with sign flag not N and SIGN 2, which asks the reader for a signature instead. Unless
	 * TIT already registered a card, the card image and the reading countdown are shown.
	 */
	private void CmdReading() {
		emvdata = "";
		dongleflag = "";
		
		try{
			timeout = Integer.parseInt(strTimeout);
		}catch(Exception e){timeout = 30;}
		
		delayhandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Once step is 3 or more and the card command has gone out, further calls do
				// nothing unless the fallback set readingAgain.
				if(step >= 3 && cardcmdflag && readingAgain == false) return;
				if("EZCTRL".equals(commType))
				{
					if(titCardInput)
					{
						cardcmdflag = true;
						tvAppCallText.setText("카드 리딩중입니다.");
						ezCtrlSender.KCardReading("KICC", Integer.parseInt(strTotalAmt), strTID);
					}
					else
					{
						uiHandler.removeMessages(1);
						uiHandler.removeMessages(2);
						tvAppCallText.setVisibility(View.GONE);
						iv_card.setVisibility(View.VISIBLE);
						
						// Message 1 ends the read with 9994 after timeout seconds, and message 2
						// ticks the visible countdown each second.
						uiHandler.sendEmptyMessageDelayed(1, timeout * 1000);
						uiHandler.sendEmptyMessageDelayed(2,  1000);
						tvAppCallTimeout.setText("" + timeout);
						tvAppCallTimeout.setVisibility(View.VISIBLE);
						cardcmdflag = true;
						ezCtrlSender.KCardReading("KICC", Integer.parseInt(strTotalAmt), strTID);
					}					
				}
				else
				{
					// A null module means onDestroy has already run, so nothing is sent.
					if(kiccUsbModule != null)
					{
						if("D".equals(strTranType.substring(0, 1)))
						{
							// Once the barcode and sign-flag checks pass, strTotalAmt must be
							// digits or parseInt throws.
							if(strBarcodeData != null && strBarcodeData.length() > 10 && !"N".equals(strSignFlag)
									&& Integer.parseInt(strTotalAmt) > 50000)
							{
								if(pref.getInt("SIGN", 1) == 2)
								{
									// barcode payment: request the signature pad instead of a card read
									step = 5;
									readcardtype = "B";

									uiHandler.removeMessages(6);
									uiHandler.removeMessages(2);
									// The signature window is fixed at 20 s, and messages 6 and 8
									// are both due after 20 s if no signature arrives.
									timeout = 20;
									uiHandler.sendEmptyMessageDelayed(6, timeout * 1000);
									uiHandler.sendEmptyMessageDelayed(2,  1000);
									tvAppCallTimeout.setText("" + timeout);
									tvAppCallTimeout.setVisibility(View.VISIBLE);

									rlSignView.setVisibility(View.VISIBLE);
									rv_sV_sign.setVisibility(View.GONE);
									kiccSignCanvas.setVisibility(View.GONE);
									dongleSignView.setVisibility(View.GONE);

									String temp = new SimpleDateFormat("yyMMddHHmmss", Locale.KOREA).format(new Date());
									String sbuffer = "2104000200" + StringUtils.rightPad(strTotalAmt, 9, " ")
											+ StringUtils.rightPad(strTID, 8 , "0") + temp + temp;									
									uiHandler.sendEmptyMessageDelayed(8, 20000);
									kiccUsbModule.KReqCMD(170, 0, 0, sbuffer.getBytes());
								}
								else
								{
									if(titCardInput)
									{
										cardcmdflag = true;
										tvAppCallText.setText("카드 리딩중입니다.");
										kiccUsbModule.KUsbReading(Integer.parseInt(strTotalAmt), strTID);
									}
									else
									{
										uiHandler.removeMessages(1);
										uiHandler.removeMessages(2);
										tvAppCallText.setVisibility(View.GONE);
										iv_card.setVisibility(View.VISIBLE);
										
										uiHandler.sendEmptyMessageDelayed(1, timeout * 1000);
										uiHandler.sendEmptyMessageDelayed(2,  1000);
										tvAppCallTimeout.setText("" + timeout);
										tvAppCallTimeout.setVisibility(View.VISIBLE);
										cardcmdflag = true;
										kiccUsbModule.KUsbReading(Integer.parseInt(strTotalAmt), strTID);
									}
								}
							}
							else
							{
								if(titCardInput)
								{
									cardcmdflag = true;
									tvAppCallText.setText("카드 리딩중입니다.");
									kiccUsbModule.KUsbReading(Integer.parseInt(strTotalAmt), strTID);
								}
								else
								{
									uiHandler.removeMessages(1);
									uiHandler.removeMessages(2);
									tvAppCallText.setVisibility(View.GONE);
									iv_card.setVisibility(View.VISIBLE);
									
									uiHandler.sendEmptyMessageDelayed(1, timeout * 1000);
									uiHandler.sendEmptyMessageDelayed(2,  1000);
									tvAppCallTimeout.setText("" + timeout);
									tvAppCallTimeout.setVisibility(View.VISIBLE);
									cardcmdflag = true;
									kiccUsbModule.KUsbReading(Integer.parseInt(strTotalAmt), strTID);
								}
							}
						}
						else
						{
							if(titCardInput)
							{
								cardcmdflag = true;
								tvAppCallText.setText("카드 리딩중입니다.");
								kiccUsbModule.KUsbReading(Integer.parseInt(strTotalAmt), strTID);
							}
							else
							{
								uiHandler.removeMessages(1);
								uiHandler.removeMessages(2);
								tvAppCallText.setVisibility(View.GONE);
								iv_card.setVisibility(View.VISIBLE);
								
								uiHandler.sendEmptyMessageDelayed(1, timeout * 1000);
								uiHandler.sendEmptyMessageDelayed(2,  1000);
								tvAppCallTimeout.setText("" + timeout);
								tvAppCallTimeout.setVisibility(View.VISIBLE);
								cardcmdflag = true;
								kiccUsbModule.KUsbReading(Integer.parseInt(strTotalAmt), strTID);
							}
						}						
					}
				}
			}
		}, 100);		
	}

	/**
	 * Signature image data read back from the saved bitmap; empty until a signature completes.
	 */
	String signBmpData = "";
    /**
     * Port name for controller printing: a fixed default unless PRINT_PORT is given.
     */
    private String strPrintPort;
    /**
     * Set when the cash keypad screen opens.
     */
    private boolean cashcmdflag = false;

    /**
     * Finish used after a server reply or rollback. It adds TRAN_NO, TRAN_TYPE, STEP and VERSION,
     * returns the result, saves every extra as the LASTDATA bundle that LA replays, clears the
     * calling flag, broadcasts a string copy and finishes. Unlike onEasyCardFinishLAST, it does
     * not turn a missing RESULT_CODE into 9999.
     */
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
        // The file is cleared first so that no key from an earlier result survives next to the new
        // ones.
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
        broadCast.setPackage(getCallingPackage());
        sendBroadcast(broadCast);

        /*
         * 자동 UL
         */
        if (!"BC".equals(strTranType) && pref.getBoolean("AUTO_UL", false)) {
            // 251, 17 and 52 are 0xFB, 0x11 and 0x34, the same command sent with AUTO_UL
            // elsewhere; BC is skipped. The USB branch expects kiccUsbModule to still be set.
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

    /**
     * Entry to the reader flow. After the rooting check, a D type loads or fetches its POS
     * sequence, and then the type decides: RB rolls back, B1 and B2 open the cash keypad or cancel
     * by serial, B3 and B4 approve with a fixed input, D4 and Z2 with a long serial cancel by
     * serial, CR sends its raw command, a D1 barcode approves directly, PT prints, and anything
     * else asks the reader for device information.
     */
    public void onReadytoComm() {
        Log.e("EASYCARD", "onReadytoComm()");

        // ROOTING 체크
        if (util.RootingCheck() < 0) {
            // A negative RootingCheck result ends with 9988 before the reader is touched.
            resultIntent.putExtra("RESULT_CODE", "9988");
            resultIntent.putExtra("RESULT_MSG", "루팅 디바이스는 이용할 수 없습니다");
            onEasyCardFinishLAST();
            return;
        }

        if ("D".equals(strTranType.substring(0, 1))) {
            // An empty stored sequence triggers MakePosSeq, which asks the server for one and
            // stores it; otherwise the stored value is used.
            if ("".equals(getPosSeq(strTID)))
                MakePosSeq();
            else {
                posseqflag = true;
                posseq = getPosSeq(strTID);
            }
        }

        // RB: the rollback runs synchronously and its reply decides between 9979 and 9978. The
        // popup then finishes through onEasyCardFinish after 10 ms, storing the result for LA.
        if (rbflag) {
            /* 통신취소 */
            uiHandler.sendEmptyMessageDelayed(5, 60 * 1000);
            tvAppCallText.setText("통신취소 중입니다");

            String readmsg[] = null;
            // This reply is decoded with the default charset, unlike the EUC-KR decoding used for
            // approvals.
            String response = new String(KiccModule.KiccRollBack(pref.getString("IP", "203.0.113.21"), Integer.parseInt(Objects.requireNonNull(pref.getString("PORT", "15700"))), 0, "KICC", Constants.KICC_PATH));
            // The reply is pipe-separated, and its first part must parse as an integer.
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

            // B2 with a serial number longer than 10 characters is cancelled by serial at once;
            // other B1 and B2 requests open the cash keypad.
            if ("B1".equals(strTranType) || "B2".equals(strTranType)) {
                if ("B2".equals(strTranType) && strTranSerialNo != null &&  strTranSerialNo.length() > 10){ // B2 & 원거래일련번호별 취소
                    ApprovalCancelSerialno();
                } else { // B1 & B2(원거래번호 = 취소대상P번호)
                    // The keypad replaces the main popup. Messages 12 and 13 drive its countdown,
                    // and 13 closes it after timeout seconds.
                    rl_callpopup_root.setVisibility(View.INVISIBLE);
                    rlCashView.setVisibility(View.VISIBLE);
                    tvAppCallHwAuth.setVisibility(View.INVISIBLE);

                    cashcmdflag = true;

                    setCashButton();

                    uiHandler.sendEmptyMessageDelayed(13, timeout * 1000);
                    uiHandler.sendEmptyMessageDelayed(12, 1000);
                    tvCashTimeout.setText("" + timeout);
                    tvCashTimeout.setVisibility(View.VISIBLE);


                    // The reader link is opened alongside so the reader can supply the number.
                    // Message 0 ends with 9995 if the reader has not sent device information
                    // within 5 s.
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
                // B3 and B4 skip the reader and approve at once with a fixed identification value.
                tvAppCallText.setText(reqTextProcess);
                strInput = "0100001234";
                ApprovalK();
            } else {
                // D4 or Z2 cancelled by serial: above 50000 with sign flag not N, a signature is
                // taken first, unless SIGN is 0; otherwise the cancel goes out after 300 ms.
                if (("D4".equals(strTranType) || "Z2".equals(strTranType))
                        && strTranSerialNo != null &&  strTranSerialNo.length() > 10){ // D4,Z2 & 원거래일련번호별 취소
                    tvAppCallText.setText(reqTextProcess);
                    if (Integer.parseInt(strTotalAmt) > 50000 && !"N".equals(strSignFlag)) {
                        bt_close.setVisibility(View.GONE);
                        timeout = 20;

                        // Message 6 ends with 9973 unless signing starts within the 20 s shown.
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
                                // The static callback replaces the one registered earlier.
                                // SignStart stops the 20 s limit, and SignComplete saves the
                                // canvas, reads it into signBmpData and cancels by serial after
                                // 500 ms.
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

                                // Over USB the port is opened when closed, and the device
                                // information reply continues in packetHandler, which requests the
                                // reader signature. The frame below is built only for the
                                // controller.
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
                    // A D1 with a caller barcode approves through ApprovalB after 300 ms, taking a
                    // signature first when the amount is above 50000 and the sign flag is not N.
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
                                        // Canvas signature: ApprovalB runs 500 ms after
                                        // SignComplete.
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
                                        // With reader signing, the controller gets the request at
                                        // once, and step 5 with readcardtype B marks the barcode
                                        // path. Over USB the port is opened, and CmdReading,
                                        // reached through the device information reply, sends the
                                        // signature request.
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
                                    // At 50000 or less, or with sign flag N, ApprovalB runs
                                    // without a signature.
                                    ApprovalB();
                                }
                            }
                        };
                        delayhandler.postDelayed(app_runnable, 300);
                        return;
                    }
                    // PT with PRINT_DATA. Over the controller, the data goes to the print port
                    // after 500 ms and message 7 reports success straight away; over USB the port
                    // is opened and USBReady sends the data.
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
                        // Default controller path: request device information, and end with 9995
                        // if none arrives within 5 s.
                        ezCtrlSender.KReqCMD("KICC", 251, 17, 2, "".getBytes());
                        uiHandler.sendEmptyMessageDelayed(0, 5 * 1000);
                    } else {
                        // Default USB path: the port is opened after 300 ms when it is closed, and
                        // USBReady then sends the device information request.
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

	/**
	 * Keypad display and the card-switch area of the cash screen, found by setCashButton.
	 */
	private TextView tv_cash_input;
	private RelativeLayout rl_cash_card;

	// cash 버튼
	private Button bt_cash_00, bt_cash_01, bt_cash_02, bt_cash_03, bt_cash_04, bt_cash_05, bt_cash_06, bt_cash_07, bt_cash_08, bt_cash_09, bt_cash_010, bt_cash_del,
			bt_cash_enter, bt_cash_close;

	/**
	 * Finish used by the early exits, most errors and every timeout. It fills the same identifying
	 * extras as onEasyCardFinish and substitutes 9999 for a missing code, but it stores no
	 * LASTDATA, leaves the calling flag for onDestroy, and sends no AUTO_UL command.
	 */
	public void onEasyCardFinishLAST() {
		String versionName = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		resultIntent.putExtra("TRAN_NO", strTranNo);
		resultIntent.putExtra("TRAN_TYPE", strTranType);
		resultIntent.putExtra("STEP", String.valueOf(step));
		resultIntent.putExtra("VERSION", versionName);
		// A missing or empty RESULT_CODE is reported as "9999".
		if (resultIntent.getStringExtra("RESULT_CODE") == null || resultIntent.getStringExtra("RESULT_CODE").length() < 1) {
			resultIntent.putExtra("RESULT_CODE", "9999");
		}
		setResult(RESULT_OK, resultIntent);
		Bundle b = resultIntent.getExtras();
		// The same result also goes out as a broadcast to the calling package. Every extra is
		// copied as a string, and null keys or values are dropped.
		Intent resultSender = new Intent("kr.co.zendero.easycarda.broadcast");
		if (b != null) {
			for (String k : b.keySet()) {
				if (k != null && b.get(k) != null) {
					resultSender.putExtra(k, b.get(k).toString());
				}
			}
		}
		resultSender.setPackage(getCallingPackage());
		sendBroadcast(resultSender);

		util.printIntent("============= END EASYCARD-A ============", resultIntent);
		finish();
		// The flag is static, so it is shared by every instance. It is cleared only here, after
		// finish().
		startActivity = false;
	}

	private void checkPermission() {
		// MakeFolder runs only once both read and write storage are granted. Otherwise both are
		// requested with code 99.
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			MakeFolder();
		} else {
			// Permission to access the write external storage is required.
			if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide an additional rationale to the user.
				Toast.makeText(this, "Read/Write external storage", Toast.LENGTH_SHORT).show();
			}
			requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 99);
		}
	}

	/**
	 * Finds the keypad views and sets their listeners. It runs each time the cash screen opens,
	 * and each call replaces the previous listeners.
	 */
	private void setCashButton() {
		Log.e("heykyul", "setCashButton()");

		bt_cash_01 = findViewById(R.id.bt_cash_01);
		bt_cash_02 = findViewById(R.id.bt_cash_02);
		bt_cash_03 = findViewById(R.id.bt_cash_03);
		bt_cash_04 = findViewById(R.id.bt_cash_04);
		bt_cash_05 = findViewById(R.id.bt_cash_05);
		bt_cash_06 = findViewById(R.id.bt_cash_06);
		bt_cash_07 = findViewById(R.id.bt_cash_07);
		bt_cash_08 = findViewById(R.id.bt_cash_08);
		bt_cash_09 = findViewById(R.id.bt_cash_09);
		bt_cash_00 = findViewById(R.id.bt_cash_00);
		bt_cash_010 = findViewById(R.id.bt_cash_010);
		bt_cash_del = findViewById(R.id.bt_cash_del);
		bt_cash_enter = findViewById(R.id.bt_cash_enter);
		bt_cash_close = findViewById(R.id.bt_appcall_cash_cancel);

		tv_cash_input = findViewById(R.id.tv_cashV_input);
		rl_cash_card = findViewById(R.id.rl_cash_card);

		bt_cash_01.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Each digit key adds one character, up to at most 13.
				if (tv_cash_input.getText().length() < 13) {
					tv_cash_input.setText(tv_cash_input.getText() + "1");
				}
			}
		});

		bt_cash_02.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (tv_cash_input.getText().length() < 13) {
					tv_cash_input.setText(tv_cash_input.getText() + "2");
				}
			}
		});

		bt_cash_03.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (tv_cash_input.getText().length() < 13) {
					tv_cash_input.setText(tv_cash_input.getText() + "3");
				}
			}
		});

		bt_cash_04.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (tv_cash_input.getText().length() < 13) {
					tv_cash_input.setText(tv_cash_input.getText() + "4");
				}
			}
		});

		bt_cash_05.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (tv_cash_input.getText().length() < 13) {
					tv_cash_input.setText(tv_cash_input.getText() + "5");
				}
			}
		});

		bt_cash_06.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (tv_cash_input.getText().length() < 13) {
					tv_cash_input.setText(tv_cash_input.getText() + "6");
				}
			}
		});

		bt_cash_07.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (tv_cash_input.getText().length() < 13) {
					tv_cash_input.setText(tv_cash_input.getText() + "7");
				}
			}
		});

		bt_cash_08.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (tv_cash_input.getText().length() < 13) {
					tv_cash_input.setText(tv_cash_input.getText() + "8");
				}
			}
		});

		bt_cash_09.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (tv_cash_input.getText().length() < 13) {
					tv_cash_input.setText(tv_cash_input.getText() + "9");
				}
			}
		});

		bt_cash_00.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (tv_cash_input.getText().length() < 13) {
					tv_cash_input.setText(tv_cash_input.getText() + "0");
				}
			}
		});

		bt_cash_010.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// "010" adds three characters, so it is allowed only below 11. That keeps the
				// 13-character limit: a length of 10 becomes 13.
				if (tv_cash_input.getText().length() < 11) {
					tv_cash_input.setText(tv_cash_input.getText() + "010");
				}
			}
		});

		bt_cash_del.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Delete removes the last character and does nothing on an empty field.
				if (tv_cash_input.getText().length() > 0) {
					tv_cash_input.setText(tv_cash_input.getText().toString().substring(0, tv_cash_input.getText().length() - 1));
				}
			}
		});

		// Enter takes the typed number, which may be empty, returns to the main popup and approves
		// with ApprovalK.
		bt_cash_enter.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Pending messages 12 and 13 are removed so they cannot act after the user has
				// chosen.
				uiHandler.removeMessages(12);
				uiHandler.removeMessages(13);

				strInput = tv_cash_input.getText().toString();
				rl_callpopup_root.setVisibility(View.VISIBLE);
				rlCashView.setVisibility(View.GONE);
				bt_close.setVisibility(View.GONE);
				tvAppCallText.setText(reqTextProcess);
				// The same command goes to whichever link is active: EZCTRL, or an open USB
				// module. ApprovalK runs either way.
				if ("EZCTRL".equals(commType)) {
					ezCtrlSender.KReqCMD("KICC", 0xF6, 0, 0, null);
				} else if(kiccUsbModule != null && kiccUsbModule.isOpen()){  // usb
					// -10 as a byte is 0xF6, the value the controller branch sends.
					kiccUsbModule.KReqCMD(-10, 0, 0, null);
                }
				ApprovalK();
			}
		});

		// Close stops the countdowns and restores the main popup before cancelling.
		bt_cash_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				uiHandler.removeMessages(12);
				uiHandler.removeMessages(13);

				rl_callpopup_root.setVisibility(View.VISIBLE);
				rlCashView.setVisibility(View.GONE);

				// Closing the cash pad reuses the cancel button's own handler.
				bt_close.callOnClick();

			}
		});

		// Tapping the card area switches from the typed number to a card read. The countdown stops
		// and the reader is reset; after a short delay the 0xFB 0x11 0x23 command with 10 goes out
		// and CmdReading starts the read.
		rl_cash_card.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				uiHandler.removeMessages(12);
				uiHandler.removeMessages(13);
				rl_callpopup_root.setVisibility(View.VISIBLE);
				rlCashView.setVisibility(View.GONE);

				if ("EZCTRL".equals(commType)) {
					ezCtrlSender.KReqCMD("KICC", 0xF6, 0, 0, null);
					// 카드리딩 요청
					delayhandler.postDelayed(new Runnable() {
						public void run() {
							ezCtrlSender.KReqCMD("KICC", 0xFB, 0x11, 0x23, "10".getBytes());
							CmdReading();
						}
					}, 800L);
				} else if(kiccUsbModule != null && kiccUsbModule.isOpen()){  // usb
					kiccUsbModule.KReqCMD(-10, 0, 0, null);
                    // 카드리딩 요청
                    delayhandler.postDelayed(new Runnable() {
                        public void run() {
                            // -5 as a byte is 0xFB, matching the controller branch.
                            kiccUsbModule.KReqCMD(-5, 0x11, 0x23, "10".getBytes());
                            CmdReading();
                        }
                    }, 100);
                }


			}
		});

	}

	/**
	 * Reports RESULT_CANCELED, then finishes every activity below this one in the same affinity.
	 */
	private void finishAffinity(Activity activity) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finishAffinity();
	}

	private String getTID(String bizno) {

		String tid = "";
		String sql = "SELECT * FROM SHOPINFO";
		String[] args = null;
		if (bizno != null && !bizno.isEmpty()) {
			// The argument is matched against the TID column, not BIZNO. With a null or empty
			// argument there is no filter, so the first shop row is used.
			sql = sql + " WHERE TID=?";
			args = new String[] { bizno };
		}

		// The field helper was closed by the previous lookup; getReadableDatabase opens it again.
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor mCursor = db.rawQuery(sql, args);

		// Only the first row is read. With no rows, "" is returned and the shop fields keep their
		// earlier values.
		if (mCursor.getCount() > 0) {
			mCursor.moveToNext();
			tid = mCursor.getString(mCursor.getColumnIndex("TID"));
			shop_bizno = mCursor.getString(mCursor.getColumnIndex("BIZNO"));
			shop_name = mCursor.getString(mCursor.getColumnIndex("SHOPNAME"));
			shop_address = mCursor.getString(mCursor.getColumnIndex("ADDRESS"));
			shop_tel = mCursor.getString(mCursor.getColumnIndex("TEL"));
			shop_owner = mCursor.getString(mCursor.getColumnIndex("OWNER"));
			shop_astel = mCursor.getString(mCursor.getColumnIndex("ASTEL"));
		}
		mCursor.close();
		db.close();
		// This closes the shared dbhelper field, which getPosSeq also uses.
		dbhelper.close();
		return tid;
	}

	/**
	 * Stores a POS sequence for a TID. Each call inserts a new row, and getPosSeq reads the first
	 * one.
	 */
	public void setPosSeq(String tid, String seqno) {

		Dbhelper dbhelper = new Dbhelper(getApplicationContext());
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		try {

			Object[] arg = new Object[2];
			arg[0] = tid;
			// SEQNO is stored encrypted, and getPosSeq decrypts it. Any failure is ignored, so a
			// missed insert goes unreported.
			arg[1]= Util.dbEncryptText(seqno);
			db.execSQL("INSERT INTO POSSEQ (TID, SEQNO) VALUES (?, ?)", arg);
		} catch (Exception e) {
		}
		db.close();
		dbhelper.close();
	}

	public void deleteShopAll() {
		Dbhelper dbhelper = new Dbhelper(getApplicationContext());
		// Removes every shop row. Errors are ignored.
		String sql_delete = "DELETE FROM SHOPINFO ";
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		try {
			db.execSQL(sql_delete);
		} catch (Exception e) {
		}
		db.close();
		dbhelper.close();
	}

	/**
	 * Removes the row for one TID, so the insert that follows in shopprocess_recv leaves a single
	 * row for that TID.
	 */
	public void deleteShop(String tid) {

		String sql_delete = "DELETE FROM SHOPINFO WHERE TID = ?";
		Dbhelper dbhelper = new Dbhelper(getApplicationContext());
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		try {
			db.execSQL(sql_delete, new Object[] { String.valueOf(tid) });
		} catch (Exception e) {
		}
		db.close();
		dbhelper.close();
	}

	public String getPosSeq(String tid) {

		String seqno = "";
		String sql = "SELECT * FROM POSSEQ WHERE TID = ?";
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// String.valueOf turns a null tid into the literal text "null".
		Cursor mCursor = db.rawQuery(sql, new String[] { String.valueOf(tid) });

		// Only the first matching row is read. When there is none, "" is returned.
		if (mCursor.getCount() > 0) {
			mCursor.moveToNext();
			seqno = mCursor.getString(mCursor.getColumnIndex("SEQNO"));
			seqno = Util.dbDecryptText(seqno);
		}
		mCursor.close();
		db.close();
		dbhelper.close();
		return seqno;
	}

    private void usbOpen() {
        int vid     = pref.getInt("USB_VID", -1);
        int pid     = pref.getInt("USB_PID", -1);
        String serial   = pref.getString("USB_SERIAL", "");
        int baudrate    = pref.getInt("BAUDRATE", 115200);

        // Without a saved serial, the port is opened by baud rate alone. The saved VID and PID,
        // which default to -1, are then unused. The baud rate defaults to 115200.
        if(serial == null || serial.isEmpty()) {
            Log.e("heykyul","usbOpen("+baudrate+")");
            kiccUsbModule.UsbOpen(baudrate);
        } else {
            Log.e("heykyul","usbOpen("+vid+pid+serial+baudrate+")");
            kiccUsbModule.UsbOpen(vid, pid, serial, baudrate);
        }
    }

	/**
	 * Requests a POS sequence number from the server for strTID, with a short request built from
	 * the device's ANDROID_ID, and stores the answer with setPosSeq.
	 */
	private void MakePosSeq() {

		String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

		// ANDROID_ID is cut to its first 15 characters before it goes into the S09 field. The
		// request ends with ';', as in "S01=EX;S02=GP;S04=IQ;S05=<TID>;S09=<id>;".
		if (android_id.length() > 15) {
			android_id = android_id.substring(0, 15);
		}
        String tmpPosseq = "S01=EX;S02=GP;S04=IQ;S05=" + strTID + ";S09=";
		tmpPosseq += android_id+";";
		try {
			// The request is synchronous on the calling thread, and it passes 1 as the fourth
			// argument where the approval calls pass 3.
			String posseqres = new String(
					KiccModule.KiccApproval(
							3,
							tmpPosseq,
							tmpPosseq.length(),
							1,
							"",
							"",
							pref.getString("IP", "203.0.113.21"),
							Integer.parseInt(pref
									.getString("PORT", "15700")), 0,
							"KICC", strTID, strTranNo,
							Constants.KICC_PATH), "EUC-KR");

            // The reply is pipe-separated, and a first field of "0" means success. On any other
            // value posseq is cleared.
            String[] strRes = posseqres.split("\\|");
            if("0".equals(strRes[0])) {

                // The reply's second field is re-encoded as KSC5601 and 15 bytes are copied from
                // offset 41, ending at offset 55, so the POS sequence is kept only when the reply
                // has more than 56 bytes. Otherwise posseq is cleared and posseqflag keeps its
                // earlier value.
                byte[] bsosttid = strRes[1].getBytes("KSC5601");
                // 응답의 41번째 바이트부터 15바이트 파싱
                if(bsosttid.length > 56) {
                    byte[] btOstTid = new byte[15];
                    System.arraycopy(bsosttid, 41, btOstTid, 0, 15);
                    posseq = new String(btOstTid);
                    setPosSeq(strTID, posseq);
                    posseqflag = true;
                } else {
                    Log.e("heykyul","POS 일련번호 채번 실패 !");
                    posseq = "";
                }
            } else {
                Log.e("heykyul","POS 일련번호 채번 실패 !");
                posseq = "";
            }
		} catch (UnsupportedEncodingException e) {
			posseq = "";
			e.printStackTrace();
		}

	}
    /**
     * Character 5 of the controller's IC data; B means the barcode runs from index 10 to the end.
     */
    private String onlineflag="";

    /**
     * Dispatches on type: 0xFB is controller status, card and barcode data; 0xAA is dongle
     * signature data; 0xC5 is the typed identification number.
     */
    @Override
    public void GetEvent(String device, byte type, byte cmd, byte status, byte error, byte[] data) {

        // Controller replies with type 0xFB and cmd 0x11 are grouped by status: 0x02 device
        // information, 0x09 connection information, 0x20 card reading and 0x30 the integrity
        // result.
        if(type == (byte) (0xFB)){
            if(cmd == (byte) 0x11){
            	if(status == (byte) 0x02){  // 컨트롤러 상태 ACK/NAK
                    // Before step 3 an ACK cancels the pending messages 0 and 1 and the progress
                    // view; later ACKs leave the running timers alone.
                    if(step < 3){
                        uiHandler.removeMessages(0);
                        uiHandler.removeMessages(1);
                        Progress.removeProgress(rl_root);
                    }

                	if(error == (byte) 0xF0){ // 컨트롤러 NAK
                		String buff = new String(data).substring(1,2);
                		if(buff.equals("1")) {
                		} else if(buff.equals("2")) {
                		} else if(buff.equals("3")) {
                		}
                	}else if(error == (byte) 0x00){
                    	if(data.length < 24) return;
                    	// The ACK is ignored unless byte 24 is at least 1. The 0xFF mask reads it
                    	// unsigned, so values 0x80-0xFF are not taken as negative.
                    	if((data[24]&0xFF) < 1) return;

                    	// The H/W key version is everything from character 45 on; data shorter
                    	// than 45 characters throws here, outside the try below.
                    	String key_ver = new String(data).substring(45);
                    	// A repeated ACK after the card command has gone out is ignored, so the
                    	// flow is not restarted mid-transaction.
                    	if(step >= 3 && cardcmdflag){
                    		return;
                    	}
                    	// Step 3 marks device information as received, and message 0 no longer
                    	// acts from here on.
                    	step = 3;
                        try {
                        	tvAppCallSwAuth.setText("S/W : ##EASYCARD-A0002");
                        	tvAppCallHwAuth.setText("H/W : " + key_ver);
                        } catch (NullPointerException e) {
                        	tvAppCallSwAuth.setText("S/W : ##EASYCARD-A0002");
                        	tvAppCallHwAuth.setText("H/W : ");
                        }
                        // UL sends only the 0x34 command with "01" and then message 9; the same
                        // command is sent when AUTO_UL is set.
                        if("UL".equals(strTranType)){
                            ezCtrlSender.KReqCMD("KICC", 0xFB, 0x11, 0x34, "01".getBytes());
                            uiHandler.sendEmptyMessage(9);
                        } else if (!("B2".equals(strTranType) || "D4".equals(strTranType) || "Z2".equals(strTranType)) || strTranSerialNo == null || strTranSerialNo.length() <= 10) {
                            // strTranType must be non-null and non-empty here, or substring(0, 1)
                            // throws. "SR" also matches the "S" prefix and is split off just
                            // below.
                            if ("D1".equals(strTranType) || "D2".equals(strTranType) || "D4".equals(strTranType) || "Z2".equals(strTranType) || "M".equals(strTranType.substring(0, 1)) || "S".equals(strTranType.substring(0, 1)) || "TR".equals(strTranType)) {
                                if ("SR".equals(strTranType)) {
                                    uiHandler.removeMessages(0);
                                    tvAppCallText.setText(reqTextSign);
                                    textView_sign_txt.setText(reqTextSign);
                                    cardcmdflag = true;

                                    // SIGN defaults to 1. Here case 0 falls through to case 1, so
                                    // the terminal-sign setting also shows the on-screen canvas;
                                    // the later switches handle 0 by skipping the signature.
                                    switch (pref.getInt("SIGN", 1)) {
                                        case 0://단말기사인
                                        case 1: // 컨트롤러사인
                                            rlSignView.setVisibility(View.VISIBLE);
                                            kiccSignCanvas.setVisibility(View.VISIBLE);
                                            dongleSignView.setVisibility(View.GONE);
                                            KiccSignView.SetOnSignCb(new KiccSignView.OnSignCb() {
                                                @Override
                                                public void SignComplete() {
                                                    File ff = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.KICC_SIGN_FILENAME);
                                                    ff.mkdirs();
                                                    // The drawing cache is on only while the bitmap is
                                                    // captured and saved.
                                                    kiccSignCanvas.setDrawingCacheEnabled(true);
                                                    KiccSaveBmp.Image2Kiccbmp(kiccSignCanvas.getDrawingCache(), Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME);
                                                    kiccSignCanvas.setDrawingCacheEnabled(false);
                                                    rlSignView.setVisibility(View.GONE);

                                                    try {
                                                        // If the conversion throws NullPointerException,
                                                        // signBmpData keeps its previous value, "" on the
                                                        // first pass.
                                                        signBmpData = ImageProcess.getBitmap(Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME);
                                                    } catch (NullPointerException e) {
                                                        Log.e("easycard_dev", "bmp to data error_" + e.toString());
                                                        e.printStackTrace();
                                                    }

                                                    delayhandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dongleSignView.setVisibility(View.GONE);
                                                            uiHandler.removeMessages(3);
                                                            uiHandler.sendEmptyMessage(11);
                                                        }
                                                    }, 500);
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
                                        case 2://동글사인
                                            ivAppCallBg.setImageResource(R.drawable.background_notext);
                                            rlSignView.setVisibility(View.VISIBLE);
                                            rv_sV_sign.setVisibility(View.GONE);
                                            kiccSignCanvas.setVisibility(View.GONE);
                                            dongleSignView.setVisibility(View.GONE);

                                            SimpleDateFormat dateFormatTime = new SimpleDateFormat("yyMMddHHmmss", Locale.KOREA);
                                            String now = dateFormatTime.format(new Date());

                                            // Frame is the fixed "2004000200" (10 chars), the
                                            // amount right-padded with spaces to 9, the TID
                                            // right-padded with '0' to 8, then the 12-digit time
                                            // twice: 51 chars. Amount "51000" becomes "51000    "
                                            // and TID "1234" becomes "12340000". rightPad never
                                            // truncates, so a longer amount or TID makes the frame
                                            // longer.
                                            String formatSignData = "20" + "04" + "0002" + "00" + StringUtils.rightPad(strTotalAmt, 9, " ") + StringUtils.rightPad(strTID, 8, "0") + now + now;
                                            uiHandler.removeMessages(6);
                                            uiHandler.removeMessages(2);
                                            // Message 8 is scheduled with the previous timeout
                                            // before timeout is overwritten, so with a 30 s
                                            // timeout message 8 fires after 30 s while message 6
                                            // fires after the fixed 20 s signing window.
                                            uiHandler.sendEmptyMessageDelayed(8, timeout * 1000);
                                            timeout = 20;
                                            uiHandler.sendEmptyMessageDelayed(6, timeout * 1000);
                                            uiHandler.sendEmptyMessageDelayed(2, 1000);
                                            tvAppCallTimeout.setText("" + timeout);
                                            tvAppCallTimeout.setVisibility(View.VISIBLE);
                                            ezCtrlSender.KReqCMD("KICC", 0xAA, 0x00, 0x00, formatSignData.getBytes());
                                            break;
                                        default:
                                            break;
                                    }

                                } else {
                                    // Other sale types start the card read.
                                    CmdReading();
                                }
                            } else if (("B1".equals(strTranType) || "B2".equals(strTranType)) && pref.getInt("SIGN", 1) == 2) { // 현금영수증, 동글사인 설정인 경우
                                // Cash receipt with dongle signing: the reader prompts for the
                                // identification number, and the reply comes back as a type 0xC5
                                // event.
                                rlCashView.setVisibility(View.VISIBLE);
                                setCashButton();
                                try {
                                    // EZCTRL sends through ezCtrlSender; every other commType
                                    // sends through kiccUsbModule.
                                    if ("EZCTRL".equals(commType))
                                        ezCtrlSender.KReqCMD("KICC", 0xC3, 0x00, 0x00, ("#0113식별번호 입력").getBytes("EUC-KR"));
                                    else
                                        kiccUsbModule.KReqCMD(0xC3, 0x00, 0x00, ("#0113식별번호 입력").getBytes("EUC-KR"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else if ("BC".equals(strTranType)) { // 바코드 리딩
                                uiHandler.removeMessages(0);
                                tvAppCallText.setText("바코드를 인식중입니다");

                                cardcmdflag = true;
                                // The barcode reply comes back as cmd 0x0E, status 0x02; message 3
                                // is its timeout.
                                ezCtrlSender.KReqCMD("KICC", 0xFB, 0x0E, 0x02, null);

                                uiHandler.sendEmptyMessageDelayed(3, timeout * 1000);
                                uiHandler.sendEmptyMessageDelayed(2, 1000);
                                tvAppCallTimeout.setText("" + timeout);
                                tvAppCallTimeout.setVisibility(View.VISIBLE);
                            }
                        } else { // 거래일련번호 취소
                            Log.e("easycard_dev", "5555");
                            // Cancel by serial: B2 goes straight to the cancel, D and Z types
                            // above 50000 with sign flag not N take a signature first, and all
                            // others cancel at once.
                            if ("B2".equals(strTranType)) {
                                bt_close.setVisibility(View.GONE);
                                ApprovalCancelSerialno();
                            } else if (Integer.parseInt(strTotalAmt) > 50000 && ("D".equals(strTranType.substring(0,1)) || "Z".equals(strTranType.substring(0,1))) && !"N".equals(strSignFlag)) {
                                timeout = 20;
                                uiHandler.sendEmptyMessageDelayed(6, timeout * 1000);
                                uiHandler.sendEmptyMessageDelayed(2, 1000);
                                tvAppCallTimeout.setText("" + timeout);
                                tvAppCallTimeout.setVisibility(View.VISIBLE);

                                // With SIGN 0 the cancel goes ahead at once, without a signature.
                                switch (pref.getInt("SIGN", 1)) {
                                    case 0://단말기사인
                                        ApprovalCancelSerialno();
                                        break;
                                    case 1: // 컨트롤러사인
                                        rlSignView.setVisibility(View.VISIBLE);
                                        kiccSignCanvas.setVisibility(View.VISIBLE);
                                        dongleSignView.setVisibility(View.GONE);
                                        KiccSignView.SetOnSignCb(new KiccSignView.OnSignCb() {
                                            @Override
                                            public void SignComplete() {
                                                File ff = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.KICC_SIGN_FILENAME);
                                                ff.mkdirs();
                                                kiccSignCanvas.setDrawingCacheEnabled(true);
                                                KiccSaveBmp.Image2Kiccbmp(kiccSignCanvas.getDrawingCache(), Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME);
                                                kiccSignCanvas.setDrawingCacheEnabled(false);
                                                rlSignView.setVisibility(View.GONE);

                                                try {
                                                    signBmpData = ImageProcess.getBitmap(Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME);
                                                } catch (NullPointerException e) {
                                                    Log.e("easycard_dev", "bmp to data error_" + e.toString());
                                                    e.printStackTrace();
                                                }

                                                delayhandler.postDelayed(new Runnable() {// ui 변경시간을 주기위해
                                                    @Override
                                                    public void run() {
                                                        ApprovalCancelSerialno();
                                                    }
                                                }, 500);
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
                                    case 2://동글사인
                                        rlSignView.setVisibility(View.VISIBLE);
                                        rv_sV_sign.setVisibility(View.GONE);
                                        kiccSignCanvas.setVisibility(View.GONE);
                                        dongleSignView.setVisibility(View.GONE);

                                        SimpleDateFormat dateFormatTime = new SimpleDateFormat("yyMMddHHmmss", Locale.KOREA);
                                        String now = dateFormatTime.format(new Date());

                                        String formatSignData = "20" + "04" + "0002" + "00" + StringUtils.rightPad(strTotalAmt, 9, " ") + StringUtils.rightPad(strTID, 8, "0") + now + now;
                                        uiHandler.removeMessages(6);
                                        uiHandler.removeMessages(2);
                                        uiHandler.sendEmptyMessageDelayed(8, timeout * 1000);
                                        timeout = 20;
                                        uiHandler.sendEmptyMessageDelayed(6, timeout * 1000);
                                        uiHandler.sendEmptyMessageDelayed(2, 1000);
                                        tvAppCallTimeout.setText("" + timeout);
                                        tvAppCallTimeout.setVisibility(View.VISIBLE);
                                        ezCtrlSender.KReqCMD("KICC", 0xAA, 0x00, 0x00, formatSignData.getBytes());
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                bt_close.setVisibility(View.GONE);
                                ApprovalCancelSerialno();
                            }
                        }
                	}
            	}else if(status == (byte) 0x09 ){ // 블루투스 접속정보
            		// With the TIT preference on, this event counts as the card being inserted,
            		// and the reading timers stop.
            		if(pref.getBoolean("TIT", false)) {
                        titCardInput = true;
                        uiHandler.removeMessages(2);
	    				uiHandler.removeMessages(1);
            		}
            		tvAppCallText.setText("");
            		tvAppCallTimeout.setVisibility(View.GONE);
            		// Below step 2 the status is requested again. At step 2 reading starts. After
            		// that, reading restarts only when readingAgain was set by the MS fallback.
            		if(step < 2){
                        Log.e("easycard_dev", "uiHandler.send(0) 1");
                        ezCtrlSender.KReqCMD("KICC", 0xFB, 0x11, 0x02, null);
                    }else if(step < 3){
                        CmdReading();
					}else if(readingAgain){
						CmdReading();
					}
            	}else if(status == (byte) 0x20 ){  // 카드 Reading
                	Log.e("easycard_dev", "[EzCtrl][step]"+step);
                	// Until the card command is sent, a 0x20 event only polls the controller
                	// again: at step 2 message 0 waits 3 s, at step 1 it waits 5 s, as the step
                	// field describes.
                	if(cardcmdflag==false){
                		if(step == 2) {
                			uiHandler.sendEmptyMessageDelayed(0,3000);
                			ezCtrlSender.KReqCMD("KICC", 0xFB, 0x11, 0x02, null);//카드삽입 또는 단말기사인 또는 리더기사인
                		} else if(step == 1) {
                			uiHandler.sendEmptyMessageDelayed(0,5000);
                			ezCtrlSender.KReqCMD("KICC", 0xFB, 0x11, 0x02, null);//카드삽입 또는 단말기사인 또는 리더기사인
                		}
                		return;
                	}else{
                		if(data != null && data.length > 0){
                			// The first character of data becomes readcardtype; "B" later routes
                			// the approval to ApprovalB instead of Approval.
                			readcardtype = new String(data).substring(0, 1);
                		}
                	}
            		// From here a reading result is handled: the card image and countdown are
            		// hidden and the text is reset.
            		tvAppCallText.setVisibility(View.VISIBLE);
            		iv_card.setVisibility(View.GONE);
            		tvAppCallText.setText("");
            		tvAppCallTimeout.setVisibility(View.GONE);
            		if(error == (byte) 0xF0){ // NAK
                		String buff = new String(data).substring(1,2);
                		if(buff.equals("1")) {
                		} else if(buff.equals("2")) {
                		} else if(buff.equals("3")) {
                		}
            		}else if(error == (byte) 0xF2){ // IC카드 실패
            			// IC read failure: the user is asked to reinsert the card and reading
            			// restarts.
            			tvAppCallText.setText("IC 카드를 다시 꽂아 주세요");
            			CmdReading();
            		}else if(error == (byte) 0xF3){ // MS카드 전환 가능
                        if(pref.getBoolean("AUTO_UL", false)) {
                            ezCtrlSender.KReqCMD("KICC", 0xFB, 0x11, 0x34, "01".getBytes());
                        }

                        // With fallback flag "N" the MS switch is refused: 0xF6 is sent and the
                        // popup finishes with 9969 after 1 s.
                        if("N".equals(strFallbackFlag)) {

                            ezCtrlSender.KReqCMD("KICC", 0xF6, 0x00, 00, null);
                            tvAppCallText.setText("IC카드 리딩 실패");
                            resultIntent.putExtra("RESULT_CODE", "9969");
                            resultIntent.putExtra("RESULT_MSG", "IC카드 리딩 실패(FALLBACK허용안함)");

                            approvalflag = true;
                            delayhandler.postDelayed(new Runnable() { @Override public void run() {
                                onEasyCardFinishLAST();
                            }}, 1000);
                            return;
                        } else {
							// readingAgain makes the next 0x09 status event call CmdReading again.
							readingAgain = true;
							if(reqTextFallback != null && !reqTextFallback.isEmpty()){
								tvAppCallText.setText(reqTextFallback);
							} else {
								try {
									if(titCardInput) tvAppCallText.setText("IC 실패, 카드를 뽑아주세요.");
									else tvAppCallText.setText(new String(data, "EUC-KR"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
									tvAppCallText.setText("IC 실패, MS로 거래요망");
								}
							}
							// Falls back to 30 s when strTimeout is null or not a number.
							try { timeout = Integer.parseInt(strTimeout);
							} catch (Exception e) {	timeout = 30; }
                            uiHandler.removeMessages(2);
	    					uiHandler.sendEmptyMessageDelayed(1, timeout * 1000);
	    					uiHandler.sendEmptyMessageDelayed(2, 1000);
                        }
            		}else if(error == (byte) 0xF4){ // MS카드로 거래시도
            			// Magnetic stripe used where IC is expected: the prompt changes and
            			// reading restarts after 1 s.
            			tvAppCallText.setText("IC 카드로 거래해주세요");
            			delayhandler.postDelayed(new Runnable() { @Override public void run() {
                            CmdReading();
                         }}, 1000);
            		}else if(error == (byte) 0xF5){ // 카드 리딩 오류
            			// The first two characters decide: "02" retries after 1 s, "03" is only
            			// logged, and anything else shows the text from index 2 onward and then
            			// retries.
            			String buff = new String(data).substring(0,2);
            			if("02".equals(buff)){
            				tvAppCallText.setText("카드를 다시 읽어주세요.");
	            			delayhandler.postDelayed(new Runnable() { @Override public void run() {
	            				CmdReading();
	            			}}, 1000);
            			}else if("03".equals(buff)){
            				Log.e("easycard_dev","IC Detect");
            			}else{
                			try {
    							tvAppCallText.setText(new String(data, "EUC-KR").substring(2));
    						} catch (UnsupportedEncodingException e) {
    							e.printStackTrace();
    							tvAppCallText.setText("카드를 다시 읽어주세요.");
    						}
		        			delayhandler.postDelayed(new Runnable() { @Override public void run() {
		        				CmdReading();
		        			}}, 1000);
            			}
            		}else if(error == (byte) 0xFF){ // 응답전문
            			// Empty data shows nothing and does not finish the popup.
            			if(new String(data).length() > 0) {
            				String msg = "";
            				try {
                				msg = new String(data, "EUC-KR");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
                            tvAppCallText.setText(msg);

                            // Under TIT, before any card has been input, this response only
                            // prompts for the card and sets step back to 2. Otherwise the popup
                            // finishes with 9997.
                            if(!titCardInput && pref.getBoolean("TIT", false)){
                                tvAppCallTimeout.setVisibility(View.VISIBLE);
                                tvAppCallText.setText("카드를 넣어주세요.");
                                step = 2;
                            } else {

                                resultIntent.putExtra("RESULT_CODE", "9997");
                                resultIntent.putExtra("RESULT_MSG", msg);

                                if ("EZCTRL".equals(commType)) {
                                    if (pref.getBoolean("AUTO_UL", false))
                                        ezCtrlSender.KReqCMD("KICC", 0xFB, 0x11, 0x34, "01".getBytes());
                                    ezCtrlSender.KReqCMD("KICC", 0xF6, 0x00, 0x00, "".getBytes());
                                }
                                approvalflag = true;
                                delayhandler.postDelayed(new Runnable() { @Override public void run() {
                                    onEasyCardFinishLAST();
                                }}, 1000);
                            }
            			}
            		}else if(error == (byte) 0x00){  // MS 카드데이터 수신
            			readingAgain = false;
                    	// MS data is ignored once IC data has set step 5, or before the card
                    	// command has been sent.
                    	if(step >= 5) {
                    		return;
                    	}
	                    if(!cardcmdflag){
	                    	return;
	                    }
			    		step = 4;

			    		// Same as substring(0, 3); data shorter than 4 characters throws.
			    		dongleflag = new String(data).substring(0,4).substring(0,3);

			    		String carddatastr = new String(data);
			    		try {
							carddatastr = new String(data, "EUC-KR");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
			    		// The card number is characters 6-45, trimmed, so data needs at least 46
			    		// characters.
			    		String cardnum = carddatastr.substring(6,46).trim();
                    }else if(error == (byte) 0x02){  // IC 카드데이터 수신
	                    if(step >= 5) return;
	                    if(!cardcmdflag) return;
		    			step = 5;

		    			// IC data layout: chars 0-3 card data header, 0-2 dongle flag, 5 online
		    			// flag, 6-45 card number, 46-49 KSN, 50-53 SECU_INDEX, 54-55 key status,
		    			// 56-59 key index, 60-61 EMV mode, 62-81 encrypted number, 82 onward TS.
		    			// Data shorter than 56 characters throws on the substrings below.
		    			String carddatastr = new String(data).substring(0, 4);
		    			dongleflag = carddatastr.substring(0,3);
		    			onlineflag = new String(data).substring(5,6);

		    			String cardnum = new String(data).substring(6,46).trim();
                        // For barcode or smart-choice data the barcode is everything from index 10
                        // when the online flag is "B", otherwise characters 6-45.
                        if(carddatastr.substring(0,1).equals("B") || carddatastr.substring(0,1).equals("S")){  // 바코드데이터 저장 (바코드/스마트초이스)
                        	if("B".equals(onlineflag)){
	    		    			barcodedata = new String(data).substring(10).trim().getBytes();
                        	}else{
    		    				barcodedata = new String(data).substring(6,46).trim().getBytes();
                        	}
                        }

		    			if("B1".equals(strTranType) || "B2".equals(strTranType)){ //현금영수증
		    				// cashdata is filled only for cash receipts (B1/B2); carddata is
		    				// filled for every type.
		    				cashdata = Arrays.copyOf(cardnum.getBytes(), cardnum.getBytes().length);
		    			}
                        carddata = Arrays.copyOf(cardnum.getBytes(), cardnum.getBytes().length);

		    			String KSN = new String(data).substring(46,50);
		    			String SECU_INDEX = new String(data).substring(50,54); //SECU_INDEX

		    			// "00" in the key status field aborts with 9999 for every card kind except
		    			// barcode (B) and MS (M); those two continue with the plain card number.
		    			if("00".equals(new String(data).substring(54,56))) {
		    				if(!carddatastr.substring(0,1).equals("B") && !carddatastr.substring(0,1).equals("M")){ // 바코드나 MS가 아닌 경우 (EMV/SMARTCHOICE)
		    				    ezCtrlSender.KReqCMD("KICC", 0xF6, 0x00, 00, null);
                                tvAppCallText.setText("키 다운로드 요망");
                                resultIntent.putExtra("RESULT_CODE", "9999");
                                resultIntent.putExtra("RESULT_MSG", "리더기 보안키 다운로드 요망");

                                approvalflag = true;
                                delayhandler.postDelayed(new Runnable() { @Override public void run() {
                                    onEasyCardFinishLAST();
                                }}, 1000);
                                return;
		                    }
		    			} else {
		    				// carddata is replaced by the SECU frame only when data is longer than
		    				// 82 characters; otherwise it keeps the plain card number copied
		    				// above.
		    				if(data.length > 82) {
			    				String KeyIndex = new String(data).substring(56,60);

			    				String EMVMode = new String(data).substring(60,62);
			    				String EncNum = new String(data).substring(62,82);

			    				//22(EMVContact),23(EMVContactless)에 TS값 존재
			    				String TS = "";
			    				if("22".equals(EMVMode) || "23".equals(EMVMode)) {
			    					TS = new String(data).substring(82);
			    				}

			    				// SECU frame is "SECU"(4) + KSN(4) + SECU_INDEX(4) + EMVMode(2) +
			    				// EncNum(20) + TS; for a mode other than 22 or 23 there is no TS,
			    				// so the frame is 34 characters.
			    				String SecuData = "SECU"+KSN+SECU_INDEX+EMVMode+EncNum+TS;
			    				int len = SecuData.length();

			    				ezCtrlSender.KGetEmv("KICC");
			    				byte[] buf = new byte[len];
			    				Arrays.fill(buf, (byte) 0x00);
			    				// Copies len bytes, where len is the String length; the byte array
			    				// from getBytes() has that same length only while every character
			    				// is single-byte in the default charset.
			    				System.arraycopy(SecuData.getBytes(), 0, buf, 0, len);

                                carddata = new byte[len];
                                carddata = Arrays.copyOf(buf, len);
		    				}
		    			}

		    			// The cancel button is hidden from here on, so the approval cannot be
		    			// interrupted from the main screen.
		    			tvAppCallText.setText(reqTextProcess);
	    				bt_close.setVisibility(View.GONE);
                        // D, Z 50000 초과 서명
                        if(Integer.parseInt(strTotalAmt) > 50000 && ("D".equals(strTranType.substring(0,1)) || "Z".equals(strTranType.substring(0,1))) && !"N".equals(strSignFlag)) {
                            uiHandler.removeMessages(6);
                            uiHandler.removeMessages(2);
                            uiHandler.removeMessages(1);
                            timeout = 20;
                            uiHandler.sendEmptyMessageDelayed(6, timeout * 1000);
                            uiHandler.sendEmptyMessageDelayed(2, 1000);
                            tvAppCallTimeout.setText("" + timeout);
                            tvAppCallTimeout.setVisibility(View.VISIBLE);

                            switch (pref.getInt("SIGN", 1)) {
                            case 0://단말기사인
                                // SIGN 0: no signature, and approval after 100 ms, through
                                // ApprovalB when the read was a barcode.
                                delayhandler.postDelayed(new Runnable() { @Override public void run() {
                                    if("B".equals(readcardtype))
                                        ApprovalB();
                                    else
                                        Approval();
                                }}, 100);
                                break;
                            case 1: // 컨트롤러사인
                                rlSignView.setVisibility(View.VISIBLE);
                                kiccSignCanvas.setVisibility(View.VISIBLE);
                                dongleSignView.setVisibility(View.GONE);
                                // Canvas signature: SignStart stops the 20 s limit, and
                                // SignComplete saves the bitmap and approves after 500 ms.
                                KiccSignView.SetOnSignCb(new KiccSignView.OnSignCb() {
                                    @Override
                                    public void SignComplete() {
                                        //사인완료
                                        File ff = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.KICC_SIGN_FILENAME);
                                        ff.mkdirs();
                                        kiccSignCanvas.setDrawingCacheEnabled(true);
                                        KiccSaveBmp.Image2Kiccbmp(kiccSignCanvas.getDrawingCache(), Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME);
                                        kiccSignCanvas.setDrawingCacheEnabled(false);
                                        rlSignView.setVisibility(View.GONE);

                                        try {
                                            signBmpData = ImageProcess.getBitmap(Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME);
                                        } catch (NullPointerException e) {
                                            Log.e("easycard_dev", "bmp to data error_" + e.toString());
                                            e.printStackTrace();
                                        }

                                        delayhandler.postDelayed(new Runnable() { @Override public void run() {
                                            if("B".equals(readcardtype))
                                                ApprovalB();
                                            else
                                                Approval();
                                        }}, 500);
                                    }

                                    @Override
                                    public void SignStart() {
                                        /*컨트롤러 싸인 스타트*/
                                        uiHandler.removeMessages(6);
                                        uiHandler.removeMessages(2);
                                        tvAppCallTimeout.setText("0");
                                        tvAppCallTimeout.setVisibility(View.GONE);
                                    }
                                });
                                break;
                            case 2://동글사인
                                // Dongle signature: the reply arrives as a type 0xAA event, which
                                // then approves.
                                rlSignView.setVisibility(View.VISIBLE);
                                rv_sV_sign.setVisibility(View.GONE);
                                kiccSignCanvas.setVisibility(View.GONE);
                                dongleSignView.setVisibility(View.GONE);

                                SimpleDateFormat dateFormatTime = new SimpleDateFormat("yyMMddHHmmss", Locale.KOREA);
                                String now = dateFormatTime.format(new Date());

                                String formatSignData = "20" + "04" + "0002" + "00" + StringUtils.rightPad(strTotalAmt, 9, " ") + StringUtils.rightPad(strTID, 8, "0") + now + now;
                                uiHandler.removeMessages(6);
                                uiHandler.removeMessages(2);
                                uiHandler.sendEmptyMessageDelayed(8, timeout * 1000);
                                timeout = 20;
                                uiHandler.sendEmptyMessageDelayed(6, timeout * 1000);
                                uiHandler.sendEmptyMessageDelayed(2, 1000);
                                tvAppCallTimeout.setText("" + timeout);
                                tvAppCallTimeout.setVisibility(View.VISIBLE);
                                ezCtrlSender.KReqCMD("KICC", 0xAA, 0x00, 0x00, formatSignData.getBytes());
                                break;
                            default:
                                break;
                            }

                        }

                        else {
                            // No signature needed: approval after 100 ms.
                            delayhandler.postDelayed(new Runnable() { @Override public void run() {
                                if("B".equals(readcardtype))
                                    ApprovalB();
                                else
                                    Approval();
                            }}, 100);
		    			}
            		}
            	}else if(status == (byte) 0x30){  // 무결성 점검 결과
            		String IGST_CODE = "";
            		try {
                    	if(new String(data).length() > 1) {
                    		String IGST_RESULT = new String(data);
	                		String IGST_MSG = "";
	                		// A leading "G" means the check passed. Otherwise the second character
	                		// is the failure code; data must hold at least 2 characters, which the
	                		// length check above ensures.
	                		if(IGST_RESULT.substring(0,1).equals("G")) {
	                			IGST_MSG = "정상";
	                			IGST_CODE = "0";
	                		} else {
			            		IGST_CODE = IGST_RESULT.substring(1,2);
			            		if(IGST_CODE.equals("1")) { // 물리적 탐침
			            			IGST_MSG = "물리적 탐침";
			            		} else if(IGST_CODE.equals("2")) { // 무결성 오류
			            			IGST_MSG = "무결성 오류";
			            		} else if(IGST_CODE.equals("3")) { // 키정보 없음
			            			IGST_MSG = "키정보 없음";
			            		}
	                		}

	        				String intiglog1 = pref.getString("INTIG1", "");
	        				String intiglog2 = pref.getString("INTIG2", "");
	        				String intiglog3 = pref.getString("INTIG3", "");
	            			SharedPreferences.Editor editor = pref.edit();
	            			SimpleDateFormat dateFormatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
	            			String DateTime = dateFormatTime.format(new Date());
	            			// Keeps the last three results, newest in INTIG1: each new entry
	            			// shifts 1 to 2 and 2 to 3, and the old INTIG3 is dropped. INTIG3 is
	            			// left untouched while INTIG2 is still empty.
	            			if(intiglog1.isEmpty()) editor.putString("INTIG1", DateTime+" - "+IGST_MSG);
	            			else {
	            				if(intiglog2.isEmpty()) {
	            					editor.putString("INTIG2", intiglog1);
	            					editor.putString("INTIG1", DateTime+" - "+IGST_MSG);
	            				} else {
	            					editor.putString("INTIG3", intiglog2);
	            					editor.putString("INTIG2", intiglog1);
	            					editor.putString("INTIG1", DateTime+" - "+IGST_MSG);
	            				}
	            			}
	            			editor.commit();
                    	} else { IGST_CODE = "-1"; }
            		} catch (Exception e) { IGST_CODE = "-1"; }

        			// Only "0" lets payment go on. Codes 1, 2, 3, any other character and -1 all
        			// finish with 9996.
        			if("0".equals(IGST_CODE)) { // IGST_CODE: 0(정상), 1 물리적 탐침, 2 무결성 오류, 3 키정보 없음, -1 에러
        				tvAppCallIntig.setText("무결성 점검완료");
        				uiHandler.sendEmptyMessageDelayed(0, 3000);
            			// After a passed check, step 2 and message 0 in 3 s start the card-insert
            			// poll.
            			step = 2;
                		ezCtrlSender.KReqCMD("KICC", 0xFB, 0x11, 0x02, null);//카드삽입 또는 단말기사인 또는 리더기사인
        			} else {
        				tvAppCallIntig.setText("무결성 실패로 결제를 진행할 수 없습니다\n관리자에게 문의하세요");
        				resultIntent.putExtra("RESULT_CODE", "9996");
        				resultIntent.putExtra("RESULT_MSG","무결성 실패로 결제를 진행할 수 없습니다\n관리자에게 문의하세요");

			    		approvalflag = true;
			    		delayhandler.postDelayed(new Runnable() { @Override public void run() {
			    			onEasyCardFinishLAST();
			    		}}, 1000);
			    		return;
        			}
            	}
            }else if(cmd == (byte) 0x0E){
            	if(status == (byte) 0x02){ //바코드 데이터
            		// Barcode data is accepted only for a BC transaction and returned as CARD_NUM,
            		// decoded with the default charset.
            		if("BC".equals(strTranType)) {
    					String data_barcord = new String(data);
    					resultIntent.putExtra("CARD_NUM", data_barcord);

	    				uiHandler.removeMessages(3);
	    				uiHandler.sendEmptyMessage(10);
            		}
            	}
            }
        }else if(type == (byte) (0xAA)){
			// Dongle signature reply: the bytes are turned into upper-case hex behind a $1D prefix
			// and written as the signature bitmap, which is then read back into signBmpData.
			dongleSignView.setDrawingCacheEnabled(true);

			String hexStr = "$1D" + (util.ByteArrayToHex(data)).toUpperCase();

			kiccsign.Kicc_SignData2BmpN(hexStr,hexStr.length(),Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME);

            dongleSignView.setDrawingCacheEnabled(false);
            rlSignView.setVisibility(View.GONE);
            //사인완료
            uiHandler.removeMessages(6);
            // The signature has arrived, so the 20 s signature timeout and its countdown stop.
            uiHandler.removeMessages(2);
            tvAppCallTimeout.setText("0");
            tvAppCallTimeout.setVisibility(View.GONE);
            try {
                signBmpData = ImageProcess.getBitmap(Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME);
            } catch (NullPointerException e) {
                Log.e("easycard_dev", "bmp to data error_" + e.toString());
                e.printStackTrace();
            }

            delayhandler.postDelayed(new Runnable() { @Override public void run() {
                dongleSignView.setVisibility(View.GONE);
                // The signature has arrived, so message 8, scheduled when the dongle signature was
                // requested, is cancelled.
                uiHandler.removeMessages(8);
                // Routes the same way as the ACK handling: SR sends message 11, a normal
                // transaction approves, and a B2/D4/Z2 with a serial longer than 10 characters
                // cancels by serial.
                if ("SR".equals(strTranType)) {
                    uiHandler.removeMessages(3);
                    uiHandler.sendEmptyMessage(11);

                } else if (!("B2".equals(strTranType) || "D4".equals(strTranType) || "Z2".equals(strTranType)) || strTranSerialNo == null || strTranSerialNo.length() <= 10) {
                    dongleSignView.setVisibility(View.GONE);
                    if("B".equals(readcardtype))
                        ApprovalB();
                    else
                        Approval();
                } else {
                    ApprovalCancelSerialno();
                }

            }}, 500);
        } else if (type == (byte) 0xC5) { // 식별번호 입력 수신
            uiHandler.removeMessages(12);
            uiHandler.removeMessages(13);
            try {
                // If EUC-KR decoding fails, the default-charset string is kept but the
                // RuntimeException ends the call, so ApprovalK never runs.
                strInput = new String(data, "EUC-KR");
            } catch (UnsupportedEncodingException e) {
                strInput = new String(data);
                throw new RuntimeException(e);
            }

            rl_callpopup_root.setVisibility(View.VISIBLE);
            rlCashView.setVisibility(View.GONE);

            tvAppCallText.setText("승인 진행 중 입니다.");
            delayhandler.postDelayed(new Runnable() {// ui 변경시간을 주기위해
                @Override
                public void run() {
                    ApprovalK();
                }
            }, 500);
        }
        // Paths that return early above do not reach this clear.
        util.setClearString(data);
    }
	@Override
	public void GetEmv(String signdata) {
		// The first character is dropped. A null input or one of length 0 or 1 leaves emvdata
		// unchanged.
		if((signdata != null) && (signdata.length() > 1)) {
			emvdata = signdata.substring(1);
		}
	}

	/**
	 * Part of ReceiverListener. Signatures reach this activity through the 0xAA event instead, so
	 * nothing is done here.
	 */
	@Override
	public void GetSignPath(String signstr, String barkey, String accountnumber, String cardMonthRate, String dueDate, String cardCode_In) {
	}
		
	/**
	 * Only DL uses the device list: it is returned as DEVICE_LIST and the popup finishes. Other
	 * types ignore the callback.
	 */
	@Override
	public void GetDeviceList(ArrayList<String> deviceList) {
		// 기기 목록 데이터
		if("DL".equals(strTranType)) {
	    	resultIntent.putExtra("TRAN_TYPE", strTranType);
	    	resultIntent.putExtra("RESULT_CODE", "0000");
	    	resultIntent.putExtra("RESULT_MSG", "");
	    	resultIntent.putExtra("DEVICE_LIST", deviceList);
	    	onEasyCardFinishLAST();
		}
	}
	
	
	private void shopprocess_recv(String rtnCode, String rtnMsg){
		 
		String resultmsg = "";
		// Pending what=0 messages and the progress view are cleared before the result is reported.
		uiHandler.removeMessages(0);  
		Progress.removeProgress(rl_root);
    	
		// Only rtnCode "0" counts as success; any other value, including null, reports "9999".
		if("0".equals(rtnCode)) {
			// Seven shop items are read from the library by item code, and each goes through
			// getShopDataKiccModuleFormat, which yields empty text for a missing or mismatched
			// item.
			String TID = getShopDataKiccModuleFormat("1200", KiccModule.KiccGetShopInfo("1200", KiccPath));
	    	String SHOPNAME = getShopDataKiccModuleFormat("1300", KiccModule.KiccGetShopInfo("1300", KiccPath));
	    	String SHOPADDR = getShopDataKiccModuleFormat("1301", KiccModule.KiccGetShopInfo("1301", KiccPath));
	    	String SHOPBIZNUM = getShopDataKiccModuleFormat("1302", KiccModule.KiccGetShopInfo("1302", KiccPath));
	    	String SHOPTEL = getShopDataKiccModuleFormat("1303", KiccModule.KiccGetShopInfo("1303", KiccPath));
	    	String SHOPOWNER = getShopDataKiccModuleFormat("1304", KiccModule.KiccGetShopInfo("1304", KiccPath));
	    	String SHOPAS = getShopDataKiccModuleFormat("3304", KiccModule.KiccGetShopInfo("3304", KiccPath));

	    	// The old row for this TID is removed before the insert.
	    	deleteShop(TID);
			
			Dbhelper DbHelp = new Dbhelper(getApplicationContext());
			SQLiteDatabase db = DbHelp.getWritableDatabase(); 
			try {
				String sql = "INSERT INTO SHOPINFO VALUES(?,?,?,?,?,?,?)";
				// The values must follow the SHOPINFO column order: TID, address, name, business
				// number, owner, phone, AS phone.
				db.execSQL(sql, new Object[] { TID, SHOPADDR, SHOPNAME, SHOPBIZNUM, SHOPOWNER, SHOPTEL, SHOPAS }); 
			} catch (Exception e) { }
			db.close();
			DbHelp.close();

			// Reading the row back fills the shop_ fields returned below; the AS phone is taken
			// from the download itself.
			getTID(TID);
			  
	    	resultIntent.putExtra("SHOP_TID", TID);
	    	resultIntent.putExtra("SHOP_NAME", shop_name);
	    	resultIntent.putExtra("SHOP_BIZ_NUM", shop_bizno);
	    	resultIntent.putExtra("SHOP_TEL", shop_tel); 
	    	resultIntent.putExtra("SHOP_ADDRESS", shop_address);
	    	resultIntent.putExtra("SHOP_OWNER", shop_owner);
	    	resultIntent.putExtra("SHOP_AS_TEL", SHOPAS);
	    	resultIntent.putExtra("RESULT_CODE", "0000"); 
	    	resultmsg = "가맹점 다운로드 성공";
		} else {
			resultIntent.putExtra("RESULT_CODE", "9999");
			resultmsg = "가맹점 다운로드 실패";
		}
		resultIntent.putExtra("RESULT_MSG", resultmsg);
		onEasyCardFinishLAST();
	}
	
	private String getShopDataKiccModuleFormat(String productCode, byte[] sPacket) {
		String rtnstr = ""; 
		// A null or empty packet or product code yields "".
		if(sPacket != null && sPacket.length != 0 && (productCode != null && productCode.length() != 0)) {
			
    		String tmpstr =  "";
    		try{
    			// EUC-KR is tried first; if it is unsupported, the platform default charset is
    			// used.
    			tmpstr = new String(sPacket, "EUC-KR");
    		} catch(UnsupportedEncodingException e){
    			tmpstr = new String(sPacket);
    		}
    		// 응답 형식: 결과코드|항목코드|값
    		String[] tempKiccArray = tmpstr.split("\\|");
    		int len = tempKiccArray.length;
    		if(len >= 1){ 
				// Only a response whose result code is "0" and which has at least three fields is
				// used, and only when its item code matches. For example, "0|1300|ABC" with
				// productCode "1300" gives "ABC".
				if("0".equals(tempKiccArray[0]) && len > 2){
					if(productCode.equals(tempKiccArray[1])){
						rtnstr = tempKiccArray[2]; 
					}
				}
    		}
		}
		return rtnstr;
	}
	
	/**
	 * Library path passed to the shop download and to the shop-item reads.
	 */
	String KiccPath = Constants.KICC_PATH;
	
	/**
	 * The empty override stops the back key from closing the popup.
	 */
	@Override
	public void onBackPressed() {
	}

	// The USB reader's events: frames go to pHandler as MainActivity's do, and once the port is
	// ready the first command goes out after the same short wait.
	private final KiccUsbModule.OnKiccUsbReceiveCb kiccUsbCB = new KiccUsbModule.OnKiccUsbReceiveCb() {
		@Override
		public void USBReady() {
			// 1300 ms after the port is ready, the first command goes out: CR sends its raw
			// command, PT sends PRINT_DATA and reports success with message 7, and every other
			// type requests device information (251, 17 and 2 are 0xFB, 0x11 and 0x02).
			delayhandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The module is null once onDestroy has run.
					if (kiccUsbModule == null)
						return;
					if ("CR".equals(strTranType)) {
						ReqCmd();
					} else if ("PT".equals(strTranType)) {
						uiHandler.removeMessages(0);
						kiccUsbModule.KReqSendRS232(nowIntent.getByteArrayExtra("PRINT_DATA"));
						uiHandler.sendEmptyMessage(7);
					} else {
						kiccUsbModule.KReqCMD(251, 17, 2, null);
					}
				}
			}, 1300);
		}

		@Override
		public void DataReceive(byte[] data, String hexString) {
			// Frames that arrive after onDestroy nulled pHandler are dropped; otherwise a copy of
			// the bytes is posted as what 1.
			if (pHandler == null)
				return;
			Message opmsg = new Message();
			opmsg.what = 1;
			opmsg.obj = Arrays.copyOf(data, data.length);
			pHandler.sendMessage(opmsg);
		}

		// The remaining reader callbacks need no action in this activity.
		@Override
		public void USBDisconnect() {
		}

		@Override
		public void USBError() {
		}

		@Override
		public void CTSChange() {
		}

		@Override
		public void DSRChange() {
		}

		@Override
		public void SignStart() {
		}

		@Override
		public void ResetTimer() {
		}

		@Override
		public void DataNak() {
		}

		@Override
		public void RcvSignData(String signdata, int x1, int y1, int x2, int y2) {
		}
	};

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

            // msg.obj is the copied frame, and strBuffer is its hex text, in which every offset
            // below is measured.
            byte pData[] = (byte[]) msg.obj;
            String strBuffer = util.ByteArrayToHex( pData );
            strCurrentTime = formatter.format(currentTime);
            strCurrentTime2 = formatter2.format(currentTime);
            // kiccUsbCB.DataReceive posts every frame as what 1.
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

                // The outer switch is on the command byte: 0xFB carries reader status and card
                // data, 0xAA a dongle signature, and 0xC5 a typed identification number.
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
                                            // The H/W id's length, a hex byte at payload characters
                                            // 50 to 52, must be at least 1. Otherwise the device
                                            // reply is dropped and the flow stays at its current step.
                                            if (Integer.parseInt(new String(pStr).substring(50, 52), 16) < 1) {
                                                return;
                                            }
                                            // The H/W version text starts at payload character 92
                                            // and runs to the end.
                                            String hwversion = new String(util.HexToByteArray(new String(pStr).substring(92)));
                                            mActivity.get().tvAppCallSwAuth.setText("S/W : ##EASYCARD-A0002");
                                            mActivity.get().tvAppCallHwAuth.setText("H/W : ".concat(hwversion));
                                            // Step 3 means device information has arrived; the
                                            // transaction branch below starts from here.
                                            step = 3;
                                            // A B2, D4 or Z2 request whose serial number is longer
                                            // than 10 characters is a cancel by serial number and
                                            // skips card reading. D4 or Z2 with a shorter or missing
                                            // serial falls through to the reading branch below.
                                            if ("UL".equals(strTranType)) {
                                                // UL sends 0xFB 0x11 0x34 with 01 and reports
                                                // success through message 9.
                                                kiccUsbModule.KReqCMD(0xFB, 0x11, 0x34, "01".getBytes());
                                                uiHandler.sendEmptyMessage(9);
                                            } else if (("B2".equals(strTranType) || "D4".equals(strTranType) || "Z2".equals(strTranType))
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
                                            } else if ("D1".equals(strTranType) || "D2".equals(strTranType) || "D4".equals(strTranType) || "Z2".equals(strTranType)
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
                                                    // Other sale types start the card read.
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
                                            } else if ("BC".equals(strTranType)) {
                                                // BC asks the reader for a barcode; message 3 ends
                                                // with 9994 if none arrives within timeout seconds.
                                                uiHandler.removeMessages(0);
                                                tvAppCallText.setText("바코드를 인식중입니다");
                                                cardcmdflag = true;
                                                kiccUsbModule.KReqCMD(0xFB, 0x0E, 0x02, null);
                                                uiHandler.sendEmptyMessageDelayed(3, timeout * 1000);
                                                uiHandler.sendEmptyMessageDelayed(2, 1000);
                                                tvAppCallTimeout.setText("" + timeout);
                                                tvAppCallTimeout.setVisibility(View.VISIBLE);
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
                                            // IC read failure: reinsert prompt and a new read.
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
                                            // A magnetic stripe was used where IC is required:
                                            // prompt and read again.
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
                                            // The cancel button is hidden once card data has
                                            // arrived.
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
                                                    // SignStart stops the limit, and SignComplete saves
                                                    // the canvas and approves after 500 ms, through
                                                    // ApprovalB for a barcode read.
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
                                                    // Dongle signature: the request goes to the reader,
                                                    // and its reply, command 0xAA, approves.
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
                                        // The hex payload is wiped once the reply has been
                                        // handled.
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
                                                // The integrity result is the hex-decoded payload
                                                // after its first byte.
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

                        kiccsign.Kicc_SignData2BmpN(signsdata,signsdata.length(), Constants.KICC_PATH + Constants.KICC_SIGN_FILENAME);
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
	/**
	 * Handles the timer and status messages on the main looper. Message numbers: 0 no reader reply
	 * (9995), 1 reading timeout (9994), 2 countdown tick, 3 processing timeout (9994), 4 approval
	 * timeout (9977), 5 rollback timeout (9976), 6 signature timeout (9973), 7 print done, 8 no
	 * signature-pad reply (9998), 9 unlock done, 10 barcode read, 11 signature done, 12 cash
	 * countdown tick, 13 cash timeout. Finishing messages end through onEasyCardFinishLAST after a
	 * short delay.
	 */
	class UIHandler extends Handler {
		private final WeakReference<CallPopup> mActivity;
		UIHandler(CallPopup activity) { mActivity = new WeakReference<CallPopup>(activity); } 

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			
				case 12: {	// 현금 화면 타임아웃 카운트다운
					// Shares the timeout field with message 2; both count it down.
					timeout--;
					mActivity.get().tvCashTimeout.setText(""+timeout);
					// The tick reposts itself, so the cash countdown runs once per second until
					// message 12 is taken off the queue. Starting from 30, the screen shows 29
					// after the first second.
					uiHandler.sendEmptyMessageDelayed(12 , 1000);
					
					}
					break;					
					
				// The cash screen timing out is handled as if the user pressed cancel, so the
				// result is 9999 USER CANCEL.
				case 13: {	// 현금 화면을 닫고 팝업 종료
					rl_callpopup_root.setVisibility(View.VISIBLE);
					rlCashView.setVisibility(View.GONE);
					bt_close.callOnClick();					
					}
					break;					
				// Barcode read for BC: CARD_NUM was already set by the reply handler, and the
				// result is 0000 after 1 s.
				case 10: {
					mActivity.get().tvAppCallText.setText("바코드를 인식하였습니다.");
					resultIntent.putExtra("RESULT_CODE","0000");
					resultIntent.putExtra("RESULT_MSG", "바코드 리딩성공");
					// The finish is delayed one second so the message stays readable. Message 5
					// waits only 10 ms.
					delayhandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// In DIRECT mode a null USB module skips the finish entirely, so the
							// popup stays open. This check repeats in every delayed finish below.
							if("DIRECT".equals(commType)){
								if(kiccUsbModule == null)
									return;
								// After a barcode, signature or signature-pad message, the reader
								// is sent -10 over USB or 246 through EzCtrl before finishing. The
								// plain timeout finishes send nothing at that point.
								kiccUsbModule.KReqCMD(-10, 0, 0, null);
								onEasyCardFinishLAST();
							}else{
								ezCtrlSender.KReqCMD("KICC",246, 0, 0, null);
								onEasyCardFinishLAST();
							}
						}
					}, 1000);
					break;
				}	
				case 0: // 리더기 연결을 확인해주세요
					// Once step has reached 3, a reader connection message no longer overwrites
					// the screen or the result.
					if(step >= 3)
						break;
					
					mActivity.get().tvAppCallText.setText("리더기 연결을 확인해주세요");
					
					resultIntent.putExtra("RESULT_CODE","9995");
					resultIntent.putExtra("RESULT_MSG", "리더기 연결을 확인해주세요");
					
					delayhandler.postDelayed(new Runnable() {
						@Override
						public void run() {
								if("DIRECT".equals(commType)){
									if(kiccUsbModule == null)
										return;
									onEasyCardFinishLAST();
								}else{
									onEasyCardFinishLAST();
							}
						}
					}, 1000);
					break;

				// Reading timed out: the reader is told to stop, over USB only if the port is
				// open, and the popup ends with 9994.
				case 1: // 리딩시간이 종료되었습니다.
					mActivity.get().tvAppCallText.setText("리딩 시간이 종료되었습니다.");
					mActivity.get().tvAppCallTimeout.setVisibility(View.GONE);
					if("DIRECT".equals(commType)){
						if(!(kiccUsbModule == null || !kiccUsbModule.isOpen()))
							kiccUsbModule.KReqCMD(246, 0, 0, null);
					}else{
						ezCtrlSender.KReqCMD("KICC",246, 0, 0, null);
					}
					resultIntent.putExtra("RESULT_CODE","9994");
					resultIntent.putExtra("RESULT_MSG", "리딩 시간이 종료되었습니다.");
					// approvalflag is set by messages 1 and 3 through 8. It is not set by 0, 9, 10
					// or 11.
					approvalflag=true;
					delayhandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if("DIRECT".equals(commType)){
								if(kiccUsbModule == null)
									return;
								onEasyCardFinishLAST();
							}else{
								onEasyCardFinishLAST();
							}
						}
					}, 1000);
					break;

				case 2: // 시간경과 timeout
					timeout--;
					mActivity.get().tvAppCallTimeout.setText(""+timeout);
					// This is the same self-reposting one-second countdown as message 12, but for
					// the reading screen.
					uiHandler.sendEmptyMessageDelayed(2 , 1000);
					
					break;
					
				case 3: {// 처리 시간이 종료되었습니다.
					mActivity.get().tvAppCallText.setText("처리 시간이 종료되었습니다.");
					mActivity.get().tvAppCallTimeout.setVisibility(View.GONE);
					
					// Unlike message 1, any commType other than "EZCTRL" falls through to the USB
					// module here, and only if it is open.
					if("EZCTRL".equals(commType)){
						ezCtrlSender.KReqCMD("KICC",246, 0, 0, null);
					}else if(kiccUsbModule != null && kiccUsbModule.isOpen()){
						kiccUsbModule.KReqCMD(246, 0, 0, null);
					}
					
					resultIntent.putExtra("RESULT_CODE","9994");
					resultIntent.putExtra("RESULT_MSG", "처리 시간이 종료되었습니다.");
					approvalflag=true;
					
					delayhandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if("DIRECT".equals(commType)){
								if(kiccUsbModule == null)
									return;
								onEasyCardFinishLAST();
							}else{
								onEasyCardFinishLAST();
							}
						}
					}, 1000);
					
				}	
				break;

				// Message 4 is queued by Approval before its blocking call. Approval is only
				// started from delayhandler runnables, and this handler shares the main looper
				// with them, so message 4 can only be handled after that call returns.
				case 4: // 승인 시간이 종료되었습니다.
					mActivity.get().tvAppCallText.setText("승인 처리 시간이 종료되었습니다.");
					resultIntent.putExtra("RESULT_CODE","9977");
					resultIntent.putExtra("RESULT_MSG", "승인 처리 시간이 종료되었습니다.");
					approvalflag=true;
					delayhandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if("DIRECT".equals(commType)){
								if(kiccUsbModule == null)
									return;
								onEasyCardFinishLAST();
							}else{
								onEasyCardFinishLAST();
							}
						}
					}, 1000);
					break;

				// The rollback timeout finishes faster than the others, after 10 ms.
				case 5: // 통신취소 처리 시간이 종료되었습니다.
					mActivity.get().tvAppCallText.setText("통신취소 처리 시간이 종료되었습니다.");
					resultIntent.putExtra("RESULT_CODE","9976");
					resultIntent.putExtra("RESULT_MSG", "통신취소 처리 시간이 종료되었습니다.");
					approvalflag=true;
					
					delayhandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if("DIRECT".equals(commType)){
								if(kiccUsbModule == null)
									return;
								onEasyCardFinishLAST();
							}else{
								onEasyCardFinishLAST();
							}
						}
					}, 10);
				break;

				// No signature within the window: the signature area closes and the popup ends
				// with 9973.
				case 6: // 서명 대기 시간이 종료되었습니다.
					mActivity.get().tvAppCallText.setText("서명 대기 시간이 종료되었습니다.");
					resultIntent.putExtra("RESULT_CODE","9973");
					resultIntent.putExtra("RESULT_MSG", "서명 대기 시간이 종료되었습니다.");
					
					rlSignView.setVisibility(View.GONE);
					approvalflag=true;
					delayhandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							
							if("DIRECT".equals(commType)){
								if(kiccUsbModule == null)
									return;
								onEasyCardFinishLAST();
							}else{
								onEasyCardFinishLAST();
							}
						}
					}, 1000);
					break;

				// Sent right after the print data goes out, so the result is 0000 without waiting
				// for the printer.
				case 7: // 프린트가 완료되었습니다.
					mActivity.get().tvAppCallText.setText("프린트가 완료되었습니다.");
					resultIntent.putExtra("RESULT_CODE","0000");
					resultIntent.putExtra("RESULT_MSG", "프린트 성공.");
					approvalflag=true;
					
					delayhandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if("DIRECT".equals(commType)){
								if(kiccUsbModule == null)
									return;
								onEasyCardFinishLAST();
							}else{
								onEasyCardFinishLAST();
							}
						}
					}, 1000);
					
					
				break;

				// The dongle signature request got no answer: the reader is reset and the popup
				// ends with 9998.
				case 8: // 서명패드(동글 서명) 응답 없음...
					mActivity.get().tvAppCallText.setText("서명패드가 응답이없습니다\n이지카드 서명설정을 확인해주세요");
					resultIntent.putExtra("RESULT_CODE","9998");
					resultIntent.putExtra("RESULT_MSG", "서명패드(동글서명)응답없음 연결확인 or 설정확인 요망");
					rlSignView.setVisibility(View.GONE);
					approvalflag=true;
					delayhandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if("DIRECT".equals(commType)){
								if(kiccUsbModule == null)
									return;
								kiccUsbModule.KReqCMD(-10, 0,0,null);
								onEasyCardFinishLAST();
							}else{
								ezCtrlSender.KReqCMD("KICC",246, 0, 0, null);
								onEasyCardFinishLAST();
							}
						}
					}, 1000);
					break;

				// Reply to the UL command: 0000 after 1 s.
				case 9: // 카드잠금이 해제되었습니다.
					mActivity.get().tvAppCallText.setText("카드잠금이 해제되었습니다.");
					resultIntent.putExtra("RESULT_CODE","0000");
					resultIntent.putExtra("RESULT_MSG", "잠금해제 성공");
					delayhandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if("DIRECT".equals(commType)){
								if(kiccUsbModule == null)
									return;
								onEasyCardFinishLAST();
							}else{
								onEasyCardFinishLAST();
							}
						}
					}, 1000);
					
				break;

				case 11: // 서명완료
					mActivity.get().tvAppCallText.setText("서명완료");


					resultIntent.putExtra("RESULT_CODE","0000");
					resultIntent.putExtra("RESULT_MSG", "서명완료");
					// Signature data is attached only when it is longer than one character, so an
					// empty or one-character value never reaches SIGN_DATA.
					if(signBmpData != null && signBmpData.length() > 1){
						resultIntent.putExtra("SIGN_DATA", signBmpData);	// 서명 저장...
					}
					delayhandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if("DIRECT".equals(commType)){
								if(kiccUsbModule == null)
									return;
								kiccUsbModule.KReqCMD(-10, 0,0,null);
								onEasyCardFinishLAST();
							}else{
								ezCtrlSender.KReqCMD("KICC",246, 0, 0, null);
								onEasyCardFinishLAST();
							}
						}
					}, 1000);
					
				break;
				default: break;
			}
		}
	}
}
