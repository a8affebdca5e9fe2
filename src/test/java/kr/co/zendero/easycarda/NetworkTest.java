/*
 * Drives the screens and POS calls that go out to the network server, then checks the app's
 * answer, the dialog it shows, the SHOPINFO rows it keeps and what the server recorded. Shop
 * downloads go through ShopDownActivity's fields and buttons, the shop list through
 * SettingActivity's RecyclerView, and the rest through pos.call, whose extras come as key and
 * value pairs. Tests that need a shop call downloadShop first. Several tests read
 * server.transactions from its end, so they rely on the last entry being the one the call just
 * made.
 */
package kr.co.zendero.easycarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kr.co.zendero.db.Dbhelper;

/** The jobs that run through the payment network: shop downloads, the shop list and cancels. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends AppTest {

	/**
	 * Fills the three download fields and taps download, then idles until a dialog shows, so
	 * callers can read dialogText at once.
	 */
	private Activity shopDown(String bizNo, String tid, String tel) {
		Activity a = Robolectric.buildActivity(ShopDownActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_shopdown_bizno)).setText(bizNo);
		((EditText) a.findViewById(R.id.et_shopdown_tid)).setText(tid);
		((EditText) a.findViewById(R.id.et_shopdown_tel)).setText(tel);
		a.findViewById(R.id.bt_shopdown_down).performClick();
		idleUntilDialog();
		return a;
	}

	/**
	 * Counts SHOPINFO rows for one TID through a bound parameter, using a fresh helper so it sees
	 * what the screen committed.
	 */
	private int shopRows(String tid) {
		SQLiteDatabase db = new Dbhelper(app).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM SHOPINFO WHERE TID = ?", new String[] { tid });
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void shopDownloadKeepsTheShopOnceConfirmed() {
		Activity a = shopDown("1168119948", "0788888", "0216001234");
		assertEquals("가맹점 다운로드 성공", dialogText());
		// Confirms the success dialog; after that exactly one row must hold the TID and the screen
		// must be finishing.
		ShadowDialog.getLatestDialog().findViewById(R.id.wdialog_posbutton).performClick();
		assertEquals(1, shopRows("0788888"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void aDownloadLeftWithBackShowsNothingOnTheClosedScreen() {
		Activity a = Robolectric.buildActivity(ShopDownActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_shopdown_bizno)).setText("1168119948");
		((EditText) a.findViewById(R.id.et_shopdown_tid)).setText("0788888");
		((EditText) a.findViewById(R.id.et_shopdown_tel)).setText("0216001234");
		a.findViewById(R.id.bt_shopdown_down).performClick();
		// Back is pressed after the request has started but before idling, so the answer arrives
		// at a closed screen: no dialog may appear, yet the server still saw the one request.
		a.onBackPressed();
		idleUntilDialog();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(1, server.requests.size());
	}

	@Test
	public void shopDownloadAsksForEveryField() {
		// An empty TID must be caught on the device: the prompt shows and the server's request
		// list stays empty.
		shopDown("1168119948", "", "0216001234");
		assertEquals("단말기 정보를 모두 입력해주세요.", dialogText());
		assertEquals(0, server.requests.size());
	}

	@Test
	public void unknownShopShowsTheFailure() {
		// TID 9999999 is expected to be absent from the server's shop list. The server's
		// not-registered message then follows the failure title after a blank line.
		shopDown("1168119948", "9999999", "0216001234");
		assertTrue(dialogText().startsWith("가맹점 다운로드 실패\n\n등록되지 않은 가맹점"));
	}

	@Test
	public void testDownloadGetsTheTestShopWithTheCaution() {
		Activity a = Robolectric.buildActivity(ShopDownActivity.class).setup().get();
		// The test-download button needs no fields; it fetches TID 0788888 and first shows a
		// caution that must be confirmed before the row is counted.
		a.findViewById(R.id.bt_shopdown_testdown).performClick();
		idleUntilDialog();
		assertTrue(dialogText().startsWith("개발 및 테스트용도 외"));
		ShadowDialog.getLatestDialog().findViewById(R.id.wdialog_posbutton).performClick();
		assertEquals(1, shopRows("0788888"));
	}

	@Test
	public void settingsListTheDownloadedShop() {
		downloadShop();
		Activity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		RecyclerView list = s.findViewById(R.id.rv_setting_tid);
		// Measuring and laying out the list makes RecyclerView bind its rows; without it
		// findViewHolderForAdapterPosition returns null.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 1000);
		assertEquals(1, list.getAdapter().getItemCount());
		assertEquals("0788888", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.tv_shop_item_tid));
	}

	@Test
	public void f3DownloadsTheShopOfTheOptionField() {
		// OPTION_FIELD joins the business number, a second field, the TID and the phone with ';'.
		// With the same values as the screen download, the call gives 0000 and one stored row.
		Intent r = pos.call("TRAN_TYPE", "F3", "OPTION_FIELD", "1168119948;1;0788888;0216001234");
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		assertEquals("0788888", r.getStringExtra("SHOP_TID"));
		assertEquals(1, shopRows("0788888"));
	}

	@Test
	public void slListsTheShopsOrAsksForADownload() {
		// With no shop stored, SL answers 9970; after one download it reports one shop, and the
		// first array entry starts with the TID and a colon.
		assertEquals("9970", pos.call("TRAN_TYPE", "SL").getStringExtra("RESULT_CODE"));
		downloadShop();
		Intent r = pos.call("TRAN_TYPE", "SL");
		assertEquals("0000", r.getStringExtra("RESULT_CODE"));
		assertEquals("1", r.getStringExtra("SHOP_COUNT"));
		assertTrue(r.getStringArrayExtra("SHOP_ARRAY")[0].startsWith("0788888:"));
	}

	@Test
	public void rbCancelsTheLastTransaction() {
		downloadShop();
		Intent sale = pos.call(Payments.sale("1000"));
		assertEquals("0000", sale.getStringExtra("RESULT_CODE"));
		// RB asks the server to roll back: the server marks the newest transaction not yet
		// cancelled, here the sale, and the app's result code is 9979.
		Intent r = pos.call("TRAN_TYPE", "RB");
		assertEquals("9979", r.getStringExtra("RESULT_CODE"));
		assertTrue(server.transactions.get(server.transactions.size() - 1).cancelled);
	}

	@Test
	public void noAnswerFromTheServerRollsTheRequestBack() {
		downloadShop();
		// With answerNothing set, the server records the sale and closes the line without a reply.
		// The test expects 9979, with the last transaction marked cancelled as after RB.
		server.answerNothing = true;
		Intent r = pos.call(Payments.sale("1000"));
		assertEquals("9979", r.getStringExtra("RESULT_CODE"));
		assertTrue(server.transactions.get(server.transactions.size() - 1).cancelled);
	}

	@Test
	public void aServerThatCannotBeReachedIsAnError() {
		downloadShop();
		// Port 1 is neither of the server's ports (15700 and 4110), so the connection fails and
		// the call ends with 9991 and a connection-failure message.
		prefs().edit().putString("PORT", "1").commit();
		Intent r = pos.call(Payments.sale("1000"));
		assertEquals("9991", r.getStringExtra("RESULT_CODE"));
		assertTrue(r.getStringExtra("RESULT_MSG").startsWith("서버 연결 실패"));
	}

	private static String text(android.view.View v, int id) {
		return ((android.widget.TextView) v.findViewById(id)).getText().toString();
	}
}
