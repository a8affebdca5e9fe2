package kr.co.zendero.easycarda;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import kicc.module.KiccModule;

import kr.co.zendero.common.Constants;
import kr.co.zendero.common.Util;
import kr.co.zendero.ezctrl.EzCtrlSender;
import kr.co.zendero.ezctrl.ReceiverListener;
import kr.co.zendero.sign.KiccSignView;
import kr.co.zendero.usb.core.KiccUsbModule;

import org.apache.commons.lang3.StringUtils;

public class CallPopup extends Activity implements ReceiverListener {

	private EzCtrlSender ezCtrlSender;
	private KiccUsbModule kiccUsbModule;
	private Handler delayhandler;
	private int step = 0;
	private SharedPreferences pref;
	private KiccSignView kiccSignCanvas;
	private ImageView dongleSignView;
	private String commType;

	private Util util;
	private UIHandler uiHandler = null;
	
	private ImageView iv_card;
	private TextView tvAppCallText;
	private TextView tvAppCallTimeout;
	private RelativeLayout rv_sV_sign;
	private RelativeLayout rlSignView;

	private Intent resultIntent = new Intent();

	private boolean cardcmdflag = false;
	private boolean readingAgain = false;
	private boolean titCardInput = false;
	private boolean test_mode = false;

	private String strTestResultCode;
	private String readcardtype = "";
	
	private int timeout = 0;
	
	private String strTID;
	private String strTranType;
	private String strInstallment;
	private String strTotalAmt;
	private String strTax;
	private String strTip;
	private String strTimeout;
	private String strBarcodeData;
	private String strSignFlag;
	private String reqTextComplete;
	private String reqTextDecline;
	
	private void parsing_recvMessage(String strRecvMsg)
	{
		if(strRecvMsg != null && !"".equals(strRecvMsg))
		{
			String[] items_str = strRecvMsg.split("\\|");
			if(items_str[0] != null && items_str.length == 3 && Integer.parseInt(items_str[0]) >= 0)
			{
				String field_msg = items_str[1];
				String[] field_items = field_msg.split(";");
				String[] field_data;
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

				int index = field_msg.indexOf("R25=");
				String strTmp_R25 = field_msg.substring(index,(index + field_msg.substring(index).indexOf(";")));
				strTmp_R25 = strTmp_R25.substring(4);
				if(strTmp_R25.length() > 4)
				{
					resultIntent.putExtra("DSC_YN", strTmp_R25.substring(0,1));
					resultIntent.putExtra("EXTENSION_OPTION", strTmp_R25.substring(3));
				}
				else
				{
					resultIntent.putExtra("DSC_YN", strTmp_R25);
				}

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
				if(Integer.parseInt(items_str[0]) <= -2030 && Integer.parseInt(items_str[0]) >= -2099)
				{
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
					resultIntent.putExtra("RESULT_CODE", "9991");
					resultIntent.putExtra("RESULT_MSG", new String(items_str[2]));
					try{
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
				return;
			}
		}

		resultIntent.putExtra("TOTAL_AMOUNT", strTotalAmt);
		resultIntent.putExtra("TAX", strTax);
		resultIntent.putExtra("TIP", strTip);
		resultIntent.putExtra("INSTALLMENT", strInstallment);

		if(signBmpData != null && signBmpData.length() > 1){
			resultIntent.putExtra("SIGN_DATA", signBmpData);
		}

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
		sendBroadcast(intent);
		delayhandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onEasyCardFinish();
			}
		}, 100);
	}

	private String shop_bizno = "";
	private String shop_name = "";
	private String shop_address = "";
	private String shop_owner = "";
	private String shop_tel = "";
	private String shop_astel = "";

	public void setSignViewClear()
	{
		if(rlSignView != null && kiccSignCanvas != null)
		{
			rlSignView.setVisibility(View.GONE);
			kiccSignCanvas.clear();
		}
	}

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

	private void CmdReading() {
		emvdata = "";
		dongleflag = "";
		
		try{
			timeout = Integer.parseInt(strTimeout);
		}catch(Exception e){timeout = 30;}
		
		delayhandler.postDelayed(new Runnable() {
			@Override
			public void run() {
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
					if(kiccUsbModule != null)
					{
						if("D".equals(strTranType.substring(0, 1)))
						{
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

	String signBmpData = "";
	private String emvdata="";
	private String dongleflag="";
}
