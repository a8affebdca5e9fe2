/*
 * Builds request broadcasts for the control app and sends them through the application context,
 * restricted by setPackage to that one package. Every request carries the caller's package name
 * and an ACTION extra. All requests except KGetEmv and KReqDeviceList also carry both a PORT and
 * an SDATA payload. Each request is appended to the EzCtrl log before sending and echoed to logcat
 * when the shared "debug" preference is true. KCardReading formats an amount payload and delegates
 * to KReqCMD, while KWakeup and KSendRS232 send raw bytes under ReqRS232.
 */
package kr.co.zendero.ezctrl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.zendero.common.Util;

public class EzCtrlSender {
	/**
	 * Reads the same preference file and "debug" key as EzCtrlReceiver, so one flag controls
	 * logcat output on both sides.
	 */
	SharedPreferences pref;
	private Util util;
    private Context mContext = null;

    // Constructor
    public EzCtrlSender(Context context) {
        // The context must be non-null. It supplies the package name, the preferences and the
        // context used to send every broadcast.
        this.mContext = context;
        this.util = new Util();
        pref = mContext.getSharedPreferences("kicc", Context.MODE_PRIVATE);
    }

	/*
	 * EzCtrl - 단자기 제어
	 */
	public void KReqCMD(String sPort, int CMD, int GCD, int JCD, byte[] sndQueue){
		byte cmd, gcd, jcd;
		Intent intent = new Intent(Define.EzctrlReqAction);
		intent.setPackage("com.kicc.ezctrl");
		intent.putExtra("PORT", sPort);
		intent.putExtra("PACKAGE", mContext.getPackageName());
		intent.putExtra("ACTION", "ReqCmd");
		// Only the low 8 bits survive the cast, so 251 becomes 0xFB and a value like 0x1FB sends
		// the same byte.
		cmd = (byte)CMD;
		intent.putExtra("CMD", cmd);
		gcd = (byte)GCD;
		intent.putExtra("GCD", gcd);
		jcd = (byte)JCD;
		intent.putExtra("JCD", jcd);
		intent.putExtra("SDATA", sndQueue);

		String log = " \n=============== CALL EzCtrl [ port : "+sPort+" ] ===============\n";
		// This logs the int arguments without padding, so 5 shows as 0x5 and a negative int shows
		// eight hex digits. The receiver's log format differs because it pads to two digits.
		log += "[SEND] CMD : 0x" + Integer.toHexString(CMD).toUpperCase()
				+ "  GCD : 0x" + Integer.toHexString(GCD).toUpperCase()
				+ "  JCD : 0x" + Integer.toHexString(JCD).toUpperCase() + "\n";
		// A null or empty payload is logged as "null" but is still sent.
		log += "[SEND] SDATA : " + byteArrayToHex(sndQueue) +"\n";
		log += "============================================================\n";
		util.appendLogEzCtrl(log);
		if(pref.getBoolean("debug", false)){
			Log.e("heykyul", log);
		}

		mContext.getApplicationContext().sendBroadcast(intent);
	}

	/*
	 * EzCtrl Wake Up
	 */
	public void KWakeup(String sPort) {
		Intent intent = new Intent(Define.EzctrlReqAction);
		intent.setPackage("com.kicc.ezctrl");
		intent.putExtra("PORT", sPort);
		intent.putExtra("PACKAGE", mContext.getPackageName());
		intent.putExtra("ACTION", "ReqRS232");
		// The fixed wake-up bytes go out as raw data under ReqRS232, with no CMD, GCD or JCD
		// extras.
		intent.putExtra("SDATA", HexToByteArray("aaff"));

		String log = " \n=============== CALL EzCtrl [ Wake up port : "+sPort+" ] ===============\n";
		log += "[SEND] SendRS232 : " + "aaff" +"\n";
		log += "============================================================\n";
		this.util.appendLogEzCtrl(log);
		if(this.pref.getBoolean("debug", false)){
			Log.e("heykyul", log);
		}

		this.mContext.getApplicationContext().sendBroadcast(intent);
	}
	
	/*
	 * EzCtrl - 단자기 EMV 데이터 얻기
	 */
	public void KGetEmv(String sPort){
		Intent intent = new Intent(Define.EzctrlReqAction);
		intent.setPackage("com.kicc.ezctrl");
		intent.putExtra("PORT", sPort);
		intent.putExtra("PACKAGE", mContext.getPackageName());
		// This request carries no SDATA, only the port and the action.
		intent.putExtra("ACTION", "GetEmv");
			
		String log = " \n=============== CALL EzCtrl [ GetEmv ] ===============\n";
		this.util.appendLogEzCtrl(log);
		if(this.pref.getBoolean("debug", false)){
			Log.e("heykyul", log);
		}

		this.mContext.getApplicationContext().sendBroadcast(intent);
	}

	/*
	 * EzCtrl - 단자기 카드리딩 요청
	 */
	public void KCardReading(String port, int amount, String vat){
    	// Gives 16 characters: "00" followed by the 14-digit local time in yyyyMMddHHmmss form.
    	final String yyyyMMddHHmmss = "00" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date());
    	String _amount = "000000000"+amount;
    	String _vat = "000000000"+vat;
    	// With amount 1000, "0000000001000" is cut to its last 9 characters, "000001000". With vat
    	// "100", "000000000100" is cut to its last 8, "00000100". Adding the 16-character time and
    	// "212" gives a 36-character payload, and longer amounts keep only their last 9 digits.
    	String strData = yyyyMMddHHmmss + _amount.substring(_amount.length() - 9) + _vat.substring(_vat.length() - 8) + "212";

		// 251, 17 and 32 are 0xFB, 0x11 and 0x20, the same codes whose response EzCtrlReceiver
		// masks in its EVENT log.
		KReqCMD( port, 251, 17, 32, strData.getBytes() );
	}

	
	/**
	 * Sends caller-built bytes unchanged under ReqRS232, with no command codes, unlike KReqCMD.
	 */
	public void KSendRS232(String sPort, byte[] sndQueue){
		Intent intent = new Intent(Define.EzctrlReqAction);
		intent.setPackage("com.kicc.ezctrl");
		intent.putExtra("PORT", sPort);
		intent.putExtra("PACKAGE", mContext.getPackageName());
		intent.putExtra("ACTION", "ReqRS232");
		intent.putExtra("SDATA", sndQueue);
		
		String log = " \n=============== CALL EzCtrl [ KSendRS232 port : "+sPort+" ] ===============\n";
		log += "[SEND] SendRS232 : " + byteArrayToHex(sndQueue) +"\n";
		log += "============================================================\n"; 
		this.util.appendLogEzCtrl(log);	
		if(this.pref.getBoolean("debug", false)){
			Log.e("heykyul", log);
		}
		
		this.mContext.getApplicationContext().sendBroadcast(intent);
	}	
	
	/*
	 * EzCtrl - 카드단말기 리스트 정보요청
	 */
	public void KReqDeviceList(){
		Intent intent = new Intent(Define.EzctrlReqAction);
		intent.setPackage("com.kicc.ezctrl");
		// No PORT is set for this request, and SDATA is an empty String rather than a byte array.
		intent.putExtra("PACKAGE", mContext.getPackageName());
		intent.putExtra("ACTION", "ReqDeviceList");
		intent.putExtra("SDATA", "");
		
		String log = " \n=============== CALL EzCtrl [ ReqDeviceList ] ===============\n\n";
		this.util.appendLogEzCtrl(log);
		if(this.pref.getBoolean("debug", false)){
			Log.e("heykyul", log);
		}

		this.mContext.getApplicationContext().sendBroadcast(intent);
	}

    /*
     * Byte array to hex string
     */
    public String byteArrayToHex(byte[] ba) {
        // Each byte becomes two lower-case hex digits, so {10, -5} gives "0afb". Null or empty
        // input returns null, which the send logs then print as "null".
        if (ba == null || ba.length == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;
        for (int x = 0; x < ba.length; x++) {
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

            sb.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return sb.toString();
    }

    /*
     * Hex string to byte array
     */
    public byte[] HexToByteArray(String hex) {
        if (hex == null || hex.length() == 0) {
            return null;
        }

        // Each pair of characters becomes one byte, so "1a2b" gives {0x1A, 0x2B}. With an odd
        // length the last character is dropped, and null or empty input returns null.
        byte[] ba = new byte[hex.length() / 2];
        for (int i = 0; i < ba.length; i++) {
            // A pair that is not valid hex throws NumberFormatException.
            ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return ba;
    }
}
