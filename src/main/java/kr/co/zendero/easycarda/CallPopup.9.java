package kr.co.zendero.easycarda;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import kicc.module.KiccModule;
import kr.co.zendero.ezctrl.EzCtrlSender;
import kr.co.zendero.ezctrl.ReceiverListener;
import kr.co.zendero.usb.core.KiccUsbModule;

// Easy-card call popup: updates the on-screen texts and timers, sends close commands to the
// reader, and runs the shop-information download in the background.
public class CallPopup extends Activity implements ReceiverListener 
{
	private RelativeLayout rl_callpopup_root, rlSignView, rlCashView;
	
	private TextView tvAppCallText, tvAppCallTimeout, tvCashTimeout;
	private int timeout = 0; 
	private Button bt_close;
	
	private UIHandler uiHandler = null;

	private int step = 0;
	
	private KiccUsbModule kiccUsbModule;
	private boolean approvalflag=false;
	private SharedPreferences pref;
	
	private Handler delayhandler;
	private EzCtrlSender ezCtrlSender;
	private String commType;
	class UIHandler extends Handler {
		private final WeakReference<CallPopup> mActivity;
		UIHandler(CallPopup activity) { mActivity = new WeakReference<CallPopup>(activity); } 

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			
				case 12: {	// 현금 화면 타임아웃 카운트다운
					timeout--;
					mActivity.get().tvCashTimeout.setText(""+timeout);
					// The tick reposts itself, so the cash countdown runs once per second until
					// message 12 is taken off the queue. Starting from 30, the screen shows 29
					// after the first second.
					uiHandler.sendEmptyMessageDelayed(12 , 1000);
					
					}
					break;					
					
				case 13: {	// 현금 화면을 닫고 팝업 종료
					rl_callpopup_root.setVisibility(View.VISIBLE);
					rlCashView.setVisibility(View.GONE);
					bt_close.callOnClick();					
					}
					break;					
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
	
	
	
	
	public class ShopDownAsync extends AsyncTask<String, String, String> { 
	@Override
	protected String doInBackground(String... args) {
		
		String result="";
		int timeout=1000;
		int TMS_PORT=4110;
		
		// args must hold at least four entries, in the order mid, otc, ver, pid.
		String mid=args[0];
		String otc=args[1];
		String ver=args[2];
		String pid=args[3];
		try {
			// The server address comes from the "IP" preference and falls back to the fixed
			// address when that key is unset.
			String TMS_IP=pref.getString("IP", "203.0.113.21");
			// The reply bytes are decoded as EUC-KR and trimmed. The int timeout is passed as the
			// text "1000".
			result= new String((KiccModule.KiccDownShopInfo(mid, otc, ver, timeout+"", pid, TMS_IP, TMS_PORT,KiccPath)),"EUC-KR").trim();
			
		} catch (UnsupportedEncodingException e) {
			// On a decoding failure the task returns an empty string, which onPostExecute then
			// passes on as empty fields.
			result="";
			e.printStackTrace();
		}
		return result;
	}


	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		
		// split takes a regex, so the bar is escaped. "A|B|C" gives ["A","B","C"] and only the
		// first two are used. "A|" gives ["A"] because trailing empty fields are dropped, and ""
		// gives [""].
		String[] res= result.split("\\|");
		
		// This guard matters: "|" splits to an empty array, so no callback runs. An empty download
		// result still calls shopprocess_recv("", "").
		if(res.length > 0){
			if(res.length>1){
				
				shopprocess_recv(res[0],res[1]);
			}else{
				shopprocess_recv(res[0],"");
			}
		}
		
	}
	
	}

	/**
	 * Every handler message writes RESULT_CODE and RESULT_MSG into this one intent before the
	 * delayed finish. A later message overwrites an earlier one's values.
	 */
	private Intent resultIntent = new Intent();
	
	String KiccPath="/sdcard/kicc/";	
	
	
	String signBmpData = ""; // 웹서명값
}
