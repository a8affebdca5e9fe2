package kr.co.zendero.easycarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.zendero.common.Util;
import standin.NetworkServer;

/** The calls a POS app makes to CallPopup, each run to its result. */
@RunWith(RobolectricTestRunner.class)
public class CallPopupTest extends AppTest {

	private String lastRequest() {
		return server.requests.get(server.requests.size() - 1);
	}

	private NetworkServer.Tran lastTran() {
		return server.transactions.get(server.transactions.size() - 1);
	}

	@Test
	public void d1OverFiftyThousandIsSignedOnTheScreen() {
		downloadShop();
		prefs().edit().putInt("SIGN", 1).commit();
		Intent r = pos.call(Payments.sale("60000"));
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		String sign = r.getStringExtra("SIGN_DATA");
		// GS v 0: 16 bytes a line, 64 lines, a set bit is a black dot
		assertTrue(sign.startsWith("$1d76303310004000"));
		byte[] dots = new Util().HexToByteArray(sign.substring(17));
		// PosApp's stroke from (10, 10) to (80, 40) on the pad lies in the image's top-left corner, on white
		int inCorner = 0, elsewhere = 0;
		for (int i = 0; i < dots.length; i++) {
			if (i % 16 < 4 && i / 16 < 16)
				inCorner += Integer.bitCount(dots[i] & 0xff);
			else
				elsewhere += Integer.bitCount(dots[i] & 0xff);
		}
		assertTrue(inCorner > 20);
		assertEquals(0, elsewhere);
		assertFalse(reader.received.contains("AA 00 00"));
	}

	@Test
	public void transparentPixelsPrintWhite() throws Exception {
		File png = new File(app.getCacheDir(), "clear.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals("$1d7630330200020000000000", ImageProcess.getBitmap(png.getPath()));
		// a round icon: its corners are transparent
		assertEquals(0, new ImageProcess().getBitmap(app, android.R.drawable.presence_online)[8]);
	}

	@Test
	public void d1OverFiftyThousandIsSignedOnTheReadersPad() {
		downloadShop();
		prefs().edit().putInt("SIGN", 2).commit();
		Intent r = pos.call(Payments.sale("60000"));
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		assertTrue(reader.received.contains("AA 00 00"));
		assertNotNull(r.getStringExtra("SIGN_DATA"));
	}

	@Test
	public void d1OverFiftyThousandWithNoPadIsNotSigned() {
		downloadShop();
		prefs().edit().putInt("SIGN", 0).commit();
		Intent r = pos.call(Payments.sale("60000"));
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		assertFalse(reader.received.contains("AA 00 00"));
	}

	@Test
	public void d1WithBarcodeDataIsABarcodePayment() {
		downloadShop();
		Intent r = pos.call(Payments.sale("1000", "BARCODE_DATA", "281012345678901234"));
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		assertTrue(lastRequest().startsWith("BARC|"));
		assertEquals("281012345678901234", lastTran().card);
	}

	@Test
	public void trRequestsAToken() {
		downloadShop();
		Intent r = pos.call(Payments.of("TR", "2812", "TERMINAL_TYPE", "TK"));
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		assertTrue(lastRequest().contains("S04=TK;"));
		assertTrue(lastRequest().contains("S12=2812;"));
	}

	@Test
	public void d4CancelsOnlyAnApprovalTheNetworkGave() {
		downloadShop();
		Intent sale = pos.call(Payments.sale("1000"));
		Intent r = pos.call(Payments.of("D4", "1000",
				"APPROVAL_NUM", sale.getStringExtra("APPROVAL_NUM"), "APPROVAL_DATE", sale.getStringExtra("APPROVAL_DATE")));
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		assertTrue(server.transactions.get(0).cancelled);
		Intent again = pos.call(Payments.of("D4", "1000",
				"APPROVAL_NUM", sale.getStringExtra("APPROVAL_NUM"), "APPROVAL_DATE", sale.getStringExtra("APPROVAL_DATE")));
		assertEquals("7003", again.getStringExtra("RESULT_CODE"));
	}

	@Test
	public void z2CancelsByTheSerialNumber() {
		downloadShop();
		Intent sale = pos.call(Payments.sale("1000"));
		Intent r = pos.call(Payments.of("Z2", "1000",
				"APPROVAL_NUM", sale.getStringExtra("APPROVAL_NUM"), "APPROVAL_DATE", sale.getStringExtra("APPROVAL_DATE"),
				"TRAN_SERIALNO", sale.getStringExtra("TRAN_SERIALNO")));
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		assertTrue(lastRequest().contains("S08=T;S09=" + sale.getStringExtra("TRAN_SERIALNO") + ";"));
		assertTrue(server.transactions.get(0).cancelled);
	}

	private static final String[] CASH = Payments.of("B1", "5000", "TIMEOUT", "30");

	@Test
	public void b1TakesTheNumberFromThePad() {
		downloadShop();
		prefs().edit().putInt("SIGN", 1).commit();
		CallPopup popup = pos.start(CASH);
		usb.idle(2000);
		for (int id : new int[] { R.id.bt_cash_010, R.id.bt_cash_01, R.id.bt_cash_02, R.id.bt_cash_03, R.id.bt_cash_04,
				R.id.bt_cash_05, R.id.bt_cash_06, R.id.bt_cash_07, R.id.bt_cash_08, R.id.bt_cash_enter })
			popup.findViewById(id).performClick();
		Intent r = pos.result(10000);
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		assertEquals("01012345678", lastTran().card);
	}

	@Test
	public void b1TakesTheNumberTypedOnTheReader() {
		downloadShop();
		prefs().edit().putInt("SIGN", 2).commit();
		reader.idNumber = "01099998888";
		Intent r = pos.call(CASH);
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		assertEquals("01099998888", lastTran().card);
	}

	@Test
	public void b1TakesACard() {
		downloadShop();
		prefs().edit().putInt("SIGN", 1).commit();
		CallPopup popup = pos.start(CASH);
		usb.idle(3000);
		popup.findViewById(R.id.rl_cash_card).performClick();
		Intent r = pos.result(10000);
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		assertEquals("9410123456789012", lastTran().card);
	}

	@Test
	public void b3AndB4GoAsCashReceiptAndItsCancel() {
		downloadShop();
		Intent r = pos.call(Payments.of("B3", "5000"));
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		assertTrue(lastRequest().contains("S02=B1;"));
		Intent c = pos.call(Payments.of("B4", "5000",
				"APPROVAL_NUM", r.getStringExtra("APPROVAL_NUM"), "APPROVAL_DATE", r.getStringExtra("APPROVAL_DATE")));
		assertEquals("0000", c.getStringExtra("RESULT_CODE"));
		assertTrue(lastTran().cancelled);
	}

	@Test
	public void srBcAndUlUseTheReader() {
		downloadShop();
		prefs().edit().putInt("SIGN", 2).commit();
		Intent sr = pos.call(Payments.of("SR", "60000"));
		assertEquals("서명완료", sr.getStringExtra("RESULT_MSG"));
		assertNotNull(sr.getStringExtra("SIGN_DATA"));
		Intent bc = pos.call("TRAN_TYPE", "BC", "TIMEOUT", "30");
		assertEquals("0000", bc.getStringExtra("RESULT_CODE"));
		assertEquals(reader.barcode, bc.getStringExtra("CARD_NUM"));
		Intent ul = pos.call("TRAN_TYPE", "UL");
		assertEquals("잠금해제 성공", ul.getStringExtra("RESULT_MSG"));
		assertTrue(reader.received.contains("FB 11 34"));
	}

	@Test
	public void ptPrintsOnTheReaderOverUsb() {
		pos.start(new Intent().putExtra("TRAN_TYPE", "PT").putExtra("PRINT_DATA", "영수증\n".getBytes()));
		Intent r = pos.result(10000);
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		assertEquals("영수증\n", new String(reader.printed.get(0)));
	}

	@Test
	public void versionAndLastResult() {
		Intent v = pos.call("TRAN_TYPE", "VERSION");
		assertEquals("1.0.5.7", v.getStringExtra("VERSION"));
		assertEquals("9987", pos.call("TRAN_TYPE", "LA").getStringExtra("RESULT_CODE"));
		downloadShop();
		Intent sale = pos.call(Payments.sale("1000"));
		Intent la = pos.call("TRAN_TYPE", "LA");
		assertEquals(sale.getStringExtra("APPROVAL_NUM"), la.getStringExtra("APPROVAL_NUM"));
		assertEquals("D1", la.getStringExtra("TRAN_TYPE"));
	}

	@Test
	public void crSendsTheCallersCommandToTheReader() {
		downloadShop();
		reader.received.clear();
		Intent r = pos.call("TRAN_TYPE", "CR", "CMD", "FB", "GCD", "11", "JCD", "02", "SEND_MSG", "");
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		assertTrue(reader.received.contains("FB 11 02"));
		assertEquals("0000", pos.call(Payments.sale("1000")).getStringExtra("RESULT_CODE"));
	}

	@Test
	public void noShopAndAnUnknownTid() {
		assertEquals("9970", pos.call(Payments.sale("1000")).getStringExtra("RESULT_CODE"));
		downloadShop();
		assertEquals("9971", pos.call(Payments.sale("1000", "SHOP_TID", "7777777")).getStringExtra("RESULT_CODE"));
	}

	@Test
	public void badFieldsAreRefused() {
		downloadShop();
		int sent = server.requests.size();
		assertEquals("9980", pos.call(Payments.sale("1000", "TRAN_TYPE", "D")).getStringExtra("RESULT_CODE"));
		assertEquals("9981", pos.call(Payments.sale("1000", "TERMINAL_TYPE", "4")).getStringExtra("RESULT_CODE"));
		assertEquals("9982", pos.call(Payments.sale("1234567890")).getStringExtra("RESULT_CODE"));
		assertEquals("9983", pos.call(Payments.sale("1000", "TAX", "")).getStringExtra("RESULT_CODE"));
		assertEquals("9984", pos.call(Payments.sale("1000", "TIP", "")).getStringExtra("RESULT_CODE"));
		assertEquals("9985", pos.call(Payments.of("D4", "1000", "APPROVAL_DATE", "261217")).getStringExtra("RESULT_CODE"));
		assertEquals("9986", pos.call(Payments.of("D4", "1000", "APPROVAL_NUM", "00000001")).getStringExtra("RESULT_CODE"));
		assertEquals("9981", pos.call(Payments.of("B3", "5000", "TERMINAL_TYPE", "4")).getStringExtra("RESULT_CODE"));
		assertEquals("9983", pos.call(Payments.sale("1000", "TAX", "1,000")).getStringExtra("RESULT_CODE"));
		assertEquals("9999", pos.call("TRAN_TYPE", "F3").getStringExtra("RESULT_CODE"));
		// a refused call goes no further
		assertEquals(sent, server.requests.size());
	}

	@Test
	public void aSecondCallWhileOneRunsIsADuplicate() {
		downloadShop();
		prefs().edit().putBoolean("calling", true).commit();
		assertEquals("9990", pos.call(Payments.sale("1000")).getStringExtra("RESULT_CODE"));
	}

	@Test
	public void aRootedDeviceIsRefused() {
		downloadShop();
		org.robolectric.shadows.ShadowBuild.setTags("release-keys,test-keys");
		assertEquals("9988", pos.call(Payments.sale("1000")).getStringExtra("RESULT_CODE"));
	}

	@Test
	public void testResultCodeIsRefusedOnTheProductionServer() {
		downloadShop();
		Intent test = pos.call(Payments.sale("1000", "TEST_RESULT_CODE", "8123"));
		assertEquals("8123", test.getStringExtra("RESULT_CODE"));
		prefs().edit().putString("IP", "203.0.113.21").commit();
		Intent prod = pos.call(Payments.sale("1000", "TEST_RESULT_CODE", "8123"));
		assertEquals("9999", prod.getStringExtra("RESULT_CODE"));
		assertNotEquals(0, server.requests.size());
	}
}
