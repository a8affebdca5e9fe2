/*
 * Stand-in for the controller app com.kicc.ezctrl (another program, not rebuilt): a receiver for its
 * request broadcast, registered by the run, that answers with CardReader's replies as the
 * controller's result broadcasts, gives the card's EMV data and its device list, and keeps what it
 * is asked to print.
 */
package standin;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;

import kr.co.zendero.common.Util;

public class EzCtrlApp extends BroadcastReceiver {

	private static final String REQ = "com.kicc.ezctrl.ACTION_REQ_BROADCAST";
	private static final String RES = "com.kicc.ezctrl.ACTION_RES_BROADCAST";

	public final CardReader reader;
	private final Application app;

	private EzCtrlApp(Application app, CardReader reader) {
		this.app = app;
		this.reader = reader;
	}

	public static EzCtrlApp install(Application app, CardReader reader) {
		EzCtrlApp ezCtrl = new EzCtrlApp(app, reader);
		app.registerReceiver(ezCtrl, new IntentFilter(REQ));
		return ezCtrl;
	}

	public void uninstall() {
		app.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getStringExtra("ACTION");
		String port = intent.getStringExtra("PORT");
		if ("ReqCmd".equals(action)) {
			byte[] data = intent.getByteArrayExtra("SDATA");
			for (CardReader.Reply r : reader.answer(intent.getByteExtra("CMD", (byte) 0), intent.getByteExtra("GCD", (byte) 0),
					intent.getByteExtra("JCD", (byte) 0), data, false)) {
				Intent event = result("EVENT");
				event.putExtra("PORT", port);
				event.putExtra("CMD", (byte) r.cmd);
				event.putExtra("GCD", (byte) r.gcd);
				event.putExtra("JCD", (byte) r.jcd);
				event.putExtra("RCD", (byte) r.rcd);
				event.putExtra("RDATA", r.data);
				app.sendBroadcast(event);
			}
		} else if ("GetEmv".equals(action)) {
			Intent emv = result("GETEMV");
			emv.putExtra("EMVDATA", "E" + String.format("%04d", reader.emv().length) + new Util().ByteArrayToHex(reader.emv()).toUpperCase());
			app.sendBroadcast(emv);
		} else if ("ReqDeviceList".equals(action)) {
			ArrayList<String> list = new ArrayList<>();
			list.add("KICC:" + reader.hwId);
			Bundle b = new Bundle();
			b.putStringArrayList("DeviceList", list);
			Intent devices = result("GETDEVICELIST");
			devices.putExtra("DeviceListBundle", b);
			app.sendBroadcast(devices);
		} else if ("ReqRS232".equals(action)) {
			reader.print(intent.getByteArrayExtra("SDATA"));
		}
	}

	private static Intent result(String action) {
		Intent i = new Intent(RES);
		i.putExtra("ACTION", action);
		return i;
	}
}
