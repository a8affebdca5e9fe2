package kr.co.zendero.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: hex, wiping, the kept last result and the POS sequence's encryption. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private final Util util = new Util();

	@Test
	public void hexGoesBothWays() {
		assertEquals("00ff0a", util.ByteArrayToHex(new byte[] { 0, (byte) 0xFF, 10 }));
		assertArrayEquals(new byte[] { 0, (byte) 0xFF, 10 }, util.HexToByteArray("00Ff0A"));
		assertArrayEquals(new byte[0], util.HexToByteArray(""));
		assertEquals(0x0123, util.twobyteToint(new byte[] { 0x01, 0x23 }));
	}

	@Test
	public void wipingClearsInPlaceAndTakesNull() {
		byte[] card = "9410".getBytes();
		util.setClearString(card);
		assertArrayEquals(new byte[4], card);
		util.setClearString(null);
	}

	@Test
	public void theLastResultIsKeptAndGivenBack() {
		SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("kicc_la", Context.MODE_PRIVATE);
		assertNull(util.loadPreferencesBundle(pref, "LASTDATA"));
		Bundle last = new Bundle();
		last.putString("TRAN_TYPE", "D1");
		last.putString("RESULT_CODE", "0000");
		SharedPreferences.Editor editor = pref.edit();
		util.savePreferencesBundle(editor, "LASTDATA", last);
		editor.commit();
		Bundle back = util.loadPreferencesBundle(pref, "LASTDATA");
		assertEquals(2, back.size());
		assertEquals("0000", back.getString("RESULT_CODE"));
	}

	@Test
	public void thePosSequenceIsStoredEncrypted() {
		String stored = Util.dbEncryptText("261217000000001");
		assertNotEquals("261217000000001", stored);
		assertEquals("261217000000001", Util.dbDecryptText(stored));
		assertEquals("", Util.dbDecryptText("not encrypted"));
	}
}
