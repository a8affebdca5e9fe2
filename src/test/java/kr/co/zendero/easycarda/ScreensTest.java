/*
 * Exercises the app's own screens without the network: the password dialogs on the main screen,
 * the settings form and its saved preferences, and deleting from the shop list. It also covers the
 * database schema and its upgrade, the progress overlay and the USB attach screen. Dialogs are
 * driven through ShadowDialog.getLatestDialog, so each step reads or answers the dialog the
 * previous click opened. Preferences are written before a screen is built when the screen should
 * load them, and read back after a save.
 */
package kr.co.zendero.easycarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kr.co.zendero.db.Dbhelper;

/** The app's own screens: main, settings, the shop database and the USB attach screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {

	/**
	 * Types a password into the newest dialog and presses its positive button. The password dialog
	 * uses the ids widalog_input and widialog_posbutton, not the wdialog_posbutton of message
	 * dialogs.
	 */
	private static void answer(String password) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.widalog_input)).setText(password);
		d.findViewById(R.id.widialog_posbutton).performClick();
	}

	@Test
	public void settingsOpenOnlyWithTheAdminPassword() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bt_main_setting).performClick();
		// A wrong password (11111) starts nothing; the admin password 12345 starts SettingActivity
		// on the second try.
		answer("11111");
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.bt_main_setting).performClick();
		answer("12345");
		assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressWithTheDebugPasswordTogglesDebugMode() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A long press answered with 54321 flips debug mode each time. The first press shows
		// "debug" and stores true; the next clears the label and stores false.
		main.findViewById(R.id.tv_main_swauth).performLongClick();
		answer("54321");
		assertEquals("debug", text(main, R.id.tv_main_option));
		assertTrue(prefs().getBoolean("debug", false));
		main.findViewById(R.id.tv_main_swauth).performLongClick();
		answer("54321");
		assertEquals("", text(main, R.id.tv_main_option));
		assertFalse(prefs().getBoolean("debug", true));
	}

	@Test
	public void closeFinishesTheMainScreen() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bt_main_close).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsLoadAndSaveThePreferences() {
		// These values are stored before the screen is built, so its fields must show them: baud
		// 9600, the third sign choice and auto eject checked.
		prefs().edit().putInt("BAUDRATE", 9600).putInt("SIGN", 2).putBoolean("AUTO_UL", true).commit();
		Activity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("9600", ((EditText) s.findViewById(R.id.et_setting_baud)).getText().toString());
		assertEquals(2, ((Spinner) s.findViewById(R.id.sp_setting_sign)).getSelectedItemPosition());
		assertTrue(((CheckBox) s.findViewById(R.id.bt_autocard_eject)).isChecked());
		// Choosing EZCTRL and the second server radio fills the IP field with the test_ip string.
		s.findViewById(R.id.radiobtn_ezctrl).performClick();
		s.findViewById(R.id.radiobtn2).performClick();
		assertEquals(app.getString(R.string.test_ip), ((EditText) s.findViewById(R.id.et_setting_ip)).getText().toString());
		((EditText) s.findViewById(R.id.et_setting_baud)).setText("");
		((EditText) s.findViewById(R.id.et_setting_port)).setText("157a");
		((Spinner) s.findViewById(R.id.sp_setting_sign)).setSelection(0);
		((CheckBox) s.findViewById(R.id.bt_autocard_eject)).setChecked(false);
		((CheckBox) s.findViewById(R.id.bt_tit)).setChecked(true);
		// Saved with a blank baud and port "157a". The asserts expect baud to keep 9600 and port
		// to be stored as 15700, not as typed.
		s.findViewById(R.id.bt_setting_save).performClick();
		assertEquals("EZCTRL", prefs().getString("COMMTYPE", ""));
		assertEquals(9600, prefs().getInt("BAUDRATE", 0));
		assertEquals("127.0.0.1", prefs().getString("IP", ""));
		assertEquals("15700", prefs().getString("PORT", ""));
		assertEquals(0, prefs().getInt("SIGN", -1));
		// The second radio stores REAL_IP false; the unchecked eject box and the checked TIT box
		// land as AUTO_UL and TIT.
		assertFalse(prefs().getBoolean("REAL_IP", true));
		assertFalse(prefs().getBoolean("AUTO_UL", true));
		assertTrue(prefs().getBoolean("TIT", false));
		Activity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The reopened screen loads EZCTRL from preferences and only the server radio and the baud
		// text change. "fast", which is not a number, is saved as 115200.
		again.findViewById(R.id.radiobtn1).performClick();
		((EditText) again.findViewById(R.id.et_setting_baud)).setText("fast");
		again.findViewById(R.id.bt_setting_save).performClick();
		assertEquals(115200, prefs().getInt("BAUDRATE", 0));
		assertEquals(app.getString(R.string.real_ip), prefs().getString("IP", ""));
		assertEquals("EZCTRL", prefs().getString("COMMTYPE", ""));
	}

	@Test
	public void theShopListDeletesAShopOnceConfirmed() {
		// Two shops are written straight into SHOPINFO's seven columns, so the screen lists both.
		SQLiteDatabase db = new Dbhelper(app).getWritableDatabase();
		db.execSQL("INSERT INTO SHOPINFO VALUES(?,?,?,?,?,?,?)", new Object[] { "0788888", "가", "1", "", "", "", "" });
		db.execSQL("INSERT INTO SHOPINFO VALUES(?,?,?,?,?,?,?)", new Object[] { "1234567", "나", "2", "", "", "", "" });
		Activity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		RecyclerView list = s.findViewById(R.id.rv_setting_tid);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 1000);
		// The first row shows no delete control, so the second row (TID 1234567) is deleted. The
		// dialog names its TID, and confirming leaves one row in the list.
		assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_shop_item_del).getVisibility());
		list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_shop_item_del).performClick();
		assertEquals("[ 1234567 ] 삭제하시겠습니까?", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.wdialog_posbutton).performClick();
		assertEquals(1, list.getAdapter().getItemCount());
	}

	@Test
	public void settingsOpenTheShopDownloadAndUsbScreens() {
		Activity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		s.findViewById(R.id.bt_setting_shopdown).performClick();
		assertEquals(ShopDownActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		s.findViewById(R.id.bt_setting_usb).performClick();
		assertEquals(UsbSettingActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFreshDatabaseHasBothTables() {
		// rawQuery fails on a missing table or column, so merely closing these queries proves
		// SHOPINFO has ASTEL and POSSEQ exists; the database must end at version 3.
		SQLiteDatabase db = new Dbhelper(app).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT ASTEL FROM SHOPINFO", null);
		c.close();
		db.rawQuery("SELECT SEQNO FROM POSSEQ", null).close();
		assertEquals(3, db.getVersion());
	}

	@Test
	public void oldDatabasesAreUpgraded() {
		// Builds a version-1 shop.db by hand: SHOPINFO with six columns and no ASTEL, one row and
		// no POSSEQ. Opening it through Dbhelper must upgrade it to version 3, add ASTEL holding
		// "" in the old row and create POSSEQ.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("shop.db"), null);
		old.execSQL("CREATE TABLE SHOPINFO (TID TEXT PRIMARY KEY, SHOPNAME TEXT, BIZNO TEXT, ADDRESS TEXT, TEL TEXT, OWNER TEXT)");
		old.execSQL("INSERT INTO SHOPINFO VALUES('0788888','가','1','','','')");
		old.setVersion(1);
		old.close();
		SQLiteDatabase db = new Dbhelper(app).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT ASTEL FROM SHOPINFO", null);
		c.moveToFirst();
		assertEquals("", c.getString(0));
		c.close();
		db.rawQuery("SELECT SEQNO FROM POSSEQ", null).close();
		assertEquals(3, db.getVersion());
	}

	@Test
	public void theProgressOverlayIsRemovedFromAnEmptyRoot() {
		RelativeLayout root = new RelativeLayout(app);
		// Layout params are set on the bare root before the overlay is added; after removal the
		// root must be left with no child.
		root.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
		Progress.showProgress(app, root, "");
		Progress.removeProgress(root);
		assertEquals(0, root.getChildCount());
	}

	@Test
	public void usbAttachFinishesAtOnce() {
		// The activity is started with the system's USB_DEVICE_ATTACHED action and must be
		// finishing right after setup.
		Activity a = Robolectric.buildActivity(UsbAttach.class, new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED")).setup().get();
		assertTrue(a.isFinishing());
	}
}
