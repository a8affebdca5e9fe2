package kr.co.zendero.easycarda;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Objects;

import kicc.module.KiccModule;
import kr.co.zendero.common.Util;
import kr.co.zendero.db.Dbhelper;
import kr.co.zendero.ezctrl.EzCtrlReceiver;
import kr.co.zendero.ezctrl.EzCtrlSender;
import kr.co.zendero.ezctrl.ReceiverListener;
import kr.co.zendero.sign.KiccSignView;
import kr.co.zendero.usb.core.KiccUsbModule;

public class CallPopup extends Activity implements ReceiverListener {

	static public boolean showAppCall = false;
	private static boolean startActivity = false;

	private ImageView ivAppCallBg, iv_card, dongleSignView;
	private TextView tvAppCallText, tvAppCallIntig, tvAppCallTimeout, tvAppCallSwAuth, tvAppCallHwAuth, tvCashTimeout, textView_sign_txt;
	private Button bt_close, bt_sv_cancel;
	private RelativeLayout rl_root, rl_callpopup_root, rlMainView, rlSignView, rv_sV_sign, rlCashView;

	private KiccSignView kiccSignCanvas;
	
	private String strTranNo;
	private String strTranType;
	private String strTotalAmt;
	private String strTax, strTip, strInstallment;
	private String strTID;
	private String strTimeout;
	private String strTerminalType;
	private String strTaxOption, strTipOption;
	private String strPassword, strAddField, strTranSerialNo, strApprovalNo, strApprovalDate;
	private String strDongleFlag, strSignFlag, strFallbackFlag;
	private String strCashAmout, strExtensionOption, strOptionField, strTestResultCode;	
	private String strCmd, strGcd, strJcd, strSendMsg;
	protected String MODE = "KICC"; //"CJ", "KICC"
	
	private String strBarcodeData;

	private String strMakerCode; //제조사 코드
	private boolean test_mode = false;
	
	private String strTokenExpired; //Request Token 에서는 TOTAL_AMOUNT위치에 유효기한값을 전송한다.
	
	private UIHandler uiHandler = null;
	
	private int timeout = 0;
	
	private Intent resultIntent = new Intent();

	private Intent nowIntent;

	private String commType; // DIRECT / EZCTRL

	//kr.co.zendero.usb.core
	private KiccUsbModule kiccUsbModule;
	
	//kr.co.zendero.ezctrl
	private EzCtrlReceiver ezCtrlReceiver;
	private EzCtrlSender ezCtrlSender;

	private MyHandler mHandler;
	private Handler delayhandler;
	Dbhelper dbhelper;
	private Util util;	
	
	private packetHandler pHandler;
	
	private SharedPreferences pref_la; 
	private SharedPreferences.Editor pref_la_editor;
	private SharedPreferences pref; 
	private SharedPreferences.Editor editor;
	
	private int step = 0;
	
	private boolean reqBlurBackGround = true;
	private boolean approvalflag = false;
	private boolean rbflag = false;
	private boolean posseqflag = false;
	private boolean cardcmdflag = false;
	private boolean pref_ed925_dummy = false;
	
	//----CallPopup Req Str----
	private String reqBG, reqCARD, reqCLOSE;
	//----CallPopup Req Text-Str----
	private String reqTextProcess, reqTextComplete, reqTextDecline, reqTextFallback, reqTextSign, reqTextMainColor, reqTextSub1Color, reqTextSub2Color, reqTextSub3Color;
	//----CallPopup Req Text-Int----
	private int reqTextMainSize, reqTextSub1Size, reqTextSub2Size, reqTextSub3Size;
	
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
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkPermission();
		
		startActivity = true;
		
		Log.e("devlog","[[[[[ EasyCard-A onCreate ]]]]]");

		pref_la = getSharedPreferences("kicc_la", Activity.MODE_PRIVATE);
		pref_la_editor = pref_la.edit();
		pref = getSharedPreferences("kicc", Activity.MODE_PRIVATE);
		editor = pref.edit();
		
		approvalflag = false;
		cardcmdflag = false;
		posseqflag = false;
		test_mode = false;
		
		mHandler = new MyHandler(this);
		pHandler = new packetHandler(CallPopup.this);
		uiHandler = new UIHandler(this);
		delayhandler = new Handler(Looper.getMainLooper());	
		util = new Util();
		step = 0;
		
		//DB연동 초기화***** 
		dbhelper = new Dbhelper(getApplicationContext()); 
				
		nowIntent = getIntent();
		strTranNo = nowIntent.getStringExtra("TRAN_NO");
		strTranType = nowIntent.getStringExtra("TRAN_TYPE");

        if(strTranNo==null){
            strTranNo = "0000000000";
        }
		
		commType = pref.getString("COMMTYPE", "DIRECT");
		pref_ed925_dummy = pref.getBoolean("ED-925", false);
		if ("DIRECT".equals(commType)) {
			kiccUsbModule = new KiccUsbModule(this);
			kiccUsbModule.setOnKiccUsbReceiveCb(kiccUsbCB);
			kiccUsbModule.ed925_dummy = pref_ed925_dummy;
		} else {
			ezCtrlReceiver = new EzCtrlReceiver();
			ezCtrlReceiver.setOnListener(this);

			ezCtrlSender = new EzCtrlSender(this);
			IntentFilter intentFilter = new IntentFilter("com.kicc.ezctrl.ACTION_RES_BROADCAST");
			this.registerReceiver(ezCtrlReceiver, intentFilter);

			if ("R10D".equals(Build.MODEL) && pref_ed925_dummy) {
                ezCtrlSender.KWakeup("KICC");
            }
		}

		if(pref.getBoolean("calling", false) == true) {
			resultIntent.putExtra("RESULT_CODE", "9990");
			resultIntent.putExtra("RESULT_MSG", "DUPLICATE CALL");
			resultIntent.putExtra("TRAN_NO", strTranNo);
			resultIntent.putExtra("TRAN_TYPE", strTranType);
			onEasyCardFinishLAST();
			return;
		}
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
		
		
		setContentView(R.layout.popup_call);
        rlSignView = (RelativeLayout) findViewById(R.id.rl_sV);
        rv_sV_sign = (RelativeLayout) findViewById(R.id.rv_sV_sign);
        kiccSignCanvas = (KiccSignView) findViewById(R.id.sV);
        dongleSignView = (ImageView) findViewById(R.id.donglesV);
        setSignViewClear();

        //cash
        rlCashView  = (RelativeLayout) findViewById(R.id.rl_cashV);
        rlCashView.setVisibility(View.GONE);
        //cash end

		ivAppCallBg = (ImageView)   findViewById(R.id.appcall_bg);
		tvAppCallText = (TextView)  findViewById(R.id.tv_appcall_text);
		tvAppCallIntig = (TextView) findViewById(R.id.tv_appcall_intig);
		tvAppCallSwAuth = (TextView) findViewById(R.id.tv_appcall_swauth);
		tvAppCallHwAuth = (TextView) findViewById(R.id.tv_appcall_hwauth);
		tvAppCallTimeout = (TextView) findViewById(R.id.tv_appcall_timeout);
		
		//cash
        tvCashTimeout	= (TextView) findViewById(R.id.tv_cash_timeout);
        textView_sign_txt= (TextView) findViewById(R.id.textView_sign_txt);
        //cash end
		
        rl_root = (RelativeLayout) findViewById(R.id.rl_callpopup_log_info);
        rl_root.setVisibility(View.VISIBLE);
        
        rl_callpopup_root = (RelativeLayout) findViewById(R.id.rl_callpopup);
		
        iv_card =   (ImageView)     findViewById(R.id.iv_appcall_card);
		bt_close =  (Button) 	     findViewById(R.id.bt_appcall_cancel);
		bt_sv_cancel = (Button) findViewById(R.id.bt_sv_cancel);
		
		util.deleteLog();
		util.deleteEzctrlLog();
        util.appendLog("============= EASYCARD-A ============ onCreate");
		util.printIntent("============= START EASYCARD-A ============", nowIntent);
		
		if ("LA".equals(strTranType)) {
			String laType = strTranType;
			int cnt = 0;
			Bundle bundle = util.loadPreferencesBundle(pref_la, "LASTDATA");
			
			if(bundle != null) {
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
			if(cnt < 2) {
				resultIntent = null; 
		        resultIntent = new Intent(); 
		        resultIntent.putExtra("TRAN_NO", strTranNo);
				resultIntent.putExtra("TRAN_TYPE", strTranType);
				resultIntent.putExtra("RESULT_CODE", "9987");
				resultIntent.putExtra("RESULT_MSG", "LASTDATA DOES NOT EXIST");
			} else { 
				strTranType = laType;
			}
			onEasyCardFinishLAST();
			
		} else if ("SL".equals(strTranType)) {
			resultIntent = null;
	        resultIntent = new Intent();
	        Dbhelper dbhelper = new Dbhelper(getApplicationContext());
			SQLiteDatabase db = dbhelper.getReadableDatabase();
			Cursor cur = null;
			String query = "SELECT * FROM SHOPINFO";
	        cur = db.rawQuery(query, null);
	        String [] sArray = new String[cur.getCount()];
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
			rl_root.setVisibility(View.GONE);
			onReadytoComm();
			return;
		} else if ("VERSION".equals(strTranType)) { //App동작 유무와 버전 확인용***			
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
		strCashAmout = nowIntent.getStringExtra("CASHAMOUNT");
		strExtensionOption = nowIntent.getStringExtra("EXTENSION_OPTION");
		strOptionField = nowIntent.getStringExtra("OPTION_FIELD");
		strBarcodeData = nowIntent.getStringExtra("BARCODE_DATA");
		strMakerCode = nowIntent.getStringExtra("MAKER_CODE");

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
				ivAppCallBg.setImageDrawable(d);
			} catch (Exception e) {
				e.printStackTrace();
				ivAppCallBg.setImageResource(R.drawable.background);
			}
		}

		//----CallPopup Req Int----
		try {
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
				iv_card.setImageDrawable(d);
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
				bt_close.setBackground(d);
			} catch (Exception e) {
				e.printStackTrace();
				bt_close.setBackgroundResource(R.drawable.close);
			}
		}

		//----CallPopup Req Int----
		try {
			ViewGroup.LayoutParams param = bt_close.getLayoutParams();
			param.width = nowIntent.getIntExtra("IMG_CLOSE_WIDTH", param.width);
			param.height = param.width;
		} catch (Exception e) {
		}
		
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
		
		this.reqTextProcess = nowIntent.getStringExtra("TEXT_PROCESS");
		this.reqTextComplete = nowIntent.getStringExtra("TEXT_COMPLETE");
		this.reqTextDecline = nowIntent.getStringExtra("TEXT_DECLINE");
		this.reqTextFallback = nowIntent.getStringExtra("TEXT_FALLBACK");
		this.reqTextSign =  nowIntent.getStringExtra("TEXT_SIGN"); 
		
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
		
		
		if("BL".equals(strTerminalType)) {
			if(this.reqTextDecline == null || this.reqTextDecline.isEmpty()) 
				this.reqTextDecline = "조회되었습니다.";
			strTotalAmt = "1";
			strTax = "0";
			strTip = "0";
		}
		
		if("SR".equals(strTranType) || "UL".equals(strTranType) || "BC".equals(strTranType) || "F3".equals(strTranType) || "SL".equals(strTranType) || "DL".equals(strTranType)) {
			this.strTotalAmt = "0";
			this.strTax = "0";
			this.strTip = "0";
            this.strTerminalType = "40";
			ivAppCallBg.setImageResource(R.drawable.background_notext);
		}
		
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
        	resultIntent.putExtra("RESULT_CODE", "9970");
    		resultIntent.putExtra("RESULT_MSG", "가맹점 다운로드가 필요합니다.");
    		onEasyCardFinishLAST();
        }
		if(strTID != null && !strTID.isEmpty() && getTID(strTID).isEmpty()) {//입력한 SHOP_TID가 가맹점 테이블에 존재하지 않음 
        	resultIntent.putExtra("RESULT_CODE", "9971");
    		resultIntent.putExtra("RESULT_MSG", "설정에 없는 단말기 번호입니다.");
    		onEasyCardFinishLAST(); 
    	}
        
		/* 처리 시작 */
		if(strTID == null || strTID.isEmpty()) 
		strTID = getTID(""); //자동
		if(strTranType == null || strTranType.length() != 2) {
			resultIntent.putExtra("RESULT_CODE", "9980");
			resultIntent.putExtra("RESULT_MSG", "거래구분코드(TRAN_TYPE)가 잘못되었습니다");
			onEasyCardFinishLAST();
		}

		if("RB".equals(strTranType)) {
			tvAppCallText.setText("통신취소 중입니다");
			rbflag = true;
			onShow();
			return;
		}
		rbflag = false;

		if("CR".equals(strTranType)) {
			tvAppCallText.setText("리더기로 요청 중 입니다.");
			onShow();
			return;
		}

		if(strTerminalType == null || strTerminalType.length() != 2) {
			resultIntent.putExtra("RESULT_CODE", "9981");
			resultIntent.putExtra("RESULT_MSG", "단말기구분코드(TERMINAL_TYPE)가 잘못되었습니다");
			onEasyCardFinishLAST();
		} 
		if(strTotalAmt == null || strTotalAmt.length() < 1 || strTotalAmt.length() > 9){
			resultIntent.putExtra("RESULT_CODE", "9982");
			resultIntent.putExtra("RESULT_MSG", "총 결제 금액이 잘못되었습니다");
			onEasyCardFinishLAST();
		} 
		if(strTax == null || strTax.length() < 1){
			if(strTaxOption == null || (strTaxOption != null && !"A".equals(strTaxOption))) {
				resultIntent.putExtra("RESULT_CODE", "9983");
				resultIntent.putExtra("RESULT_MSG", "부가세 금액이 잘못되었습니다");
				onEasyCardFinishLAST();
			}
		}
		if(strTip == null || strTip.length() < 1) { 
			resultIntent.putExtra("RESULT_CODE", "9984");
			resultIntent.putExtra("RESULT_MSG", "봉사료 금액이 잘못되었습니다");
			onEasyCardFinishLAST();
		}
		if("D4".equals(strTranType) || "Z2".equals(strTranType) || "B2".equals(strTranType) || "B4".equals(strTranType)) {
			if(strApprovalNo == null || strApprovalNo.length() < 1) {
				resultIntent.putExtra("RESULT_CODE", "9985");
				resultIntent.putExtra("RESULT_MSG", "원 승인번호가 잘못되었습니다");
				onEasyCardFinishLAST();
			}
		}
		if("D4".equals(strTranType) || "Z2".equals(strTranType) || "B2".equals(strTranType) || "B4".equals(strTranType)) {
			if(strApprovalDate == null || strApprovalDate.length() < 1) {
				resultIntent.putExtra("RESULT_CODE", "9986");
				resultIntent.putExtra("RESULT_MSG", "원 승인일자가 잘못되었습니다");
				onEasyCardFinishLAST();
			}
		}
		
		if("D1".equals(strTranType) && strBarcodeData != null && strBarcodeData.length() > 10) {
			onShow();
			return;
		}

        if("F3".equals(strTranType)) { //가맹점 다운로드 요청
        	tvAppCallText.setText("가맹점 다운로드 중입니다.");
        	String [] array = null;
        	boolean res = false;
        	if(strOptionField.length() < 3) {
        		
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
            		networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,arr);
            	}
        	}
        	if(!res) {
        		resultIntent.putExtra("RESULT_WHO", "EASYCARD-A");
	    		resultIntent.putExtra("RESULT_CODE", "9999");
	    		resultIntent.putExtra("RESULT_MSG", "가맹점다운로드처리에 실패하였습니다");
	    		onEasyCardFinishLAST();
        	}
        } 
        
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
        
        int totalamount = 0;
        try {
	        totalamount = Integer.parseInt(strTotalAmt);
	        if(strTipOption == null || !"A".equals(strTipOption))
	        	totalamount += tip;
        }catch(Exception e){
        	
        }
        
        if(strTipOption != null && "A".equals(strTipOption)) {
        	if(tip > Integer.parseInt(strTotalAmt)) { 
        		resultIntent.putExtra("RESULT_CODE", "9984");
    			resultIntent.putExtra("RESULT_MSG", "봉사료 금액이 잘못되었습니다");
    			onEasyCardFinishLAST();
        	}
        }
        strTotalAmt = String.valueOf(totalamount);
		
		onShow();	
	}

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
			return result;
		}

		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);

			String [] array = result.split("\\|");
			if(array.length > 0) {
				if(array.length > 1)
					shopprocess_recv(array[0],array[1]);
				else
					shopprocess_recv(array[0],"");
			}
		}
	}
	
	
}
