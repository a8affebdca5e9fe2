/*
 * Converts an Android Bitmap into 1-bit monochrome data. Each conversion scales the input to
 * 128x64 or 128x32 and compares the blue byte of every pixel against 127. It then packs 8 pixels
 * per byte, leftmost pixel in the highest bit, building a per-row symbol string and reading it
 * back through dotcheck. The conversions differ in row order, in whether the bits are
 * XOR-inverted, and in whether a 62-byte BMP file header, info header and two-entry palette come
 * first. int2byte narrows the int buffer to bytes at the end; Image2Kiccbmp writes the bytes to a
 * file and the other conversions return them.
 */
package kr.co.zendero.sign;

import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;

public class KiccSaveBmp
{
	ImageView bmp_original;
	ImageView bmp_change;
	Button bt_change;

	// 128x64 1비트 bitmap으로 변환하여 파일로 저장한다. 성공 0, 실패 -1
	public static int Image2Kiccbmp(Bitmap bitmap, String file_path) {
		// Stays 0 unless opening or writing the file throws an IOException; a successful call
		// writes 1086 bytes for the 128x64 image.
		int result = 0;

        String test = "";
        // Filtered scaling fixes the size at 128x64 whatever the input's aspect ratio, so width
        // and height are these constants and every later size (16 bytes per row, 1024 data bytes)
        // follows from them.
        Bitmap bm = Bitmap.createScaledBitmap(bitmap, 128, 64, true);
        int width = bm.getWidth();
        int height = bm.getHeight();
        int sum = 0;
        int index = 0;
        // 1024 = 128*64/8: one int per 8 pixels, filled row by row, so row j occupies indices j*16
        // to j*16+15.
        int[] temp = new int[1024];
        // 이미지의 pixel값을 읽어 들인다.
        for (int j = 0; j < height; j++) {
            // Reset per row so the string index of a symbol equals its column; this relies on each
            // symbol being a single char.
            test = "";
            for (int k = 0; k < width; k++) {
                // getPixel returns a packed ARGB int, so the mask keeps only the blue byte; a pure
                // red pixel (blue 0) counts as dark, and white (blue 255) counts as light.
                int color = bm.getPixel(k, j) & 0xff;
                if (color > 127) { // 파란색 채널 값 비교
                    test += "○";
                } else {
                    test += "●";
                }
                // After every eighth column the last 8 symbols become one byte. Example: light,
                // six dark, light gives 128 + 1 = 129 (0x81).
                if ((k + 1) % 8 == 0) {

                    // l runs over the 8 columns just finished, k-7 to k; since each group starts
                    // at a multiple of 8, l % 8 is the bit position inside the byte.
                    for (int l = k - 8 + 1; l < (k + 1); l++) {
                        switch (l % 8) {
                            case 0:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 128;
                                break;
                            case 1:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 64;
                                break;
                            case 2:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 32;
                                break;
                            case 3:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 16;
                                break;
                            case 4:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 8;
                                break;
                            case 5:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 4;
                                break;
                            case 6:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 2;
                                break;
                            case 7:
                                sum = sum + dotcheck(test.substring(l, l + 1));
                                break;
                            default:
                                break;
                        }
                    }
                    temp[index] = sum;
                    index++;
                    // Cleared after storing, otherwise the next byte would be added on top of this
                    // one.
                    sum = 0;
                }
            }
        }

        int fileLen;
        int bfOffBits = 62;
        // 62 header bytes plus 1024 data bytes gives 1086, split below into four little-endian
        // bytes; int2byte later keeps only the low 8 bits of each, so 1086 = 0x43E becomes 0x3E,
        // 0x04, 0, 0.
        fileLen = bfOffBits + (width * height / 8);

        // 14-byte file header: the 'BM' signature, total file size, four reserved zero bytes and
        // the offset where pixel data starts.
        int[] bm_headerinfo = new int[]{
                0x42, 0x4D, fileLen, (fileLen >> 8), (fileLen >> 16), (fileLen >> 24),
                0x00, 0x00, 0x00, 0x00, bfOffBits, (bfOffBits >> 8), (bfOffBits >> 16), (bfOffBits >> 24)};

        int biSize = 0x28;
        int bcPlanes = 1;
        int bcBitCount = 1;
        // 40-byte info header: width 128, a positive height (which tells readers the rows are
        // stored bottom-up), 1 plane, 1 bit per pixel, no compression, image size 1024, the same
        // value in the horizontal and vertical resolution fields, and zero colors-used and
        // colors-important counts.
        int[] DIP_headerinfo = new int[]{
                biSize, 0, 0, 0,
                width, (width >> 8), (width >> 16), (width >> 24),
                height, (height >> 8), (height >> 16), (height >> 24),
                bcPlanes, (bcPlanes >> 8),
                bcBitCount, (bcBitCount >> 8),
                0, 0, 0, 0,
                width * height / 8, (width * height / 8) >> 8, (width * height / 8) >> 16, (width * height / 8) >> 24,
                0xc4, 0x0e, 0, 0, 0xc4,
                0x0e, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0};

        // Color palette
        int[] color_palette = new int[]{
                0x00, 0x00, 0x00, 0x00, 0xFF, 0xFF, 0xFF, 0x00};

        // Each row is 16 bytes, already a multiple of 4, so rows are copied whole with no padding;
        // source row l starts at temp[l*16].
        int[] reverse = new int[1024];
        int reversePos = 0;

        // BMP는 아래 행부터 저장한다.
        for (int l = 63; l >= 0; l--) {
            for (int m = 0; m < 16; m++) {
                reverse[reversePos++] = temp[(l * 16) + m];
            }
        }

        // 모든 data를 취합한다.
        int[] bmb = new int[bfOffBits + (width * height / 8) + ((width * height / 8) % 4)];
        // Array length is 62 + 1024 + (1024 % 4 = 0) = 1086; the three headers total 14 + 40 + 8 =
        // 62 bytes, so pixel data starts exactly at bfOffBits.
        System.arraycopy(bm_headerinfo, 0, bmb, 0, bm_headerinfo.length);
        System.arraycopy(DIP_headerinfo, 0, bmb, bm_headerinfo.length, DIP_headerinfo.length);
        // Palette entries are blue, green, red, reserved: index 0 is black and index 1 is white,
        // so a bit of 1 (a light pixel, as dotcheck returns 1 for it) is shown white.
        System.arraycopy(color_palette, 0, bmb, bm_headerinfo.length + DIP_headerinfo.length, color_palette.length);
        System.arraycopy(reverse, 0, bmb, bm_headerinfo.length + DIP_headerinfo.length + color_palette.length, reverse.length);

        // byte 배열로 변환한다.
        byte[] bmb1 = int2byte(bmb);
        // try-with-resources closes the stream whether the write succeeds or fails; the exception
        // is printed and reported only through the -1 return value.
        try (FileOutputStream outStream = new FileOutputStream(file_path)) {
            outStream.write(bmb1);
        } catch (IOException e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
	}

    // 전자서명 rawdata 변환, 헤더 없이 반전된 1024바이트
    public static byte[] Image2RawData1024(Bitmap bitmap) {
        // Packs pixels exactly as Image2Kiccbmp does, but keeps rows top-to-bottom, inverts every
        // byte and returns 1024 bytes with no header.
        String test = "";
        Bitmap bm = Bitmap.createScaledBitmap(bitmap, 128, 64, true);
        int width = bm.getWidth();
        int height = bm.getHeight();
        int sum = 0;
        int index = 0;
        int[] temp = new int[1024];

        // 이미지의 pixel값을 읽어 들인다.
        for (int j = 0; j < height; j++) {
            test = "";
            for (int k = 0; k < width; k++) {
                // Same blue-byte threshold as in Image2Kiccbmp: above 127 is light, otherwise
                // dark.
                int color = bm.getPixel(k, j) & 0xff;
                if (color > 127) { // 파란색 채널 값 비교
                    test += "○";
                } else {
                    test += "●";
                }
                if ((k + 1) % 8 == 0) {

                    for (int l = k - 8 + 1; l < (k + 1); l++) {
                        switch (l % 8) {
                            case 0:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 128;
                                break;
                            case 1:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 64;
                                break;
                            case 2:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 32;
                                break;
                            case 3:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 16;
                                break;
                            case 4:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 8;
                                break;
                            case 5:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 4;
                                break;
                            case 6:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 2;
                                break;
                            case 7:
                                sum = sum + dotcheck(test.substring(l, l + 1));
                                break;
                            default:
                                break;
                        }
                    }
                    // Row j again fills indices j*16 to j*16+15.
                    temp[index] = sum;
                    index++;
                    sum = 0;
                }
            }
        }

        int[] inverse = new int[1024];
        int inversePos = 0;

        // Rows are read in their original order, row 0 first, unlike the bottom-up copy in
        // Image2Kiccbmp.
        for (int l = 0; l < 64; l++) {
            for (int m = 0; m < 16; m++) {
                // XOR with 0xff flips all 8 bits, so a dark pixel becomes 1; the packed 0x81 from
                // the earlier example becomes 0x7E.
                inverse[inversePos++] = temp[(l * 16) + m] ^ 0xff;
            }
        }

        return int2byte(inverse);
    }

    // 전자서명 rawdata 변환, BMP 헤더 포함 1086바이트
    public static byte[] Image2RawData1086(Bitmap bitmap) {
        // Builds the same 62-byte header layout and 1024 data bytes as Image2Kiccbmp, but returns
        // them instead of writing a file, with rows kept top-to-bottom and every byte inverted.
        String test = "";
        Bitmap bm = Bitmap.createScaledBitmap(bitmap, 128, 64, true);
        int width = bm.getWidth();
        int height = bm.getHeight();
        int sum = 0;
        int index = 0;
        int[] temp = new int[1024];

        int bfOffBits = 62;
        // 16 bytes per row times 64 rows gives 1024.
        int bitmapSize = (width * height / 8);

        // Only the low two bytes of the file size and offset are computed and the upper two are
        // fixed at 0; 1086 and 62 both fit in 16 bits, so the fields are complete for this size.
        int[] bm_headerinfo = new int[]{
                0x42, 0x4D, bfOffBits + bitmapSize, (bfOffBits + bitmapSize) >> 8 , 0, 0,
                0x00, 0x00, 0x00, 0x00, bfOffBits, bfOffBits >> 8, 0, 0};

        int bcSize = 0x28;
        int bcPlane = 1;
        int bcBitCount = 1;

        // Width and height likewise fill only their low two bytes, enough for 128 and 64.
        int[] DIP_headerinfo = new int[]{
                bcSize, 0, 0, 0,
                width, width >> 8, 0, 0,
                height, height >> 8, 0, 0,
                bcPlane, bcPlane >> 8,
                bcBitCount, bcBitCount >> 8,
                0, 0, 0, 0,
                bitmapSize, bitmapSize >> 8, bitmapSize >> 16, bitmapSize >> 24,
                0xc4, 0x0e, 0, 0, 0xc4, 0x0e, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0};

        // Color palette
        int[] color_palette = new int[]{
                0x00, 0x00, 0x00, 0x00, 0xFF, 0xFF, 0xFF, 0x00};

        // 이미지의 pixel값을 읽어 들인다.
        for (int j = 0; j < height; j++) {
            test = "";
            for (int k = 0; k < width; k++) {
                int color = bm.getPixel(k, j) & 0xff;
                if (color > 127) { // 파란색 채널 값 비교
                    test += "○";
                } else {
                    test += "●";
                }
                if ((k + 1) % 8 == 0) {

                    for (int l = k - 8 + 1; l < (k + 1); l++) {
                        switch (l % 8) {
                            case 0:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 128;
                                break;
                            case 1:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 64;
                                break;
                            case 2:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 32;
                                break;
                            case 3:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 16;
                                break;
                            case 4:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 8;
                                break;
                            case 5:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 4;
                                break;
                            case 6:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 2;
                                break;
                            case 7:
                                sum = sum + dotcheck(test.substring(l, l + 1));
                                break;
                            default:
                                break;
                        }
                    }
                    temp[index] = sum;
                    index++;
                    sum = 0;
                }
            }
        }

        int[] hexReverse = new int[1024];
        int hexReversePos = 0;

        for (int l = 0; l < 64; l++) {
            for (int m = 0; m < 16; m++) {
                // After the XOR a dark pixel is bit 1, which the palette maps to index 1, the
                // white entry.
                hexReverse[hexReversePos++] = temp[(l * 16) + m] ^ 0xff;
            }
        }

        // 모든 data를 취합한다.
        int[] bmb = new int[bfOffBits + bitmapSize];
        // No padding term is added to the array length here; 62 + 1024 = 1086 fills it exactly.
        System.arraycopy(bm_headerinfo, 0, bmb, 0, bm_headerinfo.length);
        System.arraycopy(DIP_headerinfo, 0, bmb, bm_headerinfo.length, DIP_headerinfo.length);
        System.arraycopy(color_palette, 0, bmb, bm_headerinfo.length + DIP_headerinfo.length, color_palette.length);
        System.arraycopy(hexReverse, 0, bmb, bm_headerinfo.length + DIP_headerinfo.length + color_palette.length, hexReverse.length);


        return int2byte(bmb);
    }

    /**
     * Sign bitmap raw 데이터 변환 (128x32, 행 역순, 반전, 574바이트)
     */
    public static byte[] Image2RawData574Reverse(Bitmap bitmap) {
        // Same pipeline at 128x32: 512 data bytes, 62 + 512 = 574 bytes in total, rows written
        // bottom-up and every byte inverted.
        String test = "";
        Bitmap bm = Bitmap.createScaledBitmap(bitmap, 128, 32, true);
        int width = bm.getWidth();
        int height = bm.getHeight();
        int sum = 0;
        int index = 0;
        // 512 = 128*32/8, so row j occupies indices j*16 to j*16+15 for j from 0 to 31.
        int[] temp = new int[512];

        int bfOffBits = 62;
        // 128*32/8 = 512; the header fields built from it hold 574 and 512.
        int bitmapSize = (width * height / 8);

        int[] bm_headerinfo = new int[]{
                0x42, 0x4D, bfOffBits + bitmapSize, (bfOffBits + bitmapSize) >> 8, 0, 0,
                0x00, 0x00, 0x00, 0x00, bfOffBits, bfOffBits >> 8, 0, 0};

        int bcSize = 0x28;
        int bcPlane = 1;
        int bcBitCount = 1;

        int[] DIP_headerinfo = new int[]{
                bcSize, 0, 0, 0,
                width, width >> 8, 0, 0,
                height, height >> 8, 0, 0,
                bcPlane, bcPlane >> 8,
                bcBitCount, bcBitCount >> 8,
                0, 0, 0, 0,
                bitmapSize, bitmapSize >> 8, bitmapSize >> 16, bitmapSize >> 24,
                0xc4, 0x0e, 0, 0, 0xc4, 0x0e, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0};

        //Color palette
        int[] color_palette = new int[]{
                0x00, 0x00, 0x00, 0x00, 0xFF, 0xFF, 0xFF, 0x00};

        // 이미지의 pixel값을 읽어 들인다.
        for (int j = 0; j < height; j++) {
            test = "";
            for (int k = 0; k < width; k++) {
                int color = bm.getPixel(k, j) & 0xff;
                if (color > 127) { // 파란색 채널 값 비교
                    test += "○";
                } else {
                    test += "●";
                }
                if ((k + 1) % 8 == 0) {
                    for (int l = k - 8 + 1; l < (k + 1); l++) {
                        switch (l % 8) {
                            case 0:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 128;
                                break;
                            case 1:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 64;
                                break;
                            case 2:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 32;
                                break;
                            case 3:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 16;
                                break;
                            case 4:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 8;
                                break;
                            case 5:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 4;
                                break;
                            case 6:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 2;
                                break;
                            case 7:
                                sum = sum + dotcheck(test.substring(l, l + 1));
                                break;
                            default:
                                break;
                        }
                    }
                    temp[index] = sum;
                    index++;
                    sum = 0;
                }
            }
        }

        int[] hexReverse = new int[512];
        int hexReversePos = 0;

        // Row 31 is written first, matching the bottom-up order that the positive height in the
        // header declares.
        for (int l = 31; l >= 0; l--) {
            for (int m = 0; m < 16; m++) {
                hexReverse[hexReversePos++] = temp[(l * 16) + m] ^ 0xff;
            }
        }

        // 모든 data를 취합한다.
        int[] bmb = new int[bfOffBits + bitmapSize];
        System.arraycopy(bm_headerinfo, 0, bmb, 0, bm_headerinfo.length);
        System.arraycopy(DIP_headerinfo, 0, bmb, bm_headerinfo.length, DIP_headerinfo.length);
        System.arraycopy(color_palette, 0, bmb, bm_headerinfo.length + DIP_headerinfo.length, color_palette.length);
        System.arraycopy(hexReverse, 0, bmb, bm_headerinfo.length + DIP_headerinfo.length + color_palette.length, hexReverse.length);

        return int2byte(bmb);
    }

    /**
     * Sign bitmap raw 데이터 변환 (128x32, 행 역순, 574바이트)
     */
    public static byte[] Image2RawData574(Bitmap bitmap) {
        // Same as Image2RawData574Reverse except that the bytes are not inverted, so light pixels
        // stay 1 and map to the white palette entry.
        String test = "";
        Bitmap bm = Bitmap.createScaledBitmap(bitmap, 128, 32, true);
        int width = bm.getWidth();
        int height = bm.getHeight();
        int sum = 0;
        int index = 0;
        int[] temp = new int[512];

        int bfOffBits = 62;
        int bitmapSize = (width * height / 8);

        int[] bm_headerinfo = new int[]{
                0x42, 0x4D, bfOffBits + bitmapSize, (bfOffBits + bitmapSize) >> 8, 0, 0,
                0x00, 0x00, 0x00, 0x00, bfOffBits, bfOffBits >> 8, 0, 0};

        int bcSize = 0x28;
        int bcPlane = 1;
        int bcBitCount = 1;

        int[] DIP_headerinfo = new int[]{
                bcSize, 0, 0, 0,
                width, width >> 8, 0, 0,
                height, height >> 8, 0, 0,
                bcPlane, bcPlane >> 8,
                bcBitCount, bcBitCount >> 8,
                0, 0, 0, 0,
                bitmapSize, bitmapSize >> 8, bitmapSize >> 16, bitmapSize >> 24,
                0xc4, 0x0e, 0, 0, 0xc4, 0x0e, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0};

        //Color palette
        int[] color_palette = new int[]{
                0x00, 0x00, 0x00, 0x00, 0xFF, 0xFF, 0xFF, 0x00};

        // 이미지의 pixel값을 읽어 들인다.
        for (int j = 0; j < height; j++) {
            test = "";
            for (int k = 0; k < width; k++) {
                int color = bm.getPixel(k, j) & 0xff;
                if (color > 127) { // 파란색 채널 값 비교
                    test += "○";
                } else {
                    test += "●";
                }
                if ((k + 1) % 8 == 0) {
                    for (int l = k - 8 + 1; l < (k + 1); l++) {
                        switch (l % 8) {
                            case 0:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 128;
                                break;
                            case 1:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 64;
                                break;
                            case 2:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 32;
                                break;
                            case 3:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 16;
                                break;
                            case 4:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 8;
                                break;
                            case 5:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 4;
                                break;
                            case 6:
                                sum = sum + dotcheck(test.substring(l, l + 1)) * 2;
                                break;
                            case 7:
                                sum = sum + dotcheck(test.substring(l, l + 1));
                                break;
                            default:
                                break;
                        }
                    }
                    temp[index] = sum;
                    index++;
                    sum = 0;
                }
            }
        }

        int[] hexReverse = new int[512];
        int hexReversePos = 0;

        for (int l = 31; l >= 0; l--) {
            for (int m = 0; m < 16; m++) {
                // Copied without XOR; only the row order is reversed.
                hexReverse[hexReversePos++] = temp[(l * 16) + m];
            }
        }

        // 모든 data를 취합한다.
        int[] bmb = new int[bfOffBits + bitmapSize];
        System.arraycopy(bm_headerinfo, 0, bmb, 0, bm_headerinfo.length);
        System.arraycopy(DIP_headerinfo, 0, bmb, bm_headerinfo.length, DIP_headerinfo.length);
        System.arraycopy(color_palette, 0, bmb, bm_headerinfo.length + DIP_headerinfo.length, color_palette.length);
        System.arraycopy(hexReverse, 0, bmb, bm_headerinfo.length + DIP_headerinfo.length + color_palette.length, hexReverse.length);

        // Returns 14 + 40 + 8 header bytes followed by 512 data bytes, 574 in all.
        return int2byte(bmb);
    }

	/**
	 * Keeps the low 8 bits of each int, so larger values wrap (1086 becomes 0x3E) and 255 becomes
	 * the signed byte -1; the output has the same length as the input.
	 */
	public static byte[] int2byte(int[] src) {
		int srcLength = src.length;
        byte[] dst = new byte[srcLength];

        for (int i = 0; i < srcLength; i++) {
        	dst[i] = (byte) (src[i] & 0xFF);
        }
        return dst;
	}
	
	/**
	 * Returns 1 only for the light-pixel symbol and 0 for anything else, including the dark symbol
	 * or an empty string; a null argument throws NullPointerException.
	 */
	public static int dotcheck(String str) {
		return (str.equals("○")) ? 1 : 0;
	}
	
	public static String toHexString(byte[] b) {					//배열안의 각 바이트를 2자리 Hex 문자열로 변환하여 이어 붙인다.
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < b.length; ++i) {
			// OR-ing 0x100 forces three hex digits, and dropping the first leaves a zero-padded
			// lowercase pair: 0x0A gives "10a", then "0a". An empty array returns an empty string.
			buffer.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1));
		}

		return buffer.toString();
	}

}
