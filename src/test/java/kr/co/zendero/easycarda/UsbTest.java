/*
 * Tests the card reader over USB: the main screen's reader init and integrity check, choosing the
 * reader on the USB settings screen, and a D1 sale that reads the card. Reader fields such as hwId
 * and integrityOk are set before a click. usb.idle then gives the USB side time for the reader's
 * answers to reach the screen before the asserts.
 */
package kr.co.zendero.easycarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import kr.co.zendero.common.Util;
import kr.co.zendero.db.Dbhelper;
import standin.PosApp;
import standin.UsbReader;

/** The card reader on USB, the default transport. */
@RunWith(RobolectricTestRunner.class)
public class UsbTest extends AppTest {

	/**
	 * Builds the main screen and idles the USB side for 3000 ms, so the start-up reads finish
	 * before a test clicks.
	 */
	private Activity main() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		usb.idle(3000);
		return main;
	}

	@Test
	public void initReadsTheReaderAgain() {
		Activity main = main();
		// Changing the id before init proves that init reads the reader again instead of keeping
		// the first answer.
		reader.hwId = "##READER-0002";
		main.findViewById(R.id.bt_main_init).performClick();
		usb.idle(3000);
		assertEquals("H/W 식별번호 : ##READER-0002", text(main, R.id.tv_main_hwauth));
	}

	@Test
	public void withNoReaderInitAsksToCheckIt() {
		// The attached device is removed from the shadow UsbManager, so init finds no reader: a
		// dialog asks to check it and the id label keeps only its prefix.
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(usb.device);
		Activity main = main();
		main.findViewById(R.id.bt_main_init).performClick();
		usb.idle(3500);
		assertEquals("리더기 연결을 확인해주세요.", dialogText());
		assertEquals("H/W 식별번호 : ", text(main, R.id.tv_main_hwauth));
	}

	@Test
	public void integrityCheckKeepsItsHistory() {
		Activity main = main();
		main.findViewById(R.id.bt_main_intig).performClick();
		usb.idle(3000);
		assertTrue(text(main, R.id.tv_main_intig1).endsWith(" - 정상"));
		// After a passing check, a failing one shows the error in the first slot, and the earlier
		// result moves to the INTIG2 preference.
		reader.integrityOk = false;
		main.findViewById(R.id.bt_main_intig).performClick();
		usb.idle(3000);
		assertTrue(text(main, R.id.tv_main_intig1).endsWith(" - 무결성 오류"));
		assertTrue(prefs().getString("INTIG2", "").endsWith(" - 정상"));
	}

	@Test
	public void usbSettingSavesTheChosenReaderWhichTheNextOpenUses() {
		// The controller is kept so the screen can be paused, stopped and destroyed before the
		// main screen opens.
		ActivityController<UsbSettingActivity> screen = Robolectric.buildActivity(UsbSettingActivity.class).setup();
		Activity list = screen.get();
		usb.idle(500);
		RecyclerView rv = list.findViewById(R.id.rv_settingusb);
		rv.measure(0, 0);
		rv.layout(0, 0, 1000, 1000);
		assertEquals(1, rv.getAdapter().getItemCount());
		rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.bt_usb_select).performClick();
		assertEquals(UsbReader.VID, prefs().getInt("USB_VID", -1));
		assertEquals(UsbReader.SERIAL, prefs().getString("USB_SERIAL", ""));
		assertEquals(UsbReader.SERIAL + "\n장비가 선택되었습니다.", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.wdialog_posbutton).performClick();
		screen.pause().stop().destroy();
		assertEquals("H/W 식별번호 : ##READER-0001", text(main(), R.id.tv_main_hwauth));
		// With another serial stored, the main screen matches no reader and leaves the id label
		// empty, prefix included.
		prefs().edit().putString("USB_SERIAL", "OTHER").commit();
		assertEquals("", text(main(), R.id.tv_main_hwauth));
	}

	@Test
	public void d1ApprovalReadsTheCardAndIsApproved() {
		downloadShop();
		Intent r = pos.call(Payments.sale("1000"));
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		// The approval number and card come from the server's first transaction; the card is the
		// reader's number before "=".
		assertEquals(server.transactions.get(0).approvalNo, r.getStringExtra("APPROVAL_NUM"));
		assertEquals("9410123456789012", server.transactions.get(0).card);
		assertTrue(reader.received.contains("FB 11 20"));
		// the result's broadcast goes to the calling POS app alone
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if ("kr.co.zendero.easycarda.broadcast".equals(sent.getAction()))
				assertEquals(PosApp.PACKAGE, sent.getPackage());
		// The POS sequence is stored encrypted per TID. Decrypted, it has 15 characters: the
		// server's yyMMdd (6) plus its 9-digit counter.
		Cursor seq = new Dbhelper(app).getReadableDatabase().rawQuery("SELECT SEQNO FROM POSSEQ WHERE TID = ?", new String[] { "0788888" });
		seq.moveToFirst();
		assertEquals(15, Util.dbDecryptText(seq.getString(0)).length());
		seq.close();
	}
}
