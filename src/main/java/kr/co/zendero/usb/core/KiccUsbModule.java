/*
 * Connects an Android USB serial service to the native KiccModule packet routines. It starts and
 * binds UsbService, listens for its USB state broadcasts, and receives serial chunks as Handler
 * messages. dataGathering turns each chunk into one unit at a time: a frame starting with byte
 * 0x02 and sized by its two length bytes, a three-byte 0x06 or 0x15 run, or an 18-byte record
 * starting with 0x16. Finished 0x16 records are drawn as line segments on a sign bitmap.
 * Everything else goes to the native analyzer, whose result decides whether 060606 or 151515 is
 * written back and which callback fires. Outgoing requests are built by the native module as hex
 * text and written through the bound service.
 */
package kr.co.zendero.usb.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import kicc.module.KiccModule;

import kr.co.zendero.common.Util;

public class KiccUsbModule {

    /**
     * Set only while the binding is connected, and sendPacket writes through it, so nothing can be
     * sent before onServiceConnected runs.
     */
    private UsbService usbService;
    private OnKiccUsbListCb onKiccUsbListCb;
    private OnKiccUsbReceiveCb mkiccUsbReceiveCb;
    private Intent startServices;
    private Context mContext;
    /**
     * Becomes true in onServiceConnected, not when UsbOpen returns, and UsbDisconnect clears it;
     * KReqCMD sends only while it is true.
     */
    private boolean isopen = false;
    /**
     * True while a unit is being built across chunks; while it is false, dataGathering scans each
     * new chunk for a start byte instead of appending it.
     */
    private boolean datastartflag = false;
    /**
     * The unit being built, later handed to the handler and packetAnalyze; framed packets get an
     * array of exactly the declared size, so they are complete once gatherdatalen reaches
     * gatherdata.length.
     */
    private byte[] gatherdata = null;
    private int gatherdatalen = 0;
    /**
     * Bytes held over in sign mode: a partial 0x16 record, or whatever follows a completed one.
     * They are joined in front of the next chunk.
     */
    private byte[] extragatherdata = null;
    private int extragatherdatalen = 0;
    /**
     * Set once the current frame's length header has been read, so later chunks are appended
     * instead of resizing gatherdata; cleared when a new 0x02 is found.
     */
    private boolean calculate_lenflag = false;
    private int tmpbytelen = 0;
    /**
     * Raw bytes from the start byte onward, kept until at least the three header bytes are
     * present; tmpbytelen counts the valid bytes, since the array can be larger.
     */
    private byte[] tmpbyte;
    private MyHandler mHandler;
    private Util util;


    /**
     * One-shot: when set, the next KReqCMD puts the hex aaff in front of its packet and clears the
     * flag, even when nothing is sent because the port is not open.
     */
    public boolean ed925_dummy;

    /**
     * Makes SignStart fire once per run of 0x16 records; a 'C' record clears it.
     */
    private boolean signstartflag = false;
    /**
     * Selects the 18-byte sign-record handling in dataGathering; it is cleared whenever a new unit
     * starts.
     */
    private boolean signdataflag = false;

    private ImageView iv_sign;
    private Canvas signCanvas;
    private Paint signPaint;
    private Bitmap signBitmap;

    /**
     * Counts segments drawn since the last invalidate; see onDrawSign.
     */
    private int signDrawCount = 0;

    public KiccUsbModule(Context mContext) {
        Log.e("usbdev", "== KiccUsbModule Start ==");
        this.mContext = mContext;
        // The handler is bound to the looper of the constructing thread, so serial messages are
        // handled on that thread.
        this.mHandler = new MyHandler(this);
        this.util = new Util();
    }

    public void setOnKiccUsbListCb(OnKiccUsbListCb onKiccUsbListCb) {
        this.onKiccUsbListCb = onKiccUsbListCb;
    }

    public void setOnKiccUsbReceiveCb(OnKiccUsbReceiveCb onKiccUsbReceiveCb) {
        this.mkiccUsbReceiveCb = onKiccUsbReceiveCb;
    }

    public void UsbOpen() {
        Log.e("usbdev", "UsbOpen()");
        // List mode with no device identity; the USB_LIST broadcasts registered for in setFilters
        // then reach OnKiccUsbListCb through mUsbReceiver.
        UsbService.setListMode(true);
        setFilters();
        startService(UsbService.class, usbConnection, null);
        // iv_sign is cleared on every open, so setSignView must be called after UsbOpen for sign
        // points to be drawn.
        iv_sign = null;
    }

    public void UsbOpen(int vid, int pid, String name, int baudrate) {
        // Stores vid, pid, name and baud rate on UsbService before the service is started and
        // bound.
        UsbService.setListMode(false);
        UsbService.setConnectUSB(vid, pid, name);
        UsbService.setBaudRate(baudrate);
        setFilters();
        startService(UsbService.class, usbConnection, null);
        iv_sign = null;
    }

    public void UsbOpen(int baudrate) {
        UsbService.setListMode(false);
        // Same as the device variant, but with -1, -1 and an empty name in place of a device
        // identity.
        UsbService.setConnectUSB(-1, -1, "");
        UsbService.setBaudRate(baudrate);
        setFilters();
        startService(UsbService.class, usbConnection, null);
        iv_sign = null;
    }

    public void UsbDisconnect() {
        Log.e("usbdev", "UsbDisconnect()");
        try {
            // All three calls share one try. If unregistering fails, for example when the receiver
            // was never registered, the unbind and stop are skipped too.
            mContext.unregisterReceiver(mUsbReceiver);
            mContext.unbindService(usbConnection);
            mContext.stopService(startServices);
        } catch (Exception e) {

        }

        // Drops the buffers; with isopen false, KReqCMD stops sending.
        tmpbyte = null;
        gatherdata = null;
        isopen = false;
    }


    public void destroy() {
        // Removes every queued message, so no chunk or line event is handled after this; it does
        // not disconnect the service.
        mHandler.removeCallbacksAndMessages(null);
    }

    public boolean isOpen() {
        return isopen;
    }

    private void startService(Class<?> service, ServiceConnection serviceConnection, Bundle extras) {
        // The service is started only when UsbService reports it is not already connected, but it
        // is bound every time. Starting as well as binding keeps it running after unbindService
        // until stopService in UsbDisconnect.
        if (!UsbService.SERVICE_CONNECTED) {
            startServices = new Intent(mContext, service);
            if (extras != null && !extras.isEmpty()) {
                // Extras are copied as strings only, via getString.
                for (String key : extras.keySet()) {
                    String extra = extras.getString(key);
                    startServices.putExtra(key, extra);
                }
            }
            mContext.startService(startServices);
        }
        Intent bindingIntent = new Intent(mContext, service);
        mContext.bindService(bindingIntent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
    }


    private void setFilters() {
        IntentFilter filter = new IntentFilter();
        // Six actions are registered, but mUsbReceiver acts on only three; NO_USB,
        // USB_NOT_SUPPORTED and USB_PERMISSION_NOT_GRANTED pass through its switch with no effect.
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
        filter.addAction("com.felhr.usbservice.NO_USB");
        filter.addAction("com.felhr.usbservice.USB_DISCONNECTED");
        filter.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
        filter.addAction("kr.co.zendero.easycarda.USB_LIST");
        mContext.registerReceiver(mUsbReceiver, filter);
    }

    /**
     * Handles USB state and device list broadcasts
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() != null) {
                String action = intent.getAction();

                switch (action) {
                    case "com.felhr.usbservice.USB_DISCONNECTED":
                        if (mkiccUsbReceiveCb != null) {
                            mkiccUsbReceiveCb.USBDisconnect();
                        }
                        break;
                    case "com.felhr.usbservice.USB_PERMISSION_GRANTED": // USB PERMISSION 수락
                        if (mkiccUsbReceiveCb != null) {
                            mkiccUsbReceiveCb.USBReady();
                        }
                        break;
                    case "kr.co.zendero.easycarda.USB_LIST":
                        if (onKiccUsbListCb != null) {
                            int vid = -1;
                            int pid = -1;
                            String name = "";
                            String manName = "";
                            String serial = "";
                            if (intent != null) {
                                vid = intent.getIntExtra("VID", -1);
                                pid = intent.getIntExtra("PID", -1);
                                // getStringExtra gives null for a missing key, so name, manName
                                // and serial reach the callback as null, not as the empty
                                // defaults, when the broadcast lacks them.
                                name = intent.getStringExtra("NAME");
                                manName = intent.getStringExtra("ManNAME");
                                serial = intent.getStringExtra("SERIAL");
                            }
                            onKiccUsbListCb.USBDEVICE(vid, pid, name, manName, serial);
                        }
                        break;
                }
            }
        }

    };

    private final ServiceConnection usbConnection = new ServiceConnection() {

        @Override

        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Gives the service this module's handler; serial chunks (what 0) and line events
            // (what 1 to 3) are then handled in MyHandler.
            usbService = ((UsbService.UsbBinder) binder).getService();
            usbService.setHandler(mHandler);
            isopen = true;
        }

        @Override

        public void onServiceDisconnected(ComponentName name) {
            usbService = null;
        }

    };

    public interface OnKiccUsbListCb {
        /**
         * One call per USB_LIST broadcast, with the fields it carries; vid and pid fall back to
         * -1.
         */
        void USBDEVICE(int vid, int pid, String name, String manName, String serial);
    }

    public interface OnKiccUsbReceiveCb {
        /**
         * USBReady fires on permission granted and USBDisconnect on the disconnect broadcast.
         * USBError, CTSChange and DSRChange follow handler messages 3, 1 and 2. SignStart and
         * ResetTimer follow 0x16 records, and DataReceive and DataNak follow the native analyzer's
         * result.
         */
        void USBReady();

        void USBDisconnect();

        void USBError();

        void CTSChange();

        void DSRChange();

        void SignStart();

        void ResetTimer();

        void DataReceive(byte[] data, String hexString);

        void DataNak();

        void RcvSignData(String signdata, int x1, int y1, int x2, int y2);
    }

    public static boolean isNumeric(String strNum) {
        // Accepts anything Double.parseDouble accepts, such as "1e3", " 12 " or "NaN". A null
        // argument throws NullPointerException, because only NumberFormatException is caught.
        try {
            double d = Double.parseDouble(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    private void onDrawSignClear() {
        // Paints white over a fixed 400 by 200 area from the origin, whatever size setSignView
        // chose, then invalidates the view; setSignView must have run first.
        Paint paint = new Paint();
        paint.setColor(android.graphics.Color.WHITE);

        signCanvas.drawRect(0, 0, 400, 200, paint);
        iv_sign.invalidate();
    }

    private void onDrawSign(int lastx, int lasty, int x, int y) {
        // Each segment is drawn at once, but the view is invalidated only on every third call:
        // calls 1 and 2 leave the count at 1 and 2, and call 3 invalidates and resets it to 0. Up
        // to two segments can stay unseen until the next invalidate.
        signCanvas.drawLine(lastx, lasty, x, y, signPaint);
        if (++signDrawCount % 3 == 0) {
            iv_sign.invalidate();
            signDrawCount = 0;
        }
    }

    private boolean dataGatheringwithNull() {
        // Works like the second half of dataGathering without a new chunk. It first moves
        // held-over extragatherdata into gatherdata and tmpbyte, then reruns the completeness
        // check, the sign-record split and the length step on those bytes. It returns true when
        // that gives a complete unit.
        if (gatherdata == null || gatherdata.length == 0) {
            return false;
        }
        boolean datagatherflag = false;

        if (extragatherdatalen > 0) {
            System.arraycopy(extragatherdata, 0, gatherdata, 0, extragatherdatalen);
            gatherdatalen = extragatherdatalen;
            tmpbyte = null;
            tmpbyte = new byte[gatherdatalen];
            System.arraycopy(gatherdata, 0, tmpbyte, 0, gatherdatalen);
            //버퍼 카운트 저장
            tmpbytelen = gatherdatalen;
        }
        extragatherdatalen = 0;
        extragatherdata = null;

        if (gatherdata != null && gatherdatalen > 0 && gatherdatalen >= gatherdata.length) {
            datagatherflag = true;
            datastartflag = false;
        }

        if (tmpbyte != null && tmpbytelen >= 2 && signdataflag) {
            byte[] rawdata;
            int pos = 0;
            if (tmpbyte[0] == 0x16 && tmpbyte[1] == 0x50) {
                pos = 18;
            } else if (tmpbyte[0] == 0x16 && tmpbyte[1] == 0x43) {
                pos = 18;
            }

            rawdata = Arrays.copyOf(tmpbyte, tmpbytelen);

            if (pos > rawdata.length) {
                gatherdata = new byte[2048];
                System.arraycopy(rawdata, 0, gatherdata, 0, rawdata.length);

                gatherdatalen = rawdata.length;
                extragatherdatalen = rawdata.length;
                extragatherdata = new byte[extragatherdatalen];
                System.arraycopy(rawdata, 0, extragatherdata, 0, extragatherdatalen);
            } else if (pos == rawdata.length) {
                gatherdata = new byte[pos];
                System.arraycopy(rawdata, 0, gatherdata, 0, pos);

                gatherdatalen = pos;
                datagatherflag = true;
                datastartflag = false;
            } else if (pos == 0 && rawdata.length > 0) {
                signdataflag = false;
                pos = 0;
                gatherdata = new byte[2048];
                System.arraycopy(rawdata, 0, gatherdata, 0, rawdata.length);
                gatherdatalen = rawdata.length;
                extragatherdatalen = rawdata.length - pos;
                extragatherdata = new byte[extragatherdatalen];
                System.arraycopy(rawdata, pos, extragatherdata, 0, extragatherdatalen);
                if (extragatherdatalen > 3 && extragatherdata[extragatherdatalen - 3] == 3) {
                    datastartflag = false;
                } else {
                    datastartflag = true;
                }
                datagatherflag = false;
            } else {
                gatherdata = new byte[2048];
                System.arraycopy(rawdata, 0, gatherdata, 0, pos);

                gatherdatalen = pos;
                extragatherdatalen = rawdata.length - pos;
                extragatherdata = new byte[extragatherdatalen];
                System.arraycopy(rawdata, pos, extragatherdata, 0, extragatherdatalen);

                datastartflag = true;
                datagatherflag = true;
            }

            calculate_lenflag = true;
        } else if (tmpbyte != null && tmpbytelen == 1 && signdataflag) {
            byte[] rawdata;

            rawdata = Arrays.copyOf(tmpbyte, tmpbytelen);
            gatherdata = new byte[2048];
            System.arraycopy(rawdata, 0, gatherdata, 0, rawdata.length);
            gatherdatalen = rawdata.length;
            extragatherdatalen = rawdata.length;
            extragatherdata = new byte[extragatherdatalen];
            System.arraycopy(rawdata, 0, extragatherdata, 0, extragatherdatalen);
        }

        // Same length-header step as in dataGathering: bytes 1 and 2 give the size.
        if (tmpbyte != null && tmpbytelen >= 3 && !calculate_lenflag) {
            byte[] byteslen;
            byteslen = Arrays.copyOfRange(tmpbyte, 1, 3);
            int packetaddlen = util.twobyteToint(byteslen) + 4;
            byte[] rawdata = Arrays.copyOf(tmpbyte, tmpbytelen);

            gatherdata = new byte[packetaddlen];

            if (packetaddlen > rawdata.length) {
                System.arraycopy(rawdata, 0, gatherdata, gatherdatalen, rawdata.length);
                gatherdatalen = rawdata.length;
            } else {
                System.arraycopy(rawdata, 0, gatherdata, gatherdatalen, packetaddlen);
                gatherdatalen = packetaddlen;
                datagatherflag = true;
                datastartflag = false;
            }
            calculate_lenflag = true;
        }
        return datagatherflag;
    }

    private boolean dataGathering(byte[] data) {
        // Feeds one serial chunk into the assembly state and returns true once a whole unit is in
        // gatherdata. When idle it looks for a start byte; mid-unit it appends to tmpbyte until
        // the header is complete, or to gatherdata after that. A partial frame spans calls through
        // the fields, so chunks must be fed in the order they arrived.
        boolean datagatherflag = false;

        if (data == null) return false;
        if (data.length == 0) return false;

        if (!datastartflag) {
            signdataflag = false;
            int i = 0;
            // Bytes before the first 0x02 are dropped, except that three 0x06 or three 0x15 bytes
            // in a row (the runs packetAnalyze writes as ack and nak) become a 3-byte unit. A 0x02
            // later in the same chunk takes over: gatherdatalen goes back to 0 and the frame
            // replaces the run.
            for (i = 0; i < data.length; i++) {
                if (data[i] == 0x02) {
                    // At least 2048 bytes, or the rest of the chunk if that is longer, so the tail
                    // from 0x02 always fits.
                    tmpbyte = new byte[Math.max(2048, data.length - i)];
                    datastartflag = true;
                    calculate_lenflag = false;

                    // Reset so the completeness check below can't report a leftover gatherdata
                    // from an earlier unit as a finished frame.
                    gatherdatalen = 0;

                    System.arraycopy(data, i, tmpbyte, 0, data.length - i);
                    tmpbytelen = data.length - i;

                    break;
                } else if (data.length > 3 && i >= 2) {
                    if (data[i - 2] == 0x06 && data[i - 1] == 0x06 && data[i] == 0x06) {
                        gatherdata = new byte[3];
                        System.arraycopy(data, i - 2, gatherdata, 0, 3);
                        gatherdatalen = 3;
                    } else if (data[i - 2] == 0x15 && data[i - 1] == 0x15 && data[i] == 0x15) {
                        gatherdata = new byte[3];
                        System.arraycopy(data, i - 2, gatherdata, 0, 3);
                        gatherdatalen = 3;
                    }
                }
            }
        } else {
            //앞서 받은  수신 데이터가 있는 모먼트
            if (signdataflag) {
                // In sign mode the held-over bytes go in front of the new chunk in gatherdata, and
                // the joined bytes are copied to tmpbyte so the record split below sees them as
                // one run.
                if (extragatherdatalen > 0) {
                    System.arraycopy(extragatherdata, 0, gatherdata, 0, extragatherdatalen);
                    gatherdatalen = extragatherdatalen;
                    System.arraycopy(data, 0, gatherdata, gatherdatalen, data.length);
                    gatherdatalen = gatherdatalen + data.length;

                    tmpbyte = null;
                    tmpbyte = new byte[gatherdatalen];
                    System.arraycopy(gatherdata, 0, tmpbyte, 0, gatherdatalen);
                    //버퍼 카운트 저장
                    tmpbytelen = gatherdatalen;
                }
                extragatherdatalen = 0;
                extragatherdata = null;
            } else {
                // Header not yet complete: the chunk is added to tmpbyte, which grows if needed,
                // and the length step below reads the header once three bytes are there. Example:
                // a chunk with only 0x02 and one length byte leaves tmpbytelen at 2, and a
                // following 10-byte chunk makes it 12.
                if (tmpbytelen < 3) {
                    if (tmpbytelen + data.length > tmpbyte.length) {
                        tmpbyte = Arrays.copyOf(tmpbyte, tmpbytelen + data.length);
                    }
                    System.arraycopy(data, 0, tmpbyte, tmpbytelen, data.length);
                    tmpbytelen = tmpbytelen + data.length;
                } else {
                    // Header already read: the chunk is appended to gatherdata, and any bytes past
                    // the declared size are cut off at gatherdata.length.
                    if (gatherdatalen < gatherdata.length) {
                        if (gatherdatalen + data.length <= gatherdata.length) {
                            System.arraycopy(data, 0, gatherdata, gatherdatalen, data.length);
                            gatherdatalen = gatherdatalen + data.length;
                        } else {
                            System.arraycopy(data, 0, gatherdata, gatherdatalen, gatherdata.length - gatherdatalen);
                            gatherdatalen = gatherdata.length;
                        }
                    }
                }
            }
        }

        // A unit is complete when its fill count reaches its array length, which is why framed
        // packets and runs get arrays of exactly their size; completion sends the module back to
        // scanning.
        if (gatherdata != null && gatherdatalen > 0 && gatherdatalen >= gatherdata.length) {
            datagatherflag = true;
            datastartflag = false;
        }

        // Sign records start with 0x16 followed by 'P' (0x50) or 'C' (0x43) and are 18 bytes long.
        // Fewer than 18 bytes are parked in extragatherdata and merged with the next chunk in
        // the sign-mode branch above.
        // Exactly 18 bytes complete the record. With more, the first 18 complete it and the rest
        // is carried over.
        if (tmpbyte != null && tmpbytelen >= 2 && signdataflag) {
            byte[] rawdata;
            int pos = 0;
            if (tmpbyte[0] == 0x16 && tmpbyte[1] == 0x50) {
                pos = 18;
            } else if (tmpbyte[0] == 0x16 && tmpbyte[1] == 0x43) {
                pos = 18;
            }

            rawdata = Arrays.copyOf(tmpbyte, tmpbytelen);

            if (pos > rawdata.length) {
                gatherdata = new byte[2048];
                System.arraycopy(rawdata, 0, gatherdata, 0, rawdata.length);

                gatherdatalen = rawdata.length;
                extragatherdatalen = rawdata.length;
                extragatherdata = new byte[extragatherdatalen];
                System.arraycopy(rawdata, 0, extragatherdata, 0, extragatherdatalen);
            } else if (pos == rawdata.length) {
                gatherdata = new byte[pos];
                System.arraycopy(rawdata, 0, gatherdata, 0, pos);

                gatherdatalen = pos;
                datagatherflag = true;
                datastartflag = false;
            } else {
                gatherdata = new byte[2048];
                System.arraycopy(rawdata, 0, gatherdata, 0, pos);

                gatherdatalen = pos;
                extragatherdatalen = rawdata.length - pos;
                extragatherdata = new byte[extragatherdatalen];
                System.arraycopy(rawdata, pos, extragatherdata, 0, extragatherdatalen);

                datastartflag = true;
                datagatherflag = true;
            }
            // calculate_lenflag is raised whenever bytes are held over, so the length step below
            // does not read sign bytes as a frame header.
            if (extragatherdata != null) {
                calculate_lenflag = true;
            }
        } else if (tmpbyte != null && tmpbytelen == 1 && signdataflag) {
            // A single byte in sign mode can't show a header yet, so it is only held over for the
            // next chunk.
            byte[] rawdata;

            rawdata = Arrays.copyOf(tmpbyte, tmpbytelen);
            gatherdata = new byte[2048];
            System.arraycopy(rawdata, 0, gatherdata, 0, rawdata.length);
            gatherdatalen = rawdata.length;
            extragatherdatalen = rawdata.length;
            extragatherdata = new byte[extragatherdatalen];
            System.arraycopy(rawdata, 0, extragatherdata, 0, extragatherdatalen);
        }

        if (tmpbyte != null && tmpbytelen >= 3 && !calculate_lenflag) {
            byte[] byteslen;
            // The two bytes after the start byte, decoded by util.twobyteToint, give a size, and
            // the frame takes that many bytes plus four. Example: a value of 10 gives a 14-byte
            // gatherdata. A first chunk with 8 bytes from 0x02 leaves gatherdatalen at 8, and a
            // following 6-byte chunk fills it to 14 and completes it.
            byteslen = Arrays.copyOfRange(tmpbyte, 1, 3);
            int packetaddlen = util.twobyteToint(byteslen) + 4;
            byte[] rawdata = Arrays.copyOf(tmpbyte, tmpbytelen);

            gatherdata = new byte[packetaddlen];

            // When the chunk held fewer bytes than the declared length, the frame stays open and
            // later chunks are appended to gatherdata above. Otherwise any bytes past the declared
            // length are discarded with this chunk.
            if (packetaddlen > rawdata.length) {
                // gatherdatalen is still 0 here, reset when the start byte was found, so the copy
                // starts at the front.
                System.arraycopy(rawdata, 0, gatherdata, gatherdatalen, rawdata.length);
                gatherdatalen = rawdata.length;
            } else {
                System.arraycopy(rawdata, 0, gatherdata, gatherdatalen, packetaddlen);
                gatherdatalen = packetaddlen;
                datagatherflag = true;
                datastartflag = false;
            }
            calculate_lenflag = true;
        }
        return datagatherflag;
    }


//////////////////전표이미지 처리

    public void setSignView(ImageView iv_sign, int width, int height) {
        // Builds a blank bitmap of the given size and a black, 10-pixel, round-capped paint for
        // strokes; the view shows this bitmap, so invalidating it in onDrawSign reveals new lines.
        this.iv_sign = iv_sign;
        signBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        signCanvas = new Canvas(signBitmap);
        signPaint = new Paint();
        signPaint.setColor(android.graphics.Color.BLACK);
        signPaint.setStrokeWidth(10);
        signPaint.setStrokeCap(Paint.Cap.ROUND);
        this.iv_sign.setImageBitmap(signBitmap);
    }


    public Bitmap getSignBitmap() {
        return signBitmap;
    }

    public void setSignBitmap(Bitmap signBitmap) {
        // Only replaces the bitmap getSignBitmap returns; signCanvas still wraps the one from
        // setSignView, so later strokes do not land on the bitmap given here.
        this.signBitmap = signBitmap;
    }

    /**
     * 패킷 데이터 처리
     */
    private void packetAnalyze() {
        if (gatherdata == null) return;
        if (gatherdata.length < 1) return;
        showdebug("APP Receive Data : " + util.ByteArrayToHex(gatherdata).toUpperCase());
        // The analyzer gets the unit as uppercase hex, with its length counted in hex characters,
        // two per byte: a 14-byte frame is passed as 28 characters.
        int packetflag = KiccModule.JNIpacketAnalyze(util.ByteArrayToHex(gatherdata).toUpperCase(), gatherdata.length * 2, 0);
        // Result 0: ack 060606 is written, DataReceive gets the bytes and their hex, and the unit
        // is dropped. Result 6: nothing is sent and gatherdata is kept. Any other result: nak
        // 151515 is written, the unit is dropped and DataNak fires.
        if (packetflag == 0) {
            // send ack
            sendPacket(util.HexToByteArray("060606"));
            // onReceive Callback
            if (mkiccUsbReceiveCb != null) {
                mkiccUsbReceiveCb.DataReceive(gatherdata, util.ByteArrayToHex(gatherdata));
            }

            util.setClearString(gatherdata);
            gatherdata = null;

        } else if (packetflag != 6) {
            // send nak
            sendPacket(util.HexToByteArray("151515"));
            util.setClearString(gatherdata);
            gatherdata = null;
            if (mkiccUsbReceiveCb != null) {
                mkiccUsbReceiveCb.DataNak();
            }
        }

    }

    /**
     * Send Packet
     */
    private void sendPacket(byte[] data) {
        showdebug("APP Send Data : " + util.ByteArrayToHex(data));
        // usbService is null until onServiceConnected, so callers must wait for the binding;
        // KReqCMD checks isOpen, while KReqSendRS232 leaves that check to its caller.
        usbService.write(data);
        util.setClearString(data);
    }

    public void KReqSendRS232(byte[] data) {
        // Writes the bytes as given, with no framing from the native module.
        sendPacket(data);
    }

    private class MyHandler extends Handler {
        /**
         * Handles the service's messages: serial chunks as what 0, and CTS, DSR and error events
         * as 1 to 3.
         */
        private final WeakReference<KiccUsbModule> mActivity;

        MyHandler(KiccUsbModule backg) {
            mActivity = new WeakReference<>(backg);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // data from serial port
                    if (dataGathering((byte[]) msg.obj)) {
                        // 22 is 0x16, the sign-record header; every other unit goes to the native
                        // analyzer.
                        if (gatherdata[0] == 22) {
                            // SignStart fires for the first 0x16 record, and fires again only
                            // after a 'C' record resets signstartflag.
                            if (!signstartflag) {
                                signstartflag = true;
                                mActivity.get().mkiccUsbReceiveCb.SignStart();
                            }
                            if (gatherdata[1] == 80) {
                                // A 'P' record carries four 4-character decimal fields after its
                                // two header bytes: lastX, lastY, x and y. Example: characters 2
                                // to 17 reading "0100005001200060" draw a line from (100, 50) to
                                // (120, 60). A field that is not a number, or a record shorter
                                // than 18 characters, throws; the exception is swallowed and
                                // nothing is drawn.
                                String mstr = new String(gatherdata);
                                try {
                                    int lastX = 0;
                                    int lastY = 0;
                                    int x = 0;
                                    int y = 0;
                                    if (mstr.length() > 2) {
                                        lastX = Integer.parseInt(mstr.substring(2, 6).trim());
                                        lastY = Integer.parseInt(mstr.substring(6, 10).trim());
                                        x = Integer.parseInt(mstr.substring(10, 14).trim());
                                        y = Integer.parseInt(mstr.substring(14, 18).trim());
                                    } else {
                                        // Leaves the switch, so nothing else happens for this
                                        // message.
                                        break;
                                    }
                                    if (iv_sign != null) {
                                        onDrawSign(lastX, lastY, x, y);
                                    }

                                } catch (Exception e) {

                                }

                            } else if (gatherdata[1] == 67) {
                                // A 'C' record ends the session: SignStart can fire again, the
                                // canvas is cleared and ResetTimer is called; this needs
                                // setSignView and a receive callback to have been set.
                                signstartflag = false;
                                mActivity.get().onDrawSignClear();
                                mActivity.get().mkiccUsbReceiveCb.ResetTimer();
                            }
                        } else {
                            packetAnalyze();
                        }

                    }
                    break;
                case 1: // CTS change
                    if (mkiccUsbReceiveCb != null) {
                        mkiccUsbReceiveCb.CTSChange();
                    }
                    break;
                case 2: // DSR change
                    if (mkiccUsbReceiveCb != null) {
                        mkiccUsbReceiveCb.DSRChange();
                    }
                    break;
                case 3: // USB error
                    if (mkiccUsbReceiveCb != null) {
                        mkiccUsbReceiveCb.USBError();
                    }
                    break;
            }
        }
    }

    public int KReqCMD(int iHeader, int iIndex, int iTout, byte[] ReqData) {
        // Returned unchanged on every path, whether or not a packet was sent.
        int rc = -1;
        byte[] resPacketByte;

        String resPacket = "";
        // Cleared even when the port is not open, so the prefix is lost when nothing is sent.
        if (ed925_dummy) {
            ed925_dummy = false;
            resPacket += "aaff";
        }

        if (isOpen()) {
            // ReqData is passed as hex, with its length counted in hex characters; a null request
            // sends an empty payload.
            if (ReqData == null)
                resPacketByte = KiccModule.JNIsetPacketDataHex(iHeader, iIndex, iTout, "", 0, 0);
            else
                resPacketByte = KiccModule.JNIsetPacketDataHex(iHeader, iIndex, iTout, util.byteArrayToHex(ReqData), ReqData.length * 2, 0);
            // The native result is hex text; it is appended after any prefix and decoded to bytes
            // in one piece.
            resPacket += new String(resPacketByte);

            sendPacket(util.HexToByteArray(resPacket));
            util.setClearString(ReqData);
            util.setClearString(resPacketByte);
        }
        return rc;
    }

    public void KUsbReading(int iTrack2Len, String sTrack2data) {
        // Builds a 36-character request: "00", a 14-digit local timestamp, 9 digits of length, 8
        // characters of track data, and "212".
        String ReqData = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date());
        ReqData = "00" + ReqData;
        // last 9 digits of the track length, zero padded
        String lenData = "000000000" + iTrack2Len;
        // Example: "000000000" + 37 gives "00000000037", whose last nine characters are
        // "000000037"; a longer number keeps only its last nine digits.
        ReqData += lenData.substring(lenData.length() - 9);
        // last 8 characters of the track data, zero padded
        String trackData = "000000000" + sTrack2data;
        // Example: "1234" becomes "0000000001234" and then "00001234"; longer track data keeps
        // only its last 8 characters.
        ReqData += trackData.substring(trackData.length() - 8);

        // Goes out through KReqCMD with header 0xfb, index 0x11 and timeout 0x20, so it is sent
        // only while the port is open.
        KReqCMD(0xfb, 0x11, 0x20, (ReqData + "212").getBytes());
    }


    /**
     * The body is empty, so the send and receive traces that callers build are discarded.
     */
    private void showdebug(String str) {
    }
}
