/*
 * Plays a POS app: starts CallPopup with the extras given on the command line, one call after the
 * other, and prints each call's result extras. The network stand-in and the card reader stand-in
 * (on USB, or behind the controller app stand-in) take part. Run it with, for example,
 *   mvn -q test -Dtest=standin.PlayPos -Dsurefire.failIfNoSpecifiedTests=false \
 *     -Dtransport=DIRECT -Dsign=1 -Dcard=9410123456789012 -Dcalls="TRAN_TYPE=F3,OPTION_FIELD=... / ..."
 * Calls are separated by " / ", extras by ","; a value "@KEY" takes KEY from the previous result.
 */
package standin;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayPos {

	private static final String DEFAULT_CALLS = "TRAN_TYPE=F3,OPTION_FIELD=1168119948;1;0788888;0216001234"
			+ " / TRAN_TYPE=D1,TERMINAL_TYPE=40,TOTAL_AMOUNT=60000,TAX=0,TIP=0,TRAN_NO=0000000001"
			+ " / TRAN_TYPE=D4,TERMINAL_TYPE=40,TOTAL_AMOUNT=60000,TAX=0,TIP=0,TRAN_NO=0000000002,"
			+ "APPROVAL_NUM=@APPROVAL_NUM,APPROVAL_DATE=@APPROVAL_DATE";

	@Test
	public void play() {
		Application app = RuntimeEnvironment.getApplication();
		NetworkServer.start();
		CardReader reader = new CardReader();
		reader.cardNumber = System.getProperty("card", reader.cardNumber);
		boolean ezCtrl = "EZCTRL".equals(System.getProperty("transport", "DIRECT"));
		app.getSharedPreferences("kicc", Context.MODE_PRIVATE).edit().putString("IP", "127.0.0.1")
				.putString("PORT", String.valueOf(NetworkServer.PORT)).putString("COMMTYPE", ezCtrl ? "EZCTRL" : "DIRECT")
				.putInt("SIGN", Integer.parseInt(System.getProperty("sign", "1"))).commit();
		UsbReader usb = UsbReader.attach(app, ezCtrl ? null : reader);
		EzCtrlApp controller = ezCtrl ? EzCtrlApp.install(app, reader) : null;
		PosApp pos = new PosApp(usb);
		Bundle previous = new Bundle();
		for (String call : System.getProperty("calls", DEFAULT_CALLS).split(" / ")) {
			List<String> extras = new ArrayList<>();
			for (String extra : call.trim().split(",")) {
				String[] kv = extra.split("=", 2);
				extras.add(kv[0]);
				extras.add(kv[1].startsWith("@") ? previous.getString(kv[1].substring(1)) : kv[1]);
			}
			System.out.println("==== call " + call.trim());
			Intent result = pos.call(extras.toArray(new String[0]));
			previous = result.getExtras();
			for (String key : new TreeSet<>(previous.keySet())) {
				String value = String.valueOf(previous.get(key));
				System.out.println("  " + key + " = " + (value.length() > 60 ? value.substring(0, 60) + "... (" + value.length() + ")" : value));
			}
		}
		if (controller != null)
			controller.uninstall();
		usb.detach();
	}
}
