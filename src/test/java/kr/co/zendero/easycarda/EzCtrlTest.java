package kr.co.zendero.easycarda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.EzCtrlApp;

/** The card reader through the controller app (COMMTYPE EZCTRL). */
@RunWith(RobolectricTestRunner.class)
public class EzCtrlTest extends AppTest {

	private EzCtrlApp ezCtrl;

	@Before
	public void useEzCtrl() {
		prefs().edit().putString("COMMTYPE", "EZCTRL").commit();
		ezCtrl = EzCtrlApp.install(app, reader);
	}

	@After
	public void removeEzCtrl() {
		ezCtrl.uninstall();
	}

	@Override
	protected boolean plugged() {
		return false;
	}

	@Test
	public void mainScreenShowsTheReaderThroughEzCtrl() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		usb.idle(2000);
		assertEquals("VER : 1.0.5.7  |  EzCtrl", text(main, R.id.tv_main_ver));
		assertEquals("H/W 식별번호 : ##READER-0001", text(main, R.id.tv_main_hwauth));
		main.findViewById(R.id.bt_main_intig).performClick();
		usb.idle(3000);
		assertTrue(text(main, R.id.tv_main_intig1).endsWith(" - 정상"));
	}

	@Test
	public void d1ApprovalAsksForTheEmvDataAndIsApproved() {
		downloadShop();
		Intent r = pos.call(Payments.sale("1000"));
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		assertEquals(server.transactions.get(0).approvalNo, r.getStringExtra("APPROVAL_NUM"));
		assertEquals("9410123456789012", server.transactions.get(0).card);
		assertTrue(server.requests.get(server.requests.size() - 1).contains("|0009"));
	}

	@Test
	public void dlGivesTheControllersDevices() {
		Intent r = pos.call("TRAN_TYPE", "DL");
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		ArrayList<String> devices = r.getStringArrayListExtra("DEVICE_LIST");
		assertEquals("KICC:##READER-0001", devices.get(0));
	}

	@Test
	public void ptPrintsOnThePrintPort() {
		byte[] slip = "영수증\n1,000원\n".getBytes();
		Intent call = new Intent().putExtra("TRAN_TYPE", "PT").putExtra("PRINT_DATA", slip);
		pos.start(call);
		Intent r = pos.result(10000);
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		assertArrayEquals(slip, reader.printed.get(0));
	}
}
