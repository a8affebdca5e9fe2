package kr.co.zendero.easycarda;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.UnsupportedEncodingException;

import kicc.module.KiccModule;

import kr.co.zendero.common.Constants;
import kr.co.zendero.common.Util;
import kr.co.zendero.db.Dbhelper;
import kr.co.zendero.ezctrl.EzCtrlSender;
import kr.co.zendero.ezctrl.ReceiverListener;
import kr.co.zendero.usb.core.KiccUsbModule;

/**
 * This popup runs a payment request on either the EZCTRL link or the USB reader. It returns the
 * outcome through setResult and through a broadcast.
 */
public class CallPopup extends Activity implements ReceiverListener {

	private String commType;

	private TextView tvAppCallText, tv_cash_input;
	private RelativeLayout rl_callpopup_root, rlCashView, rl_cash_card;

	private String strTranNo = null;
	private String strTranType = null;
	private String strTID = null;
	private String strInput = null;
	private String reqTextProcess;

	private Util util;

	private Context mContext = null;
	private UIHandler uiHandler = null;
	private EzCtrlSender ezCtrlSender;
    private KiccUsbModule kiccUsbModule;

	private Intent resultIntent = new Intent();

	private int step = 0;

	private SharedPreferences pref;
	Dbhelper dbhelper;

	private String shop_bizno = "";
	private String shop_name = "";
	private String shop_address = "";
	private String shop_owner = "";
	private String shop_tel = "";
	private String shop_astel = "";
	private String posseq = "";
	private boolean posseqflag = false;

	// cash 버튼
	private Button bt_cash_00, bt_cash_01, bt_cash_02, bt_cash_03, bt_cash_04, bt_cash_05, bt_cash_06, bt_cash_07, bt_cash_08, bt_cash_09, bt_cash_010, bt_cash_del,
			bt_cash_enter, bt_cash_close;

	// 취소 버튼
	private Button bt_close;

	private static boolean startActivity = false;

    private Handler delayhandler;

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
		// The same result also goes out as a broadcast. Every extra is copied as a string, and
		// null keys or values are dropped.
		Intent resultSender = new Intent("kr.co.zendero.easycarda.broadcast");
		if (b != null) {
			for (String k : b.keySet()) {
				if (k != null && b.get(k) != null) {
					resultSender.putExtra(k, b.get(k).toString());
				}
			}
		}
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

	private void setCashButton() {
		Log.e("heykyul", "setCashButton()");

		bt_cash_01 = (Button) findViewById(R.id.bt_cash_01);
		bt_cash_02 = (Button) findViewById(R.id.bt_cash_02);
		bt_cash_03 = (Button) findViewById(R.id.bt_cash_03);
		bt_cash_04 = (Button) findViewById(R.id.bt_cash_04);
		bt_cash_05 = (Button) findViewById(R.id.bt_cash_05);
		bt_cash_06 = (Button) findViewById(R.id.bt_cash_06);
		bt_cash_07 = (Button) findViewById(R.id.bt_cash_07);
		bt_cash_08 = (Button) findViewById(R.id.bt_cash_08);
		bt_cash_09 = (Button) findViewById(R.id.bt_cash_09);
		bt_cash_00 = (Button) findViewById(R.id.bt_cash_00);
		bt_cash_010 = (Button) findViewById(R.id.bt_cash_010);
		bt_cash_del = (Button) findViewById(R.id.bt_cash_del);
		bt_cash_enter = (Button) findViewById(R.id.bt_cash_enter);
		bt_cash_close = (Button) findViewById(R.id.bt_appcall_cash_cancel);

		tv_cash_input = (TextView) findViewById(R.id.tv_cashV_input);
		rl_cash_card = (RelativeLayout) findViewById(R.id.rl_cash_card);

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

				if (tv_cash_input.getText().length() > 0) {
					tv_cash_input.setText(tv_cash_input.getText().toString().substring(0, tv_cash_input.getText().length() - 1));
				}
			}
		});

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
					kiccUsbModule.KReqCMD(-10, 0, 0, null);
                }
				ApprovalK();
			}
		});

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
}
