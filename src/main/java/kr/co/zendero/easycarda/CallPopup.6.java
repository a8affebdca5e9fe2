package kr.co.zendero.easycarda;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import kicc.module.KiccSignModule;

import kr.co.zendero.common.Constants;
import kr.co.zendero.common.Util;
import kr.co.zendero.ezctrl.EzCtrlSender;
import kr.co.zendero.ezctrl.ReceiverListener;
import kr.co.zendero.sign.KiccSaveBmp;
import kr.co.zendero.sign.KiccSignView;
import kr.co.zendero.usb.core.KiccUsbModule;

import org.apache.commons.lang3.StringUtils;

/**
 * Payment popup driven by reader and controller events; step records progress, and results go into
 * resultIntent before onEasyCardFinishLAST.
 */
public class CallPopup extends Activity implements ReceiverListener {

    private String dongleflag="";
    private String readcardtype="";
    private UIHandler uiHandler = null;
    private int timeout = 0;
    private Intent resultIntent = new Intent();
    /**
     * GetEvent compares step against 2, 3 and 5, so any value assigned must keep that order.
     */
    private int step = 0; // 진행상태 1.스텝진입, 2.컨트롤러_카드1차응답(3초카드미삽입,5초카드삽입), 3. 컨트롤러_EMVICC,스마트초이스 신청상태, 4.리더기 승인데이터 수신, 5.리더기 바코드수신
    private boolean approvalflag = false;
    private boolean cardcmdflag = false;
    private boolean readingAgain =false; //자동으로 MS 재리딩을 요청한 경우
    private boolean titCardInput = false;
    private String onlineflag="";
    private SharedPreferences pref;
    private RelativeLayout rl_root, rl_callpopup_root;
    private byte[] carddata, cashdata, barcodedata;
    private Handler delayhandler;
    private EzCtrlSender ezCtrlSender;
    private String commType;
    private KiccUsbModule kiccUsbModule;
    private SharedPreferences.Editor editor;
    private Util util;
    String signBmpData="";
    /*전문*/
    private String strTID, strTimeout, strTotalAmt, strTranType, strSignFlag, strFallbackFlag, strTranSerialNo;
    private String reqTextSign, reqTextProcess, reqTextFallback;
    /*카드승인*/
    private ImageView ivAppCallBg, iv_card;
    private TextView tvAppCallText, tvAppCallIntig, tvAppCallTimeout, tvAppCallSwAuth, tvAppCallHwAuth;
    private Button bt_close;
    private RelativeLayout rlSignView, rv_sV_sign, rlCashView;
    private ImageView dongleSignView;
    private KiccSignView kiccSignCanvas;
    private TextView textView_sign_txt;
    /*현금영수증*/
    private String strInput;

    /**
     * Dispatches on type: 0xFB is controller status, card and barcode data; 0xAA is dongle
     * signature data; 0xC5 is the typed identification number.
     */
    @Override
    public void GetEvent(String device, byte type, byte cmd, byte status, byte error, byte[] data) {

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
			dongleSignView.setDrawingCacheEnabled(true);

			String haxStr = "$1D" + (util.ByteArrayToHex(data)).toUpperCase();

			KiccSignModule.KiccSignToBmp(haxStr,haxStr.length(),Constants.KICC_SIGN_FILENAME,Constants.KICC_PATH);

            dongleSignView.setDrawingCacheEnabled(false);
            rlSignView.setVisibility(View.GONE);
            //사인완료
            uiHandler.removeMessages(6);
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
}
