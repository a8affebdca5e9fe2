package kr.co.zendero.easycarda;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kicc.module.KiccModule;
import kr.co.zendero.db.Dbhelper;
import kr.co.zendero.ezctrl.ReceiverListener;

public class CallPopup extends Activity implements ReceiverListener {

	private String strTranType;
	private RelativeLayout rl_root;
	private UIHandler uiHandler = null;
	private Intent resultIntent = new Intent();
	
	private static class MyHandler extends Handler { // 누수 막기 위해 WeakReference 사용
		private final WeakReference<CallPopup> mActivity;

		public MyHandler(CallPopup activity) {
			mActivity = new WeakReference<CallPopup>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				byte[] arr = (byte[]) msg.obj;
				String tempResult = new String(arr);
				mActivity.get().tvAppCallText.setText(tempResult);
				break;
			}
		}
	}
	
	private class packetHandler extends Handler {
		private final WeakReference<CallPopup> mActivity;

		packetHandler(CallPopup activity) {
			mActivity = new WeakReference<CallPopup>(activity);
		}
	}
	private TextView tvAppCallText;
	
	private String emvdata = "";
	@Override
	public void GetEmv(String signdata) {
		// The first character is dropped. A null input or one of length 0 or 1 leaves emvdata
		// unchanged.
		if((signdata != null) && (signdata.length() > 1)) {
			emvdata = signdata.substring(1);
		}
	}
		
	Dbhelper dbhelper;

	@Override
	public void GetSignPath(String signstr, String barkey, String accountnumber, String cardMonthRate, String dueDate, String cardCode_In) {
	}
	
	private String shop_bizno = "";
	private String shop_name = "";
	private String shop_address = "";
	private String shop_owner = "";
	private String shop_tel = "";
		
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
			String TID = getShopDataKiccModuleFormat("1200", KiccModule.KiccGetShopInfo("1200", KiccPath));
	    	String SHOPNAME = getShopDataKiccModuleFormat("1300", KiccModule.KiccGetShopInfo("1300", KiccPath));
	    	String SHOPADDR = getShopDataKiccModuleFormat("1301", KiccModule.KiccGetShopInfo("1301", KiccPath));
	    	String SHOPBIZNUM = getShopDataKiccModuleFormat("1302", KiccModule.KiccGetShopInfo("1302", KiccPath));
	    	String SHOPTEL = getShopDataKiccModuleFormat("1303", KiccModule.KiccGetShopInfo("1303", KiccPath));
	    	String SHOPOWNER = getShopDataKiccModuleFormat("1304", KiccModule.KiccGetShopInfo("1304", KiccPath));
	    	String SHOPAS = getShopDataKiccModuleFormat("3304", KiccModule.KiccGetShopInfo("3304", KiccPath));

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
	
	String KiccPath = "/sdcard/kicc/";
	
	/**
	 * The empty override stops the back key from closing the popup.
	 */
	@Override
	public void onBackPressed() {
	}
	
}
