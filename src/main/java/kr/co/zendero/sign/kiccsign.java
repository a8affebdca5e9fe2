/*
 * Converts monochrome signature bitmaps (128x64 or 128x32 BMP) into an encrypted sign-data record
 * and back. Encoders validate the header with check_BMP and build a 32-byte seed from caller text,
 * or from fixed digits plus the clock. Make_DSCSignKeyDES turns the seed into a DES key, the
 * pixels are repacked into 8-byte column blocks, and EncryptDSCDK or EncryptDSCDJ keeps only the
 * non-empty blocks behind a presence bitmap and checksum. The public wrappers prepend a prefix,
 * the seed, filler and a four-digit length. Decoding reverses this, optionally run-length
 * expanding a "DZ" payload first. The static encsignsize carries each encrypted length from
 * encryptor to caller.
 */
package kr.co.zendero.sign;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kr.co.zendero.common.Util;

public class kiccsign {

	/**
	 * Length in bytes of the last payload built by EncryptDSCDK or EncryptDSCDJ. Each encoder
	 * resets it to 0 first, so a value still 0 afterwards means nothing was encrypted. Being
	 * static, it is shared by every concurrent call.
	 */
	private static int encsignsize=0;

	// Decodes hex sign data and writes the resulting BMP to output_file
	public static int Kicc_SignData2BmpN(String signData, int index, String output_file) {
		// NBytes comes from the caller's index, not from signData itself. It is read as the hex
		// character count, including a leading "$" when present, so index 601 with "$" gives
		// (601-1)/2 = 300 bytes. The method returns 0 once the BMP is written, and -1 for empty
		// input, short records, unknown tags, failed checks or write errors.
		int NBytes = 0;
		byte[] DZBuff = null;
		byte[] SendBuf = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;

		if(signData.length()>0){
			if(signData.substring(0, 1).equals("$")) {
				signData = signData.substring(1);
				NBytes = (index-1)/2;
			} else {
				NBytes = index/2;
			}

			SendBuf = new byte[NBytes];
			Arrays.fill(SendBuf, (byte) 0);
			// Arrays.copyOfRange zero-fills any range that runs past the end of DZBuff, so an
			// index larger than the string gives trailing zero bytes rather than an error.
			DZBuff = HexToByteArray(signData);
			
			byte[] mid = null;
			byte[] dk = null;
			byte[] pdz = null;
			// Record layout written by the encoders: 3 prefix bytes, the 32-byte seed at 3..35, 20
			// filler bytes, 2 length bytes from the four decimal digits, and the tagged payload
			// from byte 57. A record of 36 to 57 bytes therefore holds a seed but no payload and
			// ends in -1.
			if (NBytes > 35 ) {
				// These bytes are the seed text the encoder used, so handing them to the
				// decryptors rebuilds the same DES key.
				mid = Arrays.copyOfRange(DZBuff, 3, 35); //Random 32Byte 자름
				SendBuf = null;
				if (NBytes > 57 ) {
					dk = Arrays.copyOfRange( DZBuff, 57, NBytes);
					
					// A "DZ" payload is run-length packed, and after expansion it must itself
					// start with "DK" or "DJ". NBytes is recomputed as 57 plus the expanded length
					// because the decryptors check their block reads against it.
					if (dk[0] == (byte) 'D' && dk[1] == 'Z') {
						pdz = Arrays.copyOfRange( dk,  2, dk.length);
						dk = DecryptDSCDZ(pdz, pdz.length);
						NBytes = 57+dk.length;
					}
					
					// The tag picks the format: "DK" for 128x64 images, "DJ" for 128x32. Any other
					// tag leaves SendBuf null.
					if ((dk[0] == (byte) 'D' && dk[1] == 'K')) {
						SendBuf = DecryptDSCDK(mid, dk, NBytes);
					} else if (dk[0] == (byte) 'D' && dk[1] == 'J') {
						SendBuf = DecryptDSCDJ(mid, dk, NBytes);
					}
				}
				
				if (SendBuf == null) {
					return -1;
				}
			
				// FileOutputStream truncates an existing file at output_file before the BMP bytes
				// are written.
				try {
					fos = new FileOutputStream(output_file);
					bos = new BufferedOutputStream(fos);
					bos.write(SendBuf, 0, SendBuf.length);
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				} finally {
					try {
						bos.close();
						bis.close();
					} catch (Exception ee) {
						// close errors are ignored
					}
				}
			}
			// Sign data of 35 bytes or less holds no image, and nothing is written.
			return NBytes > 35 ? 0 : -1;
		}
		return -1;
	}

	
	/**
	 * Builds the hex record from a BMP file, using signData as the seed text, so the caller's text
	 * decides the key. The result is "$", the prefix, 64 hex seed characters, 40 filler
	 * characters, 4 decimal digits and the payload hex. A 64x32 image passes check_BMP with code 2
	 * but reaches no encryptor, so it yields an empty string.
	 */
	public static String Kicc_Bmp2SignDataN(String signData, String input_file) throws Exception {
		StringBuilder sb = new StringBuilder();
		int ret;
		String errMsg;
		byte[] DZBuff = null;
		byte[] random20 = new byte[40];

		File file = new File(input_file);
		if (!file.exists()) {
			throw new Exception("Error(-1) : File Not Exist");
		}

		// The whole file goes into one buffer sized by its length. check_BMP reads header bytes up
		// to offset 28, so a shorter file raises an index exception instead of a coded error.
		int size = (int) file.length();
		DZBuff = new byte[size];

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(input_file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		try {
			fis.read(DZBuff, 0, size);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (fis != null) {
			ret = check_BMP(DZBuff);
			// Maps check_BMP's negative codes to messages. A non-negative code leaves errMsg empty
			// and is not thrown.
			switch (ret) {
			case -21:
				errMsg = "Not BMP Format";
				break;
			case -22:
				errMsg = "Not 1bit Image";
				break;
			case -23:
				errMsg = "Error Format";
				break;
			case -24:
				errMsg = "Unsupported Size(Only 1086bytes)";
				break;
			case -25:
				errMsg = "Unsupportes Width(Only 128px)";
				break;
			case -26:
				errMsg = "Unsupportes Height(Only 64px)";
				break;
			default:
				errMsg = "";

			}
			if (ret < 0) {
				fis.close();
				throw new Exception("Error(" + ret + ") : " + errMsg);
			}
			encsignsize=0;
			byte[] EncData;
			if(signData==null) signData="";

			// Pads with spaces to 32 characters, so "ABC" becomes "ABC" plus 29 spaces. A longer
			// string is not cut here, but only its first 32 bytes are copied.
			if (signData.length()<32) {
				signData = signData+"                                ";
				signData = signData.substring(0, 32);
			}
			// random20 has 40 bytes, yet only the first 32 feed the key and the record.
			System.arraycopy(signData.getBytes(), 0, random20, 0, 32);
			if (ret == 0) {
				// Only 1086-byte and 574-byte images reach this point with code 0, so 942 splits
				// them: 1086 goes to the DK format and 574 to DJ.
				if (DZBuff.length >= 942) {
					EncData = EncryptDSCDK(random20, DZBuff);
				} else {
					EncData = EncryptDSCDJ(random20, DZBuff);
				}
				if (encsignsize > 0) {
					// The 32 seed bytes become 64 hex characters, which the decoder reads back as
					// bytes 3..35.
					sb.append("$1D4750"+byteArrayToHex(random20).toUpperCase().substring(0, 64));
					sb.append("2020202020202020202020202020202020202020");
					// The length is written as four decimal digits that later hex-decode into two
					// bytes. For example, encsignsize 94 gives "0094", that is bytes 0x00 0x94.
					// The largest DK payload, 22 + 128*8 = 1046, still fits in four digits.
					sb.append(String.format("%04d", encsignsize).substring(0, 4));
					// EncData is exactly encsignsize bytes long, so this keeps its full hex.
					sb.append(byteArrayToHex(EncData).toUpperCase().substring(0, encsignsize*2));
				}
			}	
		}

		try {
			fis.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Works like the two-argument form, but the seed is generated: eight fixed digits, then the
	 * current time formatted as 24 digits. Compress therefore sees only digit characters, and the
	 * key varies with the time of the call.
	 */
	public static String Kicc_Bmp2SignDataN(String input_file) throws Exception {
		StringBuilder sb = new StringBuilder();
		int ret;
		String errMsg;
		byte[] DZBuff = null;
		byte[] random20 = new byte[40];

		File file = new File(input_file);
		if (!file.exists()) {
			throw new Exception("Error(-1) : File Not Exist");
		}

		int size = (int) file.length();
		DZBuff = new byte[size];

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(input_file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		try {
			fis.read(DZBuff, 0, size);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (fis != null) {
			ret = check_BMP(DZBuff);
			switch (ret) {
			case -21:
				errMsg = "Not BMP Format";
				break;
			case -22:
				errMsg = "Not 1bit Image";
				break;
			case -23:
				errMsg = "Error Format";
				break;
			case -24:
				errMsg = "Unsupported Size(Only 1086bytes)";
				break;
			case -25:
				errMsg = "Unsupportes Width(Only 128px)";
				break;
			case -26:
				errMsg = "Unsupportes Height(Only 64px)";
				break;
			default:
				errMsg = "";

			}
			if (ret < 0) {
				fis.close();
				throw new Exception("Error(" + ret + ") : " + errMsg);
			}
			encsignsize=0;
			byte[] EncData;

			// 키 시드: 고정값 8자리 + 현재 시각 24자리
			long mSeconds = System.currentTimeMillis();
			// Every field in this pattern is numeric, so the result is 24 digit characters that
			// fill random20[8..32).
			DateFormat mSimpleDateFormat= new SimpleDateFormat("yymmddhhmmssyymmddhhmmss");
			String mDate =mSimpleDateFormat.format(new Date(mSeconds));
			
			System.arraycopy("99999999".getBytes(), 0, random20, 0, 8);
			System.arraycopy(mDate.getBytes(), 0, random20, 8, 24);
			if (ret == 0) {
				if (DZBuff.length >= 942) {
					EncData = EncryptDSCDK(random20, DZBuff);
				} else {
					EncData = EncryptDSCDJ(random20, DZBuff);
				}
				if (encsignsize > 0) {
					sb.append("$1D4750"+byteArrayToHex(random20).toUpperCase().substring(0, 64));
					sb.append("2020202020202020202020202020202020202020");
					sb.append(String.format("%04d", encsignsize).substring(0, 4));
					sb.append(byteArrayToHex(EncData).toUpperCase().substring(0, encsignsize*2));
				}
			}	
		}

		try {
			fis.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Returns the record as raw bytes without the "$" by hex-decoding the same string. Only
	 * 1086-byte images reach an encryptor here, so a valid 574-byte image leaves encsignsize at 0
	 * and returns null.
	 */
	public static byte[] Kicc_Bmp2SignDataN_byte(String input_file) throws Exception {
		StringBuilder sb = new StringBuilder();
		int ret;
		String errMsg;
		byte[] DZBuff = null;
		byte[] random20 = new byte[40];
		byte[] SignBuff = null;

		File file = new File(input_file);
		if (!file.exists()) {
			throw new Exception("Error(-1) : File Not Exist");
		}

		int size = (int) file.length();
		DZBuff = new byte[size];

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(input_file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		try {
			fis.read(DZBuff, 0, size);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (fis != null) {
			ret = check_BMP(DZBuff);
			switch (ret) {
			case -21:
				errMsg = "Not BMP Format";
				break;
			case -22:
				errMsg = "Not 1bit Image";
				break;
			case -23:
				errMsg = "Error Format";
				break;
			case -24:
				errMsg = "Unsupported Size(Only 1086bytes)";
				break;
			case -25:
				errMsg = "Unsupportes Width(Only 128px)";
				break;
			case -26:
				errMsg = "Unsupportes Height(Only 64px)";
				break;
			default:
				errMsg = "";

			}
			if (ret < 0) {
				fis.close();
				throw new Exception("Error(" + ret + ") : " + errMsg);
			}
			encsignsize=0;
			byte[] EncData = null;

			// 키 시드: 고정값 8자리 + 현재 시각 24자리
			long mSeconds = System.currentTimeMillis();
			DateFormat mSimpleDateFormat= new SimpleDateFormat("yymmddhhmmssyymmddhhmmss");
			String mDate =mSimpleDateFormat.format(new Date(mSeconds));
			
			System.arraycopy("99999999".getBytes(), 0, random20, 0, 8);
			System.arraycopy(mDate.getBytes(), 0, random20, 8, 24);
			if (ret == 0) {
				// There is no DJ branch, so for smaller images EncData stays null and the
				// encsignsize test below skips the output.
				if (DZBuff.length >= 942) {
					EncData = EncryptDSCDK(random20, DZBuff);
				} 
				if (encsignsize > 0) {
					sb.append("1D4750"+byteArrayToHex(random20).toUpperCase().substring(0, 64));
					sb.append("2020202020202020202020202020202020202020");
					sb.append(String.format("%04d", encsignsize).substring(0, 4));
					sb.append(byteArrayToHex(EncData).toUpperCase().substring(0, encsignsize*2));
					// Hex-decoding also turns the four length digits into two bytes, matching the
					// layout Kicc_SignData2BmpN reads.
					SignBuff = HexToByteArray(sb.toString());
				}
			}	
		}

		try {
			fis.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return SignBuff;
	}
	
	/**
	 * Same encoding as the one-argument file form, but it takes BMP file bytes already in memory.
	 * It throws for null or empty input before check_BMP reads the header.
	 */
	public static String Kicc_BmpRowData2SignDataN(byte[] rowData) throws Exception {
		StringBuilder sb = new StringBuilder();
		int dwret;
		String errMsg;
		byte[] DZBuff = null;
		byte[] random20 = new byte[40];

		Util ut = new Util();

		if (rowData == null) {
			throw new Exception("Error(-2) : BmpRowData is Null");
		}
		
		DZBuff = rowData;
		
		int size = DZBuff.length;
		if (size == 0) {
			throw new Exception("Error(-3) : BmpRowData is 0");
		}
		dwret = check_BMP(DZBuff);
		switch (dwret) {
		case -21:
			errMsg = "Not BMP Format";
			break;
		case -22:
			errMsg = "Not 1bit Image";
			break;
		case -23:
			errMsg = "Error Format";
			break;
		case -24:
			errMsg = "Unsupported Size(Only 1086bytes)";
			break;
		case -25:
			errMsg = "Unsupportes Width(Only 128px)";
			break;
		case -26:
			errMsg = "Unsupportes Height(Only 64px)";
			break;
		default:
			errMsg = "";

		}
		if (dwret < 0) {
			throw new Exception("Error(" + dwret + ") : " + errMsg);
		}
		encsignsize=0;
		byte[] EncData;

		// 키 시드: 고정값 8자리 + 현재 시각 24자리
		long mSeconds = System.currentTimeMillis();
		DateFormat mSimpleDateFormat= new SimpleDateFormat("yymmddhhmmssyymmddhhmmss");
		String mDate =mSimpleDateFormat.format(new Date(mSeconds));
		
		System.arraycopy("99999999".getBytes(), 0, random20, 0, 8);
		System.arraycopy(mDate.getBytes(), 0, random20, 8, 24);
		if (dwret == 0) {
			if (DZBuff.length >= 942) {
				EncData = EncryptDSCDK(random20, DZBuff);
			} else {
				EncData = EncryptDSCDJ(random20, DZBuff);
			}
			if (encsignsize > 0) {
				sb.append("$1D4750"+byteArrayToHex(random20).toUpperCase().substring(0, 64));
				sb.append("2020202020202020202020202020202020202020");
				sb.append(String.format("%04d", encsignsize).substring(0, 4));
				sb.append(byteArrayToHex(EncData).toUpperCase().substring(0, encsignsize*2));
			}
		}			
		return sb.toString();
	}

	/**
	 * Byte-array counterpart of Kicc_BmpRowData2SignDataN, without the "$". As in
	 * Kicc_Bmp2SignDataN_byte, only 1086-byte images produce output, and any other image that
	 * passes check_BMP returns null.
	 */
	public static byte[] Kicc_BmpRowData2SignDataN_byte(byte[] rowData) throws Exception {
		StringBuilder sb = new StringBuilder();
		int dwret;
		String errMsg;
		byte[] DZBuff = null;
		byte[] random20 = new byte[40];

		if (rowData == null) {
			throw new Exception("Error(-2) : BmpRowData is Null");
		}
		
		DZBuff = rowData;
		
		int size = DZBuff.length;
		if (size == 0) {
			throw new Exception("Error(-3) : BmpRowData is 0");
		}
		dwret = check_BMP(DZBuff);
		switch (dwret) {
		case -21:
			errMsg = "Not BMP Format";
			break;
		case -22:
			errMsg = "Not 1bit Image";
			break;
		case -23:
			errMsg = "Error Format";
			break;
		case -24:
			errMsg = "Unsupported Size(Only 1086bytes)";
			break;
		case -25:
			errMsg = "Unsupportes Width(Only 128px)";
			break;
		case -26:
			errMsg = "Unsupportes Height(Only 64px)";
			break;
		default:
			errMsg = "";

		}
		if (dwret < 0) {
			throw new Exception("Error(" + dwret + ") : " + errMsg);
		}
		encsignsize=0;
		byte[] EncData = null;

		// 키 시드: 고정값 8자리 + 현재 시각 24자리
		long mSeconds = System.currentTimeMillis();
		DateFormat mSimpleDateFormat= new SimpleDateFormat("yymmddhhmmssyymmddhhmmss");
		String mDate =mSimpleDateFormat.format(new Date(mSeconds));
		
		System.arraycopy("99999999".getBytes(), 0, random20, 0, 8);
		System.arraycopy(mDate.getBytes(), 0, random20, 8, 24);
		if (dwret == 0) {
			if (DZBuff.length >= 942) {
				EncData = EncryptDSCDK(random20, DZBuff);
			}
			if (encsignsize > 0) {
				sb.append("1D4750"+byteArrayToHex(random20).toUpperCase().substring(0, 64));
				sb.append("2020202020202020202020202020202020202020");
				sb.append(String.format("%04d", encsignsize).substring(0, 4));
				sb.append(byteArrayToHex(EncData).toUpperCase().substring(0, encsignsize*2));
				return HexToByteArray(sb.toString());
			}
		}			
		return null;
	}
	
	/**
	 * Decrypts a "DJ" payload into a 128x32 BMP. The payload holds 4 check bytes at 2..6, a
	 * DES-encrypted 8-byte presence map at 6..14, and then one 8-byte block per set bit from 14.
	 * nEncLen is the caller's NBytes, and block reads are checked against it. The method returns
	 * null when the check fails or a block would pass nEncLen.
	 */
	private static byte[] DecryptDSCDJ(byte[] PRand, byte[] EncDataBuff, int nEncLen) {

		int i, flen;
		byte   signmask;			//Decrypt
		byte   ck[] = new byte[9];
		byte   DH[]= new byte[16];
		byte[] Sin = new byte[64*64];
		byte   PRandEnc[]= new byte[16];
		byte   NewTDES[]= new byte[1024];
		int bu;

		PRandEnc = Make_DSCSignKeyDES(PRand);
	
		for (i = 0; i < 4; i++)
			ck[i] = EncDataBuff[i + 2];

		System.arraycopy(des_dec(Arrays.copyOfRange(EncDataBuff,6, 6+8), PRandEnc), 0, DH, 0, 8);

		try {
			flen = 0;
			
			// flen counts the set bits of DH, which is the number of stored blocks. For example,
			// map bytes 0x03 and 0x80 give flen 3.
			for (i = 0; i < 8; i++)		// DH 길이만큼
			{
				signmask = (byte) 0x1;
				for (bu = 0; bu < 8; bu++) {
					if ((((DH[i] & signmask) >> bu) & 0x01) == 1)
						flen++;
					signmask <<= 1;
				}
			}
		
			// Rebuilds the checksum the way the encoder did: start from the decrypted map and XOR
			// in every stored block. Bytes 4..8 of its DES encryption must equal the four check
			// bytes, so a different seed or altered blocks return null.
			byte[] temp2 = Arrays.copyOfRange(DH,0,8);
			
			for(  int i1 = 0; i1 < flen; i1++ ) {
				 if( i1*8+14+8 > nEncLen ) 
					 return null;

				 NewTDES = Arrays.copyOfRange(EncDataBuff,6+8+i1*8, 6+8+i1*8+8);
				
				 for( int  k = 0; k < 8; k++ ) {
					 temp2[k]^=NewTDES[k]; 
				 }
			}
	
			byte[] temp3 = des_enc(temp2,PRandEnc);
			for( int i1 = 0; i1 < 4; i1++ ) {
				 if( ck[i1] != temp3[i1+4] ) 
					 return null;
			}
		} 
		catch (Exception e) {
		      return null;
		}

		int j = 0;
		int k = 0;
		bu = 0;

		// Expands the map back to 64 blocks, most significant bit first. A clear bit gives eight
		// zero bytes and a set bit gives the next stored block, for 512 bytes in all for Sign2Bmp.
		for( int i1 = 0; i1 < 8; i1++ ) {
			signmask  = (byte) 0x80;
			for(int i2 = 0; i2 < 8; i2++) {
				if((((DH[i1] & signmask)>>(7-i2)) &0x1)==0) {
					k = 0;
					while( k < 8) {
						Sin[j] = 0;
						j++; k++;
					}
				}else {
					 if( (bu+1)*8+14>nEncLen )
						 return null;
				 
					 System.arraycopy(EncDataBuff, (bu*8)+14, Sin,j,8);					 
					 j+=8;
					 bu++;
				}
				// signmask is a byte, so shifting 0x80 right fills in ones (0xC0, 0xE0, ...). The
				// test still works because it shifts by 7-i2 and keeps only the low bit, which is
				// bit 7-i2 of DH[i1].
				signmask  >>= 1;
			}
		}
		return Sign2Bmp(Sin);
	}

	/**
	 * Encrypts a 128x32 bitmap into a "DJ" payload: "DJ", 4 check bytes, the encrypted presence
	 * map (8 bytes), then the kept blocks. encsignsize becomes 14 plus the kept bytes, so 10
	 * non-empty blocks give 94.
	 */
	private static byte[] EncryptDSCDJ(byte[] PRand, byte[] bmpBuff) {

		byte   DH[]= new byte[16];
		byte   CH[]= new byte[4];
		byte   Sin[]= new byte[512];
		byte   SendSignBuf[]= new byte[1024];
		byte   skey[]= new byte[8];
		byte   prk[]= new byte[8];
		byte   CheckNullBuff[]= {0, 0, 0, 0, 0, 0, 0, 0};
		byte   BitMask[]= {(byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
		byte[] PRandEnc = Make_DSCSignKeyDES(PRand);
		int i, j, bu;

		// BMP2Sign yields 512 bytes, read here as 64 blocks of 8, where each byte is one 8-pixel
		// column.
		System.arraycopy(BMP2Sign(bmpBuff), 0, Sin, 0, 512);

		// only non-empty 8-byte blocks are kept; DH marks which ones
		bu = 0;
		for (i = 0; i < 64; i++) {
			byte[] ChkNullBuff = Arrays.copyOfRange(Sin, i * 8, i * 8 + 8);
			Util ut = new Util();
			// A block is kept when its hex differs from the all-zero hex, that is, when any of its
			// bytes is non-zero. Block i sets bit 7-(i%8) of DH[i/8].
			if (!ChkNullBuff.equals(CheckNullBuff) && !ut.byteArrayToHex(CheckNullBuff).equals(ut.byteArrayToHex(ChkNullBuff))) {
				DH[i / 8] |= BitMask[i % 8];
				System.arraycopy(ChkNullBuff, 0, SendSignBuf, bu, 8);
				bu += 8;
			}
		}

		// SignData holds the bu kept bytes followed by eight zero bytes from the unused tail of
		// SendSignBuf. Only the first bu go into the output.
		byte[] SignData = new byte[bu + 8];
		System.arraycopy(SendSignBuf, 0, SignData, 0, bu + 8);
		// The check key starts from the map and has every kept block XORed into it. Bytes 4..8 of
		// its encryption become the check value that DecryptDSCDJ compares.
		System.arraycopy(DH, 0, skey, 0, 8);
		for (i = 0; i < bu / 8; i++) {
			System.arraycopy(skey, 0, prk, 0, 8);
			for (j = 0; j < 8; j++) {
				skey[j] = (byte) (prk[j] ^ SignData[i * 8 + j]);
			}
		}
		System.arraycopy(des_enc(skey, PRandEnc), 4, CH, 0, 4);
		// des_enc keeps only the first 8 output bytes, which under ECB depend only on DH[0..8),
		// the half this format uses.
		byte[] temp = des_enc(DH, PRandEnc);

		byte[] ret = new byte[bu + 14];
		System.arraycopy("DJ".getBytes(), 0, ret, 0, 2);
		System.arraycopy(CH, 0, ret, 2, 4);
		System.arraycopy(temp, 0, ret, 6, 8);
		System.arraycopy(SignData, 0, ret, 14, bu);
		encsignsize = 14 + bu;
		return ret;
	}
	
	
	/**
	 * Encrypts a 128x64 bitmap into a "DK" payload: "DK", 4 check bytes, and the two 8-byte halves
	 * of a 16-byte presence map, each DES-encrypted into 6..14 and 14..22. The kept blocks follow
	 * from offset 22, and encsignsize becomes 22 plus 8 per kept block.
	 */
	private static byte[] EncryptDSCDK(byte[] PRand, byte[] bmpBuff) {

		byte   signmask; //Encrypt
		byte[]   bmpAll;
		byte   temp[]= new byte[8];
		byte   DH[]= new byte[16];
		byte   CH[]= new byte[16];
		byte   SS[]= new byte[1500];
		byte   skey[]= new byte[8];
		byte   prk[]= new byte[8];
		int i, j, bu;

		int c=0;
		byte[]   PRandEnc= new byte[16];
		
		PRandEnc = Make_DSCSignKeyDES(PRand);
			
		bmpAll=BMP2Sign64(bmpBuff);
		
		// DH: one bit per 8-byte block that has any data
		for (int j1 = 0; j1 < 16; j1++) {
			// Block j1*8+k covers bmpAll bytes (j1*8+k)*8 onward. The first non-zero byte sets its
			// bit, and break skips the rest of that block.
			signmask = (byte) 0x80;
			for (int k = 0; k <= 7; k++) {
				for (int i2 = 0; i2 < 8; i2++) 
				{
					if (bmpAll[j1*64+k*8+i2]!=0)
					{
						DH[j1] |= signmask;
						break;
					}
				}
				// Masking with 0x7f drops the ones the signed shift would bring in, so the mask
				// steps exactly through 0x80, 0x40, ... 0x01.
				signmask = (byte)((signmask>>1)&0x7f);
			}
		}
		
		bu = 0; // number of stored blocks
		i = 22; // data starts after "DK" + check(4) + encrypted DH(16)
		
		// Walks the map in the order it was built. c tracks each block's offset in bmpAll whether
		// or not the block is kept, so stored blocks keep their original order.
		for (int i1 = 0; i1 < 16; i1++) {
			signmask = (byte) 0x80;
			for (j = 0; j < 8; j++)  {			
				if (((DH[i1] & signmask)>>(7-j))==0) {
					c+=8;
				} else {
					System.arraycopy(bmpAll, c, SS,i,8);
					i=i+8;
					c+=8;
					bu++;
				}
				signmask = (byte)((signmask>>1)&0x7f);
			}
		}
		
		// The check key is the two map halves XORed together, then every stored block XORed in.
		// DecryptDSCDK repeats this on the decrypted map.
		for(int i1=0;i1<8;i1++)
		{
			skey[i1]=(byte) (DH[i1]^DH[i1+8]); 
		}
		
		for(int i1=0;i1<bu;i1++){
			System.arraycopy(SS,i1*8+22, prk, 0, 8);
			for(int j1=0;j1<8;j1++) {
				skey[j1]^=prk[j1]; 
			}			
		}
		
		temp = des_enc(skey,PRandEnc);
		
		for (j = 0; j <= 3; j++) {
			CH[j] = temp[j + 4];
		}
		
		// des_enc returns only 8 bytes, covering DH[0..8), so the second half is encrypted
		// separately through prk.
		byte[] DHEnc = des_enc(DH, PRandEnc);
		System.arraycopy(DH,8,prk,0,8);

		temp = des_enc(prk, PRandEnc);
	
		System.arraycopy("DK".getBytes(), 0, SS,0, 2);
		System.arraycopy(CH, 0, SS, 2, 4);
		System.arraycopy(DHEnc, 0, SS, 6, 8);
		System.arraycopy(temp, 0, SS, 14, 8);
		
		encsignsize=i;

		byte[] ret = new byte[i];
		System.arraycopy(SS, 0, ret, 0, i);
		return ret;
		
	}

	
	/**
	 * Turns 512 bytes of sign blocks into a 574-byte BMP: a fixed 62-byte header, then 32 rows of
	 * 16 bytes. Each input byte is one column of 8 pixels within a band of 8 rows, with bit k as
	 * row k. Bits are inverted, so a set bit in the sign data becomes a 0 pixel.
	 */
	private static byte[] Sign2Bmp(byte[] Din) {
		byte[] data = null;  
		int i, j, bu;

		data = new byte[574];
		byte[] BmpHead = new byte[10+52];
		
		byte[][] BmpData = new byte[512][8];// 128*32
		byte[]   Bd= new byte[512];
	
		byte tmpk;
		
		System.arraycopy(HexToByteArray("424D"), 0, BmpHead, 0, 2);
        System.arraycopy(HexToByteArray("3E020000000000003E00"), 0, BmpHead, 2, 10);
        System.arraycopy(HexToByteArray("00002800000080000000"), 0, BmpHead, 12, 10);
        System.arraycopy(HexToByteArray("20000000010001000000"), 0, BmpHead, 22, 10);
        System.arraycopy(HexToByteArray("000000040000C40E0000"), 0, BmpHead, 32, 10);
        System.arraycopy(HexToByteArray("C40E0000000000000000"), 0, BmpHead, 42, 10);
        System.arraycopy(HexToByteArray("000000000000FFFFFF00"), 0, BmpHead, 52, 10);

        
		//Sin => Bmp
        for( i = 0; i < 512; i++ ) {
        	for( bu = 0; bu <= 7; bu++ ) {
        		// The inner assignment is only scratch. The stored value is bit 7-bu of the
        		// inverted byte, so BmpData[i][k] is bit k of ~Din[i]; for example, Din 0x01 gives
        		// 0 at k=0 and 1 elsewhere.
        		BmpData[i][7-bu] = (byte) (((BmpData[i][7-bu] = (byte)((byte)(~Din[i])<<bu))>>7)&0x1);	
        	}
        }

        for( j = 0; j <= 3; j++ ) {
             for( bu = 0; bu <= 7; bu++ ) {
                   for( i = 0; i <= 127; i++ ) {
                       // Column i of band j, row bu, lands on output row bu+8j: byte (bu+8j)*16 +
                       // i/8, bit 7-i%8, which puts the leftmost pixel in the high bit.
                       Bd[bu*16+128*j+i/8] |= (BmpData[(i+128*j)][bu]<<(7-i%8));
                   }
            }
        }

        // flip the 32 lines vertically
        for( j = 0; j < 16; j++ ) {
              // Rows are swapped because BMP stores the bottom row first. Only 16 pairs are needed
              // for 32 rows.
              for( i = 0; i < 16; i++ ) {
              		tmpk = Bd[j*16+i];
              		Bd[j*16+i] = Bd[(31-j)*16+i];
              		Bd[(31-j)*16+i] = tmpk;
              }
        }

        // 62 header bytes plus 512 pixel bytes give the 574 that check_BMP accepts.
        System.arraycopy(BmpHead, 0, data, 0, BmpHead.length);
        System.arraycopy(Bd, 0, data, BmpHead.length, Bd.length);
		
		return data;
	}
	/**
	 * Same conversion for 1024 bytes (8 bands, 64 rows) into a 1086-byte BMP, except that the
	 * vertical flip happens before packing.
	 */
	private static byte[] Sign2Bmp64(byte[] Din) {

		byte[] data = null;  
		int i, j, bu;

		data = new byte[1086];
		byte[] BmpHead = new byte[10+52];
		
		byte BmpData[][] = new byte[1024][8];// 128*64
		byte   Bd[]= new byte[1024];
	
		byte tmpk;
		
		System.arraycopy(HexToByteArray("424D"), 0, BmpHead, 0, 2);
	        System.arraycopy(HexToByteArray("3E040000000000003E00"), 0, BmpHead, 2, 10);
	        System.arraycopy(HexToByteArray("00002800000080000000"), 0, BmpHead, 12, 10);
	        System.arraycopy(HexToByteArray("40000000010001000000"), 0, BmpHead, 22, 10);
	        System.arraycopy(HexToByteArray("000000040000C40E0000"), 0, BmpHead, 32, 10);
	        System.arraycopy(HexToByteArray("C40E0000000000000000"), 0, BmpHead, 42, 10);
	        System.arraycopy(HexToByteArray("000000000000FFFFFF00"), 0, BmpHead, 52, 10);

	        
		//Sin => Bmp
	        for( i = 0; i < 1024; i++ ) {
	        	for( bu = 0; bu <= 7; bu++ ) {
	        		BmpData[i][7-bu] = (byte) (((BmpData[i][7-bu] = (byte)((byte)(~Din[i])<<bu))>>7)&0x1);	
	        	}
	        }
	            
	        // Swapping band j with band 7-j, and bit bu with 7-bu, moves row bu+8j to row
	        // 63-(bu+8j), the bottom-up order BMP stores.
	        for( j = 0; j <= 3; j++ ) {
	              for( bu = 0; bu <= 7; bu++ ) {
	              		for( i = 0; i <= 127; i++ ) {
	              			tmpk = BmpData[i+128*j][bu];
	              				BmpData[i+128*j][bu]        = BmpData[i+128*(7-j)][7-bu];
	              				BmpData[i+128*(7-j)][7-bu] = tmpk;
	              		}
	              }
	        }

	        for( j = 0; j <= 7; j++ ) {
	             for( bu = 0; bu <= 7; bu++ ) {
	                   for( i = 0; i <= 127; i++ ) {
	                       Bd[bu*16+128*j+i/8] |= (BmpData[(i+128*j)][bu]<<(7-i%8));
	                   }
	            }
	        }

	        System.arraycopy(BmpHead, 0, data, 0, BmpHead.length);
	        System.arraycopy(Bd, 0, data, BmpHead.length, Bd.length);
			
		return data;
	}

	
	/**
	 * Inverse of Sign2Bmp. It reads 32 rows of 16 bytes from offset 62 of a 128x32 BMP and
	 * produces 512 bytes, one per 8-pixel column of each 8-row band, with pixels inverted so a 0
	 * pixel becomes a set bit.
	 */
	private static byte[] BMP2Sign(byte[] Bmp)
	{
		
		int i, j, bu, pu;
		byte[][]   BmpData= new byte[512][8];// 128*32
		byte[]   Bo= new byte[512];
		byte tmpk;

		for( i = 0; i <= 31; i++ ) 
		{ // byte Line
		    for( bu = 0; bu <= 15; bu++ ) 
		    { // byte Cart
		      pu = i*16+bu+62;
		      for(  j = 0; j <= 7; j++ )
		      {
		          // Pixel column bu*8+j of row i goes to band i/8 at bit-row i%8. Casting to byte
		          // before the right shift picks bit 7-j of the inverted byte, so the leftmost
		          // pixel comes first.
		          BmpData[(i/8)*128+(bu*8)+j][i%8] = (byte)((byte)((~Bmp[pu])<<j)>>7&0x1); 
		      }
		    }
			
		}
		
		// Swaps band j with band 3-j, and row bu with row 7-bu, turning the bottom-up BMP rows
		// into top-down order.
		for( j = 0; j <= 1; j++ ) 
		{
		   for( bu = 0; bu <= 7; bu++ ) 
		   {
		      for( i = 0; i <= 127; i++ ) 
		      {
		         tmpk = BmpData[i+128*j][bu];
		         BmpData[i+128*j][bu]   	 = BmpData[i+128*(3-j)][7-bu];
		         BmpData[i+128*(3-j)][7-bu] = tmpk;
		      }
		    }
		}

		// Packs the 512 entries in index order, with j and i only splitting 0..511. Bit bu of
		// Bo[pu] is row bu of that column.
		for( j = 0; j <= 7; j++ ) 
		{
		   for( i = 0; i <= 63; i++ ) 
		   {
		      pu = i+64*j;
		 		for( bu = 0; bu <= 7; bu++ ) 
		 		{
		 			if(BmpData[pu][bu]==1)
		 				Bo[pu]|=((BmpData[pu][bu])<<bu);
		 		}
		   }
		}
		return Arrays.copyOfRange(Bo, 0, 512);
	}
	
	/**
	 * 64-row form of BMP2Sign for 1086-byte images. It gives 1024 bytes in 8 bands, and the row
	 * flip pairs band j with band 7-j.
	 */
	private static byte[] BMP2Sign64(byte[] Bmp)
	{
		
		int i, j, bu, pu;
		byte BmpData[][] = new byte[1024][8];// 128*64
		byte   Bo[]= new byte[1024];
		byte tmpk;

		for( i = 0; i <= 63; i++ ) 
		{ // byte Line
		    for( bu = 0; bu <= 15; bu++ ) 
		    { // byte Cart
		      pu = i*16+bu+62;
		      for(  j = 0; j <= 7; j++ )
		      {
		          BmpData[(i/8)*128+(bu*8)+j][i%8] = (byte)((byte)((~Bmp[pu])<<j)>>7&0x1); 
		      }
		    }
			
		}
		
		for( j = 0; j <= 3; j++ ) 
		{
		   for( bu = 0; bu <= 7; bu++ ) 
		   {
		      for( i = 0; i <= 127; i++ ) 
		      {
		         tmpk = BmpData[i+128*j][bu];
		         BmpData[i+128*j][bu]   	 = BmpData[i+128*(7-j)][7-bu];
		         BmpData[i+128*(7-j)][7-bu] = tmpk;
		      }
		    }
		}

		for( j = 0; j <= 7; j++ ) 
		{
		   for( i = 0; i <= 127; i++ ) 
		   {
		      pu = i+128*j;
		 		for( bu = 0; bu <= 7; bu++ ) 
		 		{
		 			if(BmpData[pu][bu]==1)
		 				Bo[pu]|=((BmpData[pu][bu])<<bu);
		 		}
		   }
		}
		return Arrays.copyOfRange(Bo, 0, 1024);
	}
	
		/**
		 * Decrypts a "DK" payload into a 128x64 BMP, with check bytes at 2..6, the two encrypted
		 * map halves at 6..14 and 14..22, and blocks from 22. Like DecryptDSCDJ, it returns null
		 * on a failed check or when a block would pass nEncLen. Otherwise it expands the 128 map
		 * bits into 1024 bytes for Sign2Bmp64.
		 */
		private static byte[] DecryptDSCDK(byte[] PRand, byte[] EncDataBuff, int nEncLen) {

			int i, flen;
			byte   signmask;			//Decrypt
			byte   ck[] = new byte[9];
			byte   DH[]= new byte[16];
			byte   temp2[]= new byte[8];

			byte   Sin[]= new byte[64*64];
			
			byte   NewTDES[]= new byte[8];
			byte   PRandEnc[]= new byte[16];
			int bu;

			PRandEnc = Make_DSCSignKeyDES(PRand);

			for (i = 0; i < 4; i++)
				ck[i] = EncDataBuff[i + 2];

			System.arraycopy(des_dec(Arrays.copyOfRange(EncDataBuff,6, 6+8), PRandEnc), 0, DH, 0, 8);
			System.arraycopy(des_dec(Arrays.copyOfRange(EncDataBuff,6+8, 6+8+8), PRandEnc), 0, DH, 8, 8);

			try {
				flen = 0;
				
				for (i = 0; i < 16; i++)		// DH 길이만큼
				{
					signmask = (byte) 0x1;
					for (bu = 0; bu < 8; bu++) {
						if ((((DH[i] & signmask) >> bu) & 0x01) == 1)
							flen++;
						signmask <<= 1;
					}
				}
			
				// Seeds the check with the two map halves XORed, as EncryptDSCDK does, before
				// every stored block is folded in.
				for( i = 0; i < 8; i++)
				 temp2[i]  = (byte) (DH[i]^DH[i+8]); 
				
				 for(  int i1 = 0; i1 < flen; i1++ ) {
					 if( i1*8+22+8 > nEncLen ) 
						 return null;

					 NewTDES = Arrays.copyOfRange(EncDataBuff,22+i1*8, 22+i1*8+8);
					
					 for( int  k = 0; k < 8; k++ ) {
						 temp2[k]^=NewTDES[k]; 
					 }
				}
		
				byte[] temp3 = des_enc(temp2,PRandEnc);
				for( int i1 = 0; i1 < 4; i1++ ) {
					 if( ck[i1] != temp3[i1+4] ) 
						 return null;
				}
			} 
			catch (Exception e) {
			      return null;
			}

			int j = 0;
			int k = 0;
			bu = 0;

			for( int i1 = 0; i1 < 16; i1++ ) {
				signmask  = (byte) 0x80;
				for(int i2 = 0; i2 < 8; i2++) {
					if((((DH[i1] & signmask)>>(7-i2)) &0x1)==0) {
						k = 0;
						while( k < 8) {
							Sin[j] = 0;
							j++; k++;
						}
					}else {
						 if( (bu+1)*8+22>nEncLen )
							 return null;
					 
						 System.arraycopy(EncDataBuff, (bu*8)+22, Sin,j,8);					 
						 j+=8;
						 bu++;
					}
					signmask  >>= 1;
				}
			}
			return Sign2Bmp64(Sin);
		}
		
		/**
		 * Derives the 8-byte DES key from a 32-byte seed. Compress packs each 16-character half
		 * into 8 bytes, and the first result is encrypted under the second. A fixed byte mix of
		 * both halves is then encrypted under that result. The same seed always gives the same
		 * key, which is how the decoder rebuilds it from the record.
		 */
		private static byte[] Make_DSCSignKeyDES(byte[] buff) {
			byte[] c;
			c = new byte[8];		
	
			byte[] R1 = Compress(Arrays.copyOfRange(buff, 0, 16), 16);
			byte[] R2 = Compress(Arrays.copyOfRange(buff, 16, 16*2), 16);
	
			byte[] Temp = des_enc(R1,R2);
		
				
			c[0]  = (byte) (R1[7]^R2[4]); 
			c[1]  = (byte)(R1[6]|R2[3]); 
			c[2]  = (byte)(R1[5]^R2[1]); 
			c[3]  = (byte)(R1[4]^R2[0]);
			c[4]  = (byte)(R1[0]&R2[2]);
			c[5]  = (byte)(R1[1]^R2[5]); 
			c[6]  = (byte)(R1[2]^R2[7]); 
			c[7]  = (byte)(R1[3]^R2[6]); 

			return des_enc(c,Temp);
		}
	
		/**
		 * "DES" alone takes the provider default, which in the standard JCE provider is ECB with
		 * PKCS5 padding, so 8 input bytes yield 16. The first 8 are the plain ECB block. On any
		 * exception it prints the trace and returns eight zero bytes.
		 */
		private static byte[] des_enc(byte[] buff, byte[] key) {
			byte[] textEncrypted = new byte[16];
			try {
				SecretKeySpec skeyspec=new SecretKeySpec(key, "DES");		
				Cipher cipher = Cipher.getInstance("DES");		
				cipher.init(Cipher.ENCRYPT_MODE, skeyspec);		
				textEncrypted = cipher.doFinal(buff);	
	
			} catch(Exception e){
				e.printStackTrace();
			}
			return Arrays.copyOfRange(textEncrypted, 0, 8);
		}
	
		/**
		 * Raw ECB decryption with NoPadding, so the input length must be a multiple of 8. On
		 * failure it prints the trace and returns eight zero bytes.
		 */
		private static byte[] des_dec(byte[] buff, byte[] key) {
			byte[] textEncrypted = new byte[16];
			try{			
				SecretKeySpec skeyspec=new SecretKeySpec(key, "DES");		
				Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");		
				cipher.init(Cipher.DECRYPT_MODE, skeyspec, cipher.getParameters());		
				textEncrypted = cipher.doFinal(buff);
		
			} catch(Exception e){
				e.printStackTrace();
			}
			return Arrays.copyOfRange(textEncrypted, 0, 8);
		}
		
		
		/**
		 * Takes two characters per byte, so an odd trailing character is dropped. null or empty
		 * input returns null, and a non-hex pair throws NumberFormatException.
		 */
		private static byte[] HexToByteArray(String hex){
			if (hex == null || hex.length() == 0) {
				return null;
			}
			byte[] ba = new byte[hex.length() / 2];
			for (int i = 0; i < ba.length; i++) {
				ba[i] = (byte) Integer.parseInt( hex.substring( 2 * i , 2 * i + 2 ), 16 );
		    }
		    return ba;   
		}
		
		/**
		 * Emits two lowercase digits per byte by left-padding with "0" and keeping the last two,
		 * so 0x0A gives "0a". Callers uppercase the result. null or empty input returns null.
		 */
		private static String byteArrayToHex(byte[] ba) {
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
		 * Packs pairs of hex-digit characters into bytes, so "12" gives 0x12 and "AB" gives 0xAB.
		 * Characters below 0x3A count as digits by their low nibble. Other characters use their
		 * low nibble plus 9, so 'A' and 'a' both map to 10.
		 */
		private static byte[] Compress(byte[] Data, int s) {
			int i, j;
			byte[] buff = new byte[s/2];
		
			for (i=0, j=0; i<s; i+=2, j++)	{
				if( Data[i]<0x3A )	 
					 buff[j]=  (byte)((byte)(Data[i]  & 0x0F)<<4);
				else {
					 // For a letter, the shifted low nibble is below 0xA0 ('A' gives 0x10), and
					 // adding 0x90 lifts it to the letter's value, 0xA0.
					 int tmp=  (byte)((byte)(Data[i]  & 0x0F)<<4);
					 
					 if(tmp<0xA0)
						 tmp+=0x90;
					 
					 buff[j]=  (byte)tmp;
				}
		
				if( Data[i+1]<0x3A )
					buff[j] +=(byte)  (Data[i+1] & 0x0F);
				else
					buff[j] +=  (byte) ((Data[i+1]	& 0x0F)<0x0A?(byte)((Data[i+1]	& 0x0F)+0x09):(Data[i+1]	& 0x0F));
	
			}
			
			if(s%2==1) 
				buff[j-1] &= 0xF0;
			
			return buff;
		}
		
		/**
		 * Returns 0 for 128x64 or 128x32 images, 2 for 64x32, or a negative code. -21: not "BM".
		 * -22: byte 28 (bits per pixel) is not 1. -23: byte 6 is non-zero. -24: the size in bytes
		 * 2..5 is other than 1086, 574 or 318. -25: wrong width. -26: wrong height.
		 */
		private static int check_BMP(byte[] DZBuff) {
			byte[] sign = new byte[4];
			byte[] size;
			byte[] type;
			int witch;
			int hight;
			int iSizeBmp;
			int ret;
	
			size = new byte[2];
			type = new byte[2];
	
	
			System.arraycopy(DZBuff, 0, sign, 0, 2);
			System.arraycopy(DZBuff, 28, size, 0, 1);
			System.arraycopy(DZBuff, 6, type, 0, 1);
			
			// Bytes are signed, so a width of 128, stored as 0x80, reads as -128, and Math.abs
			// turns -128 + 0*256 into 128. Sizes such as 1086 (0x3E, 0x04) have positive bytes and
			// add up directly.
			iSizeBmp = Math.abs((DZBuff[2] + DZBuff[3] * 256 + DZBuff[4] * 256 * 256 + DZBuff[5] * 256 * 256 * 256));
			witch	 = Math.abs((DZBuff[18] + DZBuff[19] * 256));
			hight	 = Math.abs((DZBuff[22] + DZBuff[23] * 256));
	
			if( !(new String(Arrays.copyOfRange(DZBuff, 0, 2))).equals("BM")) {
				ret = -21;
			} else if(size[0] != 1) {
				ret = -22;
			} else if(type[0] != 0) {
				ret = -23;
			} else if(iSizeBmp == 1086) {
				if(witch !=  128) {
					ret = -25;
				} else if(hight !=  64) {
					ret = -26;
				} else {
					ret = 0;
				}
			} else if(iSizeBmp == 574) {
				if(witch !=  128) {
					ret = -25;
				} else if(hight !=  32) {
					ret = -26;
				} else {
					ret = 0;
				}
			} else if(iSizeBmp == 318) {
				if(witch !=  64) {
					ret = -25;
				} else if(hight !=  32) {
					ret = -26;
				} else {
					ret = 2;
				}
			} else {
				ret = -24;
			}
			return ret;
		}
		
		/**
		 * Expands run-length packed data. Bytes whose high nibble is 7 are tags, and all other
		 * bytes are copied. A tag followed by a non-tag repeats that byte (tag & 0x0F) times, so
		 * 0x73 0x41 gives three 0x41. A tag followed by another tag repeats the second tag by the
		 * count in the next byte, so 0x70 0x7A 0x05 gives five 0x7A. The output must fit the
		 * 2048-byte buffer.
		 */
		private static byte[] DecryptDSCDZ(byte[] DZBuff,int FileSize) {
			boolean nIsTagDZ;
			byte[] VECBuff = new byte[1024*2];
			int i,fsize;
			byte buff;
			int tempByte = 0x00;
			int nCount = 0;
			
			i = 0;
			fsize = 0;
			while( i < FileSize ) {
				buff = DZBuff[i++];
		
				if( (buff&(byte)0xf0)==(byte)0x70 ) 
					nIsTagDZ = true;
				else                       
					nIsTagDZ = false;
		
				if( !nIsTagDZ ) { //Not Tag	
					VECBuff[fsize] = buff;
					fsize++;
					continue;
				}
		
				tempByte = buff;
		
		
		 		buff = DZBuff[i++];
		 		if((byte)(buff&(byte)0xf0)==(byte)0x70 ) nIsTagDZ = true;
		 		else                       nIsTagDZ = false;
		
				if( true == nIsTagDZ ) {
					// The count byte is signed, so a value above 0x7F reads as negative and the
					// loop below writes nothing.
					nCount = DZBuff[i++]; //Count
				} else {
					nCount = tempByte & 0x0f;
		
				}
	
	
		 		tempByte = buff;  //캐릭터
		 	
		
		 		for( int j = 0; j < nCount; j++, fsize++ ) {
		 			VECBuff[fsize] = (byte) tempByte;
		 		}
		
			}
			
			return Arrays.copyOfRange(VECBuff, 0, fsize);

		}
}
