package kr.co.zendero.easycarda;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import kr.co.zendero.common.Constants;
import standin.CardReader;
import standin.NetworkServer;
import standin.PosApp;
import standin.UsbReader;

/** What every app test starts from: the network stand-in, the reader on USB and the app pointed at them. */
public abstract class AppTest {

	protected Application app;
	protected NetworkServer server;
	protected CardReader reader = new CardReader();
	protected UsbReader usb;
	protected PosApp pos;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		server = NetworkServer.start();
		server.reset();
		File[] kept = new File(Constants.KICC_PATH).listFiles();
		for (int i = 0; kept != null && i < kept.length; i++)
			kept[i].delete();
		prefs().edit().putString("IP", "127.0.0.1").putString("PORT", String.valueOf(NetworkServer.PORT)).commit();
		usb = UsbReader.attach(app, plugged() ? reader : null);
		pos = new PosApp(usb);
	}

	@After
	public void tearDownHost() {
		usb.detach();
	}

	/** Whether the reader is plugged in for this test. */
	protected boolean plugged() {
		return true;
	}

	protected android.content.SharedPreferences prefs() {
		return app.getSharedPreferences("kicc", Context.MODE_PRIVATE);
	}

	/** Downloads the test shop the way the POS app does (F3), so that payments have a shop. */
	protected void downloadShop() {
		pos.call("TRAN_TYPE", "F3", "OPTION_FIELD", "1168119948;1;0788888;0216001234");
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Lets the app run until it shows a dialog (its work may run on other threads), at most 10 s of its clock. */
	protected void idleUntilDialog() {
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++)
			usb.idle(100);
	}

	/** The text of the last DialogWhite shown. */
	protected static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.wdialog_content)).getText().toString();
	}
}
