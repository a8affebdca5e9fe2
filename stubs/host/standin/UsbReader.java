/*
 * Stand-in for the card reader attached on USB (a device, not rebuilt). It plugs a UsbDevice with
 * permission into Robolectric's USB host, does the host's part of starting, binding and stopping the
 * app's UsbService (which Robolectric leaves undone), reads the app's frames from the connection and
 * writes CardReader's answers back as frames.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import kicc.module.KiccModule;
import kr.co.zendero.common.Util;
import kr.co.zendero.usb.core.UsbService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

public class UsbReader {

	public static final int VID = 0x1234;
	public static final int PID = 0x5678;
	public static final String SERIAL = "RDR0001";
	private static final int PACKET = 64;

	static UsbReader current;

	public final CardReader reader;
	public final UsbDevice device;
	private final Application app;
	private ServiceController<UsbService> service;
	private boolean created;

	private UsbReader(Application app, CardReader reader) {
		this.app = app;
		this.reader = reader;
		UsbInterface intf = new UsbInterface(0, 0, "serial", 10, 0, 0);
		intf.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 2, PACKET, 0), new UsbEndpoint(0x01, 2, PACKET, 0) });
		UsbConfiguration conf = new UsbConfiguration(1, "serial", 0, 50);
		conf.setInterfaces(new UsbInterface[] { intf });
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", VID, PID, 2, 0, 0, "Reader Maker", "Card Reader", "1.0",
				new UsbConfiguration[] { conf }, SERIAL, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return SERIAL;
					}
				});
	}

	/**
	 * Gets the app's UsbService ready to be bound and plugs the reader in, permitted; a null reader
	 * leaves the USB host with no device.
	 */
	public static UsbReader attach(Application app, CardReader reader) {
		current = new UsbReader(app, reader);
		// the device's id, which a phone has and Robolectric leaves unset
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
		if (reader != null)
			shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(current.device, true);
		current.service = Robolectric.buildService(UsbService.class);
		// a device calls onServiceDisconnected only when the service's process dies, not on unbind
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class),
				current.service.get().onBind(null));
		return current;
	}

	public void detach() {
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
		if (created)
			service.destroy();
		created = false;
		current = null;
	}

	/**
	 * The host's part: stops the service the app stopped and starts the one it started (in that
	 * order: an app that reopens stops first). One service object serves every start, as the binder
	 * the app holds is its.
	 */
	public void host() {
		Intent i;
		while ((i = shadowOf(app).getNextStoppedService()) != null) {
			if (isUsbService(i) && created) {
				service.destroy();
				created = false;
			}
		}
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (isUsbService(i) && !created) {
				service.create().startCommand(0, 1);
				created = true;
			}
		}
	}

	/** Lets the app run for ms milliseconds of its clock, doing the host's part as it goes. */
	public void idle(long ms) {
		for (long t = 0; t < ms; t += 50) {
			host();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
		host();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean isUsbService(Intent i) {
		return i.getComponent() != null && UsbService.class.getName().equals(i.getComponent().getClassName());
	}

	/** Called by ReaderUsbManager when the app opens the device: the reader starts listening. */
	void opened(final UsbDeviceConnection connection) {
		Thread pump = new Thread(new Runnable() {
			@Override
			public void run() {
				serve(connection);
			}
		}, "card-reader");
		pump.setDaemon(true);
		pump.start();
	}

	private void serve(UsbDeviceConnection connection) {
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		try {
			InputStream in;
			while (true) {
				in = shadowOf(connection).getOutgoingDataStream();
				try {
					in.available();
					break;
				} catch (NullPointerException e) {
					Thread.sleep(20); // the line exists once the app has claimed the interface
				}
			}
			int n;
			while (true) {
				if (in.available() == 0) {
					Thread.sleep(5);
					continue;
				}
				n = in.read(chunk);
				pending.write(chunk, 0, n);
				byte[] buf = pending.toByteArray();
				int used = 0;
				while (used < buf.length) {
					if (buf[used] == 0x02 && buf.length - used >= 3) {
						int len = ((buf[used + 1] & 0xff) << 8 | (buf[used + 2] & 0xff)) + 4;
						if (buf.length - used < len)
							break;
						byte[] f = Arrays.copyOfRange(buf, used, used + len);
						used += len;
						for (CardReader.Reply r : reader.answer(f[4], f[5], f[6], Arrays.copyOfRange(f, 7, len - 3), true)) {
							Thread.sleep(20); // one frame a read on the app's side
							shadowOf(connection).writeIncomingData(frame(r));
							wake(connection);
						}
					} else if (buf.length - used >= 3 && (buf[used] == 0x06 || buf[used] == 0x15) && buf[used + 1] == buf[used] && buf[used + 2] == buf[used]) {
						used += 3; // the app's ACK or NAK
					} else if (buf[used] != 0x02) {
						reader.print(Arrays.copyOfRange(buf, used, buf.length));
						used = buf.length;
					} else {
						break;
					}
				}
				pending.reset();
				pending.write(buf, used, buf.length - used);
			}
		} catch (Exception e) {
			// the app closed the line
		}
	}

	/** Robolectric's pipe into the app's UsbRequest wakes its reader only on a flush. */
	private static void wake(UsbDeviceConnection connection) throws Exception {
		Object conn = Shadow.extract(connection);
		Field listenerField = conn.getClass().getDeclaredField("dataListener");
		listenerField.setAccessible(true);
		Object listener = listenerField.get(conn);
		Method getRequest = listener.getClass().getMethod("getUsbRequest");
		getRequest.setAccessible(true);
		Object request = Shadow.extract(getRequest.invoke(listener));
		for (Field f : request.getClass().getDeclaredFields()) {
			if (PipedOutputStream.class.equals(f.getType())) {
				f.setAccessible(true);
				((PipedOutputStream) f.get(request)).flush();
			}
		}
	}

	static byte[] frame(CardReader.Reply r) {
		byte[] body;
		int gcd = r.gcd, jcd = r.jcd;
		if (r.raw) {
			gcd = r.data[0];
			jcd = r.data.length > 1 ? r.data[1] : 0;
			body = Arrays.copyOfRange(r.data, Math.min(2, r.data.length), r.data.length);
		} else {
			body = new byte[r.data.length + 1];
			body[0] = (byte) r.rcd;
			System.arraycopy(r.data, 0, body, 1, r.data.length);
		}
		Util util = new Util();
		String f = new String(KiccModule.JNIsetPacketDataHex(r.cmd, gcd, jcd, util.ByteArrayToHex(body), body.length * 2, 0));
		// Robolectric's UsbRequest fills a whole packet before it returns, so the frame goes out in
		// whole packets, the last one padded with zeros, which the app's reader drops.
		return Arrays.copyOf(util.HexToByteArray(f), (f.length() / 2 + PACKET - 1) / PACKET * PACKET);
	}
}
