/*
 * Handles broadcasts that carry an ACTION extra and routes each one, by that value, to a
 * registered ReceiverListener. Every broadcast reloads the "kicc" shared preferences and creates a
 * new Util. GETEMV and EVENT replies are written to the EzCtrl log with card data shortened, and
 * are echoed to logcat when the "debug" preference is true. GETDEVICELIST and SIGNPATH replies are
 * passed on without logging, and any other ACTION value is ignored. With no listener set, GETEMV
 * and EVENT replies are still logged.
 */
package kr.co.zendero.ezctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import kr.co.zendero.common.Util;

public class EzCtrlReceiver extends BroadcastReceiver {
    SharedPreferences pref;
    /**
     * Set through setOnListener and may stay null, in which case each branch skips its callback.
     */
    private ReceiverListener onListener;
    private Util util;

    public void setOnListener(ReceiverListener listener) {
        this.onListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        
        for (String key : extras.keySet()){
            Object value = extras.get(key);
        }
        
        this.pref = context.getSharedPreferences("kicc", Context.MODE_PRIVATE);
        this.util = new Util();

        // ACTION is matched case-insensitively because it is upper-cased before comparing. A
        // broadcast without ACTION throws a NullPointerException here.
        if (intent.getStringExtra("ACTION").toUpperCase().equals("GETEMV")) {
        	String emvData = intent.getStringExtra("EMVDATA");
        	String log = " \n=============== Receive EzCtrl [GETEMV] ===============\n";
        	// Only the log is masked. A 20-character EMV string appears as "[20] " plus its first
        	// 7 characters and "....". A null value or one of 7 characters or fewer is logged
        	// unchanged, and the listener always receives the full string.
        	log += "[RECV] EMVDATA : " + (emvData!=null && emvData.length() > 7 ? "["+emvData.length()+"] "+emvData.substring(0, 7) + "...." : emvData) +"\n";
        	log += "====================================================\n";
        	util.appendLogEzCtrl(log);
            if(pref.getBoolean("debug", false)){
            	Log.e("heykyul", log);
            }
            if (onListener != null) {
                onListener.GetEmv(emvData);
            }
        } else if(intent.getStringExtra("ACTION").toUpperCase().equals("EVENT")) {
			String port = intent.getStringExtra("PORT");
			// Missing byte extras default to 0x00, so an absent code logs as 0x00 and cannot be
			// told apart from a real zero.
			byte cmd = intent.getByteExtra("CMD", (byte)0x00);
			byte gcd = intent.getByteExtra("GCD", (byte)0x00);
			byte jcd = intent.getByteExtra("JCD", (byte)0x00);
			byte rcd = intent.getByteExtra("RCD", (byte)0x00);
			byte[] rdata = intent.getByteArrayExtra("RDATA");
			// This first decodes with the platform default charset. That result is kept only if
			// EUC-KR is unsupported and the next step throws.
			String rdataString = new String(rdata);
			try {
				rdataString = new String(rdata, "EUC-KR");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// For the card-reading response (CMD 0xFB, GCD 0x11, JCD 0x20) with more than 10
			// characters, a 40-character string is logged as "[40] " plus its first 6 characters
			// and ".....".
			if(cmd == (byte)0xFB && gcd == (byte)0x11 && jcd == 0x20 && rdataString.length() > 10) {	//	card reading response: mask the data in the log
				rdataString = "["+rdataString.length()+"] "+rdataString.substring(0, 6) + ".....";
			}
			String log = " \n=============== Receive EzCtrl [Event] ===============\n";
			// %02X zero-pads each byte to two upper-case digits, so 5 logs as 0x05 and -5 logs as
			// 0xFB.
			log += "[RECV] CMD : 0x" + String.format("%02X", cmd)
					+ "  GCD : 0x" + String.format("%02X", gcd)
					+ "  JCD : 0x" + String.format("%02X", jcd )
					+ "  RCD : 0x" + String.format("%02X", rcd ) + "\n";
			log += "[RECV] RDATA : " + rdataString + "\n";
			log += "====================================================\n";
			util.appendLogEzCtrl(log);
			if(pref.getBoolean("debug", false)){
				Log.e("heykyul", log);
			}
			if (onListener != null) {
				// The listener gets the raw rdata bytes, not the decoded or masked string.
				onListener.GetEvent(port, cmd, gcd, jcd, rcd, rdata);
			}
		} else if (intent.getStringExtra("ACTION").toUpperCase().equals("GETDEVICELIST")) {
           
			// The device names come from a nested bundle, not from a top-level extra.
			Bundle b = intent.getBundleExtra("DeviceListBundle");
			ArrayList<String> deviceList = b.getStringArrayList("DeviceList");
			
            if (onListener != null) {
                onListener.GetDeviceList(deviceList);
            }
        } else if (intent.getStringExtra("ACTION").toUpperCase().equals("SIGNPATH")) {
			String port = intent.getStringExtra("PORT");
			String indicator = intent.getStringExtra("INDICATOR");
			String path = intent.getStringExtra("PATH");
            if (onListener != null) {
                // PATH is cut into four 4-character pieces at offsets 0, 4, 8 and 12, which become
                // xDataMin, yDataMin, xDataMax and yDataMax. Characters past 16 are ignored, and a
                // shorter path throws StringIndexOutOfBoundsException.
                onListener.GetSignPath(port, indicator, path.substring(0, 4), path.substring(4, 8), path.substring(8, 12), path.substring(12, 16));
            }
        }
    }

	/**
	 * Masking with 0xff turns a negative byte into 0–255, and prefixing "0" then keeping the last
	 * two characters pads it. So {10, -5} becomes "0afb" in lower case. Null or empty input
	 * returns null.
	 */
	public String byteArrayToHex(byte[] ba) {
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
}
