/*
 * Turns a bitmap into a 1-bit raster block prefixed by an 8-byte ESC/POS "GS v 0" header. The
 * source can be a file path, a content Uri or a drawable resource. Each path draws the image
 * through a greyscale colour matrix and then a threshold matrix, pads the width up to a multiple
 * of 16 pixels, and packs dark pixels most-significant-bit first into bytes, row by row. The
 * header then gives the width in bytes and the height in pixels, low byte first. Other helpers
 * render packed data as ●/○ text in a TextView, hex-encode byte arrays, and download images over
 * HTTP.
 */
package kr.co.zendero.easycarda;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ImageProcess {
    public ImageProcess() {
        asyncGettingBitmapFromUrl = new AsyncGettingBitmapFromUrl();
    }

    /**
     * Static, so each new ImageProcess replaces the one instance shared by all objects.
     */
    private static AsyncGettingBitmapFromUrl asyncGettingBitmapFromUrl;

    /**
     * Returns "$" followed by the hex of header plus raster. When the packed size is 0,
     * byteArrayToHex gets null and the result is the text "$null".
     */
    public static String getBitmap(String fpath) {
        /** bitmap 설정 **/
        // decode bitmap from file
        Bitmap bitmap = BitmapFactory.decodeFile(Uri.fromFile(new File(fpath)).getPath());
        // get size
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A fresh ARGB_8888 canvas of the source size receives both filtered draws.
        Bitmap resizedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // set new bitmap
        Canvas canvas = new Canvas(resizedBitmap);
        BitmapFactory.Options sOptions = new BitmapFactory.Options();
        sOptions.inScaled = false;
        Paint paint = new Paint();
        // The first draw writes a grey copy into resizedBitmap. Alpha passes through unchanged.
        paint.setColorFilter(new ColorMatrixColorFilter(createGreyMatrix()));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // The second draw maps grey g to 85*3*g − 32640 per channel. For example, g=100 gives
        // −7140, clamped to 0 (dark), and g=200 gives 18360, clamped to 255 (white).
        paint.setColorFilter(new ColorMatrixColorFilter(createThresholdMatrix(128)));
        canvas.drawBitmap(resizedBitmap, 0, 0, paint);

        int calWidth = width;
        // Pads the width to the next multiple of 16. For example, width 100 has remainder 4, so
        // calWidth is 112 and ROW is 14 bytes.
        int remainder = width % 16;
        if (remainder > 0) {
            calWidth = 16 - remainder + width;
        }

        int ROW = calWidth / 8;
        int HGT = height;
        int capacity = ROW * HGT;
        // Starts as all zero bits, so only dark pixels ever set a bit. Padding bits stay 0.
        byte[] ALL = new byte[capacity];
        for (int y = 0; y < HGT; y++) {
            for (int x = 0; x < calWidth; x++) {
                // Padding columns stay white; a red channel of 0 after thresholding marks a dark
                // dot, unless the pixel is fully transparent.
                int pix = (x < width) ? resizedBitmap.getPixel(x, y) : Color.WHITE;
                boolean bn = Color.red(pix) == 0 && Color.alpha(pix) > 0;
                // Pixel x sets bit (7 − x%8) of byte x/8 in its row. For example, x=10 sets 0x20
                // in byte 1.
                if (bn)
                    ALL[(ROW * y) + (x / 8)] |= calbyte(x % 8);
            }
        }

        byte[] aprint = null;

        // A zero-width or zero-height image leaves aprint null.
        if (capacity > 0) {
            aprint = new byte[8 + capacity];
            aprint[0] = 0x1D;
            aprint[1] = 0x76;
            aprint[2] = 0x30;
            // The fourth header byte is 0x33 here, while the other two builders use 0x30.
            aprint[3] = 0x33;

            // Takes byte 3 (lowest) then byte 2 of each big-endian int, giving xL xH yL yH. For
            // example, ROW=300 gives 0x2C then 0x01.
            System.arraycopy(intToByteArray(ROW), 3, aprint, 4, 1);
            System.arraycopy(intToByteArray(ROW), 2, aprint, 5, 1);
            System.arraycopy(intToByteArray(HGT), 3, aprint, 6, 1);
            System.arraycopy(intToByteArray(HGT), 2, aprint, 7, 1);

            System.arraycopy(ALL, 0, aprint, 8, capacity);
        }

        return "$"+byteArrayToHex(aprint);
    }

    /**
     * Returns the byte count written to output, 8 + ROW*height. It returns −1 on IOException while
     * loading, −2 on any other load error, −3 when the width exceeds 576 and −4 when the height
     * exceeds 110.
     */
    public int getBitmap(Context context, Uri fpath , byte[] output, TextView bitmapshow) {
        /** bitmap 설정 **/
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(),fpath);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }catch (Exception e){
            e.printStackTrace();
            return -2;
        }
        // get size
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // These limits cap the result at 8 + 72*110 = 7928 bytes, so an output array of that size
        // fits any accepted image.
        if(width>576){

            return -3;
        }

        if(height>110){

            return -4;
        }

        Bitmap resizedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // set new bitmap
        Canvas canvas = new Canvas(resizedBitmap);
        BitmapFactory.Options sOptions = new BitmapFactory.Options();
        sOptions.inScaled = false;
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(createGreyMatrix()));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        paint.setColorFilter(new ColorMatrixColorFilter(createThresholdMatrix(128)));
        canvas.drawBitmap(resizedBitmap, 0, 0, paint);

        int calWidth = width;
        int remainder = width % 16;
        if (remainder > 0) {
            calWidth = 16 - remainder + width;
        }

        int ROW = calWidth / 8;
        int HGT = height;
        int capacity = ROW * HGT;
        byte[] ALL = new byte[capacity];
        for (int y = 0; y < HGT; y++) {
            // Appends to whatever text bitmapshow already holds, one preview line per pixel row.
            if(y>0) bitmapshow.setText(bitmapshow.getText()+"\n");
            String sprt = "";
            for (int x = 0; x < calWidth; x++) {
                boolean bn = false;
                if(x<width){
                    int pix = resizedBitmap.getPixel(x, y);
                    int _R = Color.red(pix);
                    int _A = Color.alpha(pix);
                    if(_R==0 && _A>0) bn = true;
                }
                if (bn){
                    ALL[(ROW * y) + (x / 8)] |= calbyte(x % 8);
                    // Padding columns appear as ○, so each preview line is calWidth characters
                    // long.
                    sprt += "●";
                }else {
                    sprt += "○";
                }
            }
            bitmapshow.setText(bitmapshow.getText()+sprt);
        }
        byte[] aprint = null;
        if (capacity > 0) {
            aprint = new byte[8 + capacity];
            aprint[0] = 0x1D;
            aprint[1] = 0x76;
            aprint[2] = 0x30;
            aprint[3] = 0x30;

            System.arraycopy(intToByteArray(ROW), 3, aprint, 4, 1);
            System.arraycopy(intToByteArray(ROW), 2, aprint, 5, 1);
            System.arraycopy(intToByteArray(HGT), 3, aprint, 6, 1);
            System.arraycopy(intToByteArray(HGT), 2, aprint, 7, 1);

            System.arraycopy(ALL, 0, aprint, 8, capacity);
        }
        // output must hold at least 8 + capacity bytes. A zero-size image gives a null aprint
        // here.
        System.arraycopy(aprint, 0, output, 0, 8 + capacity);

        return 8+capacity;
    }


    /**
     * Same conversion for a drawable resource, returning header plus raster, or null when the
     * decoded image has zero area.
     */
    public byte[] getBitmap(Context context, int id) {

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap resizedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // set new bitmap
        Canvas canvas = new Canvas(resizedBitmap);
        BitmapFactory.Options sOptions = new BitmapFactory.Options();
        sOptions.inScaled = false;
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(createGreyMatrix()));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        paint.setColorFilter(new ColorMatrixColorFilter(createThresholdMatrix(128)));
        canvas.drawBitmap(resizedBitmap, 0, 0, paint);

        int calWidth = width;
        int remainder = width % 16;
        if (remainder > 0) {
            calWidth = 16 - remainder + width;
        }

        int ROW = calWidth / 8;
        int HGT = height;

        // Logs the byte width, the height and then the packed raster as hex at error level.
        Log.e("@@@@@@@@@", "ROW:" + ROW);
        Log.e("@@@@@@@@@", "HGT:" + HGT);

        int capacity = ROW * HGT;
        byte[] ALL = new byte[capacity];
        for (int y = 0; y < HGT; y++) {
            for (int x = 0; x < calWidth; x++) {
                boolean bn = false;

                if(x<width){
                    int pix = resizedBitmap.getPixel(x, y);
                    int _R = Color.red(pix);

                    if(_R==0 && Color.alpha(pix)>0) bn = true;
                }
                if (bn)
                    ALL[(ROW * y) + (x / 8)] |= calbyte(x % 8);
            }
        }

        Log.e("@@@@@@@@@", toHexString(ALL));


        byte[] aprint = null;
        if (capacity > 0) {
            aprint = new byte[8 + capacity];
            aprint[0] = 0x1D;
            aprint[1] = 0x76;
            aprint[2] = 0x30;
            aprint[3] = 0x30;

            System.arraycopy(intToByteArray(ROW), 3, aprint, 4, 1);
            System.arraycopy(intToByteArray(ROW), 2, aprint, 5, 1);
            System.arraycopy(intToByteArray(HGT), 3, aprint, 6, 1);
            System.arraycopy(intToByteArray(HGT), 2, aprint, 7, 1);

            System.arraycopy(ALL, 0, aprint, 8, capacity);
        }
        return aprint;
    }

    /**
     * ByteBuffer writes big-endian by default, so index 3 of the result is the lowest byte and
     * index 2 the next one.
     */
    private static byte[] intToByteArray(int value) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(value);
        bb.order(ByteOrder.BIG_ENDIAN);
        return bb.array();
    }


    private String toHexString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) keeps the last two. For
            // example, 0x0A gives "10a", then "0a".
            sb.append(Integer.toHexString((b[i] & 0xFF) + 0x100).substring(1));

        }
        return sb.toString();
    }

    /**
     * Each of R, G and B becomes the same weighted sum 0.2989R + 0.5870G + 0.1140B, and alpha is
     * copied unchanged.
     */
    public static ColorMatrix createGreyMatrix() {
        float[] matrix = {  0.2989f, 0.5870f, 0.1140f, 0, 0,
                0.2989f, 0.5870f, 0.1140f, 0, 0,
                0.2989f, 0.5870f, 0.1140f, 0, 0,
                        0, 0, 0, 1, 0,};
        return new ColorMatrix(matrix);
    }

    /**
     * The output scale 85*3 = 255 with offset −255*threshold sends grey values at or below
     * threshold to 0 and those above it to 255 after clamping.
     */
    public static ColorMatrix createThresholdMatrix(int threshold) {
        int clr = 85;

        float[] matrix = {

                clr, clr, clr, 0, -255 * threshold,
                clr, clr, clr, 0, -255 * threshold,
                clr, clr, clr, 0, -255 * threshold,
                0, 0, 0, 1, 0};
        return new ColorMatrix(matrix);
    }

    /**
     * Downloads the first URL argument off the main thread. The result is only printed.
     */
    private class AsyncGettingBitmapFromUrl extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            System.out.println("doInBackground");
            return downloadImage(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            System.out.println("bitmap" + result);
        }
    }

    /**
     * Returns null when the connection or read throws IOException, or when the stream cannot be
     * decoded. The options object is not passed to the decoder.
     */
    private Bitmap downloadImage(String urlString) {
        Bitmap bitmap = null;
        BitmapFactory.Options sOptions = new BitmapFactory.Options();
        sOptions.inSampleSize = 1;
        try {
            bitmap = BitmapFactory.decodeStream(new URL(urlString).openConnection().getInputStream());
        } catch (IOException e1) {
            e1.printStackTrace();
            System.out.println("downloadImage" + e1.toString());
        }
        return bitmap;
    }


    /**
     * Gives the response stream only for HTTP 200. Other codes and errors after the connection
     * opens give null, while errors building the URL or opening the connection are thrown.
     */
    private InputStream getHttpConnection(String urlString)
            throws IOException {
        InputStream stream = null;
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();

        try {
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();

            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                stream = httpConnection.getInputStream();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("downloadImage" + ex.toString());
        }
        return stream;
    }

    /**
     * width is bytes per row. Row y is bytes [y*width, (y+1)*width), hex-encoded, and each hex
     * digit expands to four dots, so byte 0xA5 renders as ●○●○○●○●. Lines are appended to showtv's
     * current text.
     */
    public void loadPrtData(byte[] prt,int width,int height,TextView showtv){
        for (int y = 0; y < height; y++) {
            String ROW = byteArrayToHex(Arrays.copyOfRange(prt, y*width, (y+1)*width));
            String sprt = "";
            for (int i = 0; i < ROW.length(); i++) {
                sprt += getDot(ROW.substring(i, i + 1));
            }
            if(y<height-1) sprt+="\n";
            showtv.setText(showtv.getText()+sprt);
        }
    }

    /**
     * Accepts one hex digit in either case and returns its four bits as dots, high bit first. Any
     * other string gives "".
     */
    public String getDot(String shex) {
        switch (shex.toLowerCase()) {
            case "0":
                return "○○○○";
            case "1":
                return "○○○●";
            case "2":
                return "○○●○";
            case "3":
                return "○○●●";
            case "4":
                return "○●○○";
            case "5":
                return "○●○●";
            case "6":
                return "○●●○";
            case "7":
                return "○●●●";
            case "8":
                return "●○○○";
            case "9":
                return "●○○●";
            case "a":
                return "●○●○";
            case "b":
                return "●○●●";
            case "c":
                return "●●○○";
            case "d":
                return "●●○●";
            case "e":
                return "●●●○";
            case "f":
                return "●●●●";
        }
        return "";
    }
    /**
     * Returns null for a null or empty array. Otherwise each byte becomes two lowercase hex
     * digits: 0x05 becomes "05" and 0xAB becomes "ab" from "0ab".
     */
    public static String byteArrayToHex(byte[] ba) {
        if (ba == null || ba.length == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;
        for (int x = 0; x < ba.length; x++) {
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

            sb.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return sb.toString();
    }

    /**
     * Maps a bit position 0–7 to its mask, with 0 as the leftmost bit (0x80). Any other value
     * gives 0.
     */
    private static byte calbyte(int i) {
        byte a = 0;
        if (i == 0) {
            a = (byte) 0x80;
        } else if (i == 1) {
            a = 0x40;
        } else if (i == 2) {
            a = 0x20;
        } else if (i == 3) {
            a = 0x10;
        } else if (i == 4) {
            a = 0x08;
        } else if (i == 5) {
            a = 0x04;
        } else if (i == 6) {
            a = 0x02;
        } else if (i == 7) {
            a = 0x01;
        }
        return a;
    }
}
