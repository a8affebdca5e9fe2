/*
 * Part of the USB reader stand-in: Robolectric's UsbManager shadow, which also tells UsbReader when
 * the app opens the reader, so that the reader can listen on that connection.
 */
package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ReaderUsbManager extends ShadowUsbManager {

	@Implementation
	@Override
	protected UsbDeviceConnection openDevice(UsbDevice device) {
		UsbDeviceConnection connection = super.openDevice(device);
		UsbReader reader = UsbReader.current;
		if (reader != null && reader.reader != null && reader.device.getDeviceName().equals(device.getDeviceName()))
			reader.opened(connection);
		return connection;
	}
}
