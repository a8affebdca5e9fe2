package kr.co.zendero.usb.core;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The card reader's serial line over Android's USB host API. KiccUsbModule starts and binds it:
 * in list mode it only reports the attached devices; otherwise it opens the chosen device, reads
 * on a thread and hands what it reads to the bound handler (what 0, the bytes).
 */
public class UsbService extends Service {

    public static final String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
    public static final String ACTION_NO_USB = "com.felhr.usbservice.NO_USB";
    public static final String ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED";
    public static final String ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED";
    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
    public static final String ACTION_USB_LIST = "kr.co.zendero.easycarda.USB_LIST";
    private static final String ACTION_USB_PERMISSION = "kr.co.zendero.usb.core.USB_PERMISSION";

    public static boolean SERVICE_CONNECTED = false;

    private static boolean listMode = false;
    private static int connectVid = -1;
    private static int connectPid = -1;
    private static String connectSerial = "";
    private static int baudRate = 115200;

    private final IBinder binder = new UsbBinder();
    private UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;
    private UsbDevice device;
    private Handler mHandler;
    private volatile boolean reading = false;

    public static void setListMode(boolean mode) {
        listMode = mode;
    }

    /** The device to open; -1, -1, "" opens the first one attached. */
    public static void setConnectUSB(int vid, int pid, String serial) {
        connectVid = vid;
        connectPid = pid;
        connectSerial = serial;
    }

    public static void setBaudRate(int rate) {
        baudRate = rate;
    }

    public class UsbBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    open();
                else
                    sendBroadcast(new Intent(ACTION_USB_PERMISSION_NOT_GRANTED));
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                UsbDevice gone = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null && gone != null && device.getDeviceName().equals(gone.getDeviceName())) {
                    close();
                    sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        SERVICE_CONNECTED = true;
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, filter);
        findDevice();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        close();
        unregisterReceiver(usbReceiver);
        SERVICE_CONNECTED = false;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void write(byte[] data) {
        if (connection != null && endpointOut != null)
            connection.bulkTransfer(endpointOut, data, data.length, 1000);
    }

    private void findDevice() {
        if (usbManager.getDeviceList().isEmpty()) {
            sendBroadcast(new Intent(ACTION_NO_USB));
            return;
        }
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            if (listMode) {
                Intent item = new Intent(ACTION_USB_LIST);
                item.putExtra("VID", d.getVendorId());
                item.putExtra("PID", d.getProductId());
                item.putExtra("NAME", d.getProductName());
                item.putExtra("ManNAME", d.getManufacturerName());
                item.putExtra("SERIAL", serialOf(d));
                sendBroadcast(item);
            } else if ((connectVid == -1 && connectPid == -1 && connectSerial.isEmpty())
                    || (d.getVendorId() == connectVid && d.getProductId() == connectPid
                    && (connectSerial.isEmpty() || connectSerial.equals(serialOf(d))))) {
                device = d;
                if (usbManager.hasPermission(d)) {
                    open();
                } else {
                    int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
                    usbManager.requestPermission(d, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), flags));
                }
                return;
            }
        }
    }

    private String serialOf(UsbDevice d) {
        try {
            return d.getSerialNumber();
        } catch (SecurityException e) {
            return "";
        }
    }

    private void open() {
        connection = usbManager.openDevice(device);
        UsbInterface intf = null;
        for (int i = 0; connection != null && i < device.getInterfaceCount() && endpointOut == null; i++) {
            intf = device.getInterface(i);
            endpointIn = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                    endpointIn = ep;
                else
                    endpointOut = ep;
            }
            if (endpointIn == null)
                endpointOut = null;
        }
        if (endpointOut == null || !connection.claimInterface(intf, true)) {
            close();
            sendBroadcast(new Intent(ACTION_USB_NOT_SUPPORTED));
            return;
        }
        // CDC ACM SET_LINE_CODING: the baud rate, 1 stop bit, no parity, 8 data bits.
        byte[] lineCoding = { (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24), 0, 0, 8 };
        connection.controlTransfer(0x21, 0x20, 0, intf.getId(), lineCoding, lineCoding.length, 1000);
        reading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "UsbService-read").start();
        sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
    }

    private void readLoop() {
        UsbDeviceConnection conn = connection;
        UsbRequest request = new UsbRequest();
        request.initialize(conn, endpointIn);
        // One request a packet: the device's bytes come in pieces of at most the packet size.
        ByteBuffer buffer = ByteBuffer.allocate(endpointIn.getMaxPacketSize());
        while (reading) {
            buffer.clear();
            if (!request.queue(buffer) || conn.requestWait() == null) {
                if (reading && mHandler != null)
                    mHandler.obtainMessage(3).sendToTarget();
                break;
            }
            if (buffer.position() > 0 && mHandler != null)
                mHandler.obtainMessage(0, Arrays.copyOf(buffer.array(), buffer.position())).sendToTarget();
        }
        request.close();
    }

    private void close() {
        reading = false;
        if (connection != null)
            connection.close();
        connection = null;
        endpointIn = null;
        endpointOut = null;
    }
}
