/*
 * Static helpers for the BLE code: hex and big-endian integer conversion for packet bytes, AES-CBC
 * encryption and decryption, random bytes, reading raw resources and streams into memory, string
 * padding and blank checks, hiding the soft keyboard, and a sleep that ignores interruption.
 * Multi-byte integers are read and written most significant byte first.
 */
package com.zallania.alv2core.ble;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

///
/// 汎用関数群
///
public class Utility {

	static final private String TAG="Utility";
	
    public static String byteToHex( byte b[] ) {

        // Null input yields the text "null" rather than throwing; an empty array gives "". Each
        // byte becomes two uppercase digits, e.g. {0x0A, 0xFF} gives "0AFF".
        if( b == null )
            return "null";

        StringBuilder ret = new StringBuilder();
        for (byte value : b) {
            ret.append( String.format("%02X", value) );
        }

        return ret.toString();
    }

    public static String byteToHex( byte b[] , int iStart , int iLen ) {

        StringBuilder ret = new StringBuilder();
        for( int i = 0 ; i < iLen ; i++ ) {
            // There is no bounds check, so a range running past the array throws
            // ArrayIndexOutOfBoundsException.
            ret.append( String.format("%02X", b[iStart + i]) );
        }

        return ret.toString();
    }

    public static int byteToInt( byte b ) {

        // Masking turns the signed byte into 0 to 255, so (byte)0xFF gives 255 instead of -1.
        return b & 0xff;
    }

    public static int byteToInt( byte [] b , int iStart) {

        int i;
        // Reads four bytes big-endian, e.g. 00 00 01 02 gives 258; a first byte of 0x80 or more
        // gives a negative result.
        i  = (b[iStart] & 0xff) << 24;
        i |= (b[iStart + 1] & 0xff) << 16;
        i |= (b[iStart + 2] & 0xff) << 8;
        i |= b[iStart + 3] & 0xff;

        return i;
    }

    public static int byteToInt( byte [] b , int iStart , int iLen ) {

        int i = 0;

        // Only lengths 4 and 2 are decoded; any other length returns 0. E.g. 01 02 with length 2
        // gives 258.
        if( iLen == 4 ) {
            i  = (b[iStart] & 0xff) << 24;
            i |= (b[iStart + 1] & 0xff) << 16;
            i |= (b[iStart + 2] & 0xff) << 8;
            i |= b[iStart + 3] & 0xff;
        } else if( iLen == 2 ) {
            i  = (b[iStart] & 0xff) << 8;
            i |= b[iStart + 1] & 0xff;
        }

        return i;
    }

    public static long byteToLong( byte [] b , int iStart ) {

        long l;
        // Masking with a long literal widens each byte before shifting, so shifts of 32 and above
        // keep their bytes.
        l  = (b[iStart] & 0xffL) << 56;
        l |= (b[iStart + 1] & 0xffL) << 48;
        l |= (b[iStart + 2] & 0xffL) << 40;
        l |= (b[iStart + 3] & 0xffL) << 32;
        l |= (b[iStart + 4] & 0xffL) << 24;
        l |= (b[iStart + 5] & 0xffL) << 16;
        l |= (b[iStart + 6] & 0xffL) << 8;
        l |= b[iStart + 7] & 0xffL;

        return l;
    }

	///
	/// CryptMode.Encrypt:暗号化, それ以外:復号化
	///
	/// (input)  encMode : CryptMode.Encrypt:暗号化, それ以外:復号化
	/// (input)  key     : 暗号化鍵(128,192,256 Bit)
	/// (input)  iv      : initial vector (16 byte)
	/// (input)  source  : 暗号化もとデータ
	/// (return) byte[]  : 操作後データ（空データの場合もあり）
	///
	public static byte[] crypt( CryptMode encMode, byte []key, byte[] iv,  byte[] source ) {

		// Null or empty source or key returns an empty array instead of throwing.
		if( source == null || source.length < 1 ) {
			return new byte[0];
		}

		if( key == null || key.length < 1 ) {
			return new byte[0];
		}

		try {
			//アルゴリズム/ブロックモード/パディング方式
			Cipher c = Cipher.getInstance("AES/CBC/pkcs7padding");
	
			// AES鍵
			SecretKeySpec k = new SecretKeySpec(key, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
	
			byte[] bArray;
	
			// Any mode other than CryptMode.Encrypt decrypts.
			if( encMode == CryptMode.Encrypt ) {
				// Encrypt
				c.init(Cipher.ENCRYPT_MODE, k, ivSpec);
				bArray = c.doFinal(source);
			} else {
				// Decrypt
				c.init(Cipher.DECRYPT_MODE, k, ivSpec);
				bArray = c.doFinal(source);
			}
	
			return bArray;
		} catch( Exception e ) {
			// Any failure, such as an unsupported key length, a wrong iv length or bad padding on
			// decrypt, also returns an empty array, so an empty result is the only error signal.
			return new byte[0];
		}


	}

	///
	/// リソースを byte[]に読み込み
	///
	/// (input)  context Context
	/// (input)  resourceId int
	/// (output) byte[]
	///
	public static byte[] getResource( Context context, int resourceId ) {

		try {
		    InputStream inp = context.getResources().openRawResource(resourceId);
	

			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];

			int len = 0;
			// Copies in 1024-byte chunks until end of stream; on any exception the stack trace is
			// logged and null is returned.
			while( (len = inp.read( buffer )) != -1 ) {
				byteBuffer.write( buffer , 0 , len );
			}
	
			byte[] retData = byteBuffer.toByteArray();
	
			byteBuffer.close();
			inp.close();
	
			return retData;
		} catch( Exception e ) {
			Log.e(TAG, Log.getStackTraceString(e));
			return null;
		}
	}
	
	
    static public String getUTF8String(byte[] buf) {

        int i;
        for (i = 0; i < buf.length; i++) {
            // Stops at the first zero byte, treating the buffer as zero-terminated; with no zero
            // byte the whole buffer is decoded, using the platform default charset.
            if (buf[i] == 0x00) {
                break;
            }
        }

        return new String(buf, 0, i);
    }

	public static byte[] hexToByte( String s ) {
	    final String filterStr = "[^0-9a-fA-F]";

	    // "0x" prefixes are removed first, then every non-hex character, so separators such as
	    // spaces or colons are ignored.
	    s = s.replace("0x","");

	    /// 不要な文字を取り除く
	    Pattern pattern = Pattern.compile(filterStr);
	    Matcher matcher = pattern.matcher(s);
	    s = matcher.replaceAll("");

	    /// 偶数になるように最初の桁に 0 をつける
	    if (s.length() % 2 != 0) {
	        // E.g. "0xABC" becomes "ABC", then "0ABC", giving {0x0A, (byte)0xBC}.
	        s = "0" + s;
	    }

	    byte[] ret = new byte[ s.length() / 2 ];

	    for( int i = 0 ; i < ret.length ; i++ ) {

	        // Each pair is parsed as 0 to 255 and narrowed to a signed byte.
	        ret[i] = (byte)Integer.parseInt( s.substring( i * 2 , (i * 2 + 2) ) , 16 );
	    }

	    return ret;
	}

	///
	/// 画面のキーボードを隠す
	///
	/// @param context
	/// @param tv
	///
	public static void hideIme( Context context , View tv ) {

		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE );
		// The keyboard is hidden for the window that holds the given view.
		inputMethodManager.hideSoftInputFromWindow( tv.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );

	}
	
	public static boolean isNullOrEmpty( String s ) {

		if( s == null )
			return true;

		// Whitespace-only strings also count as empty.
		return s.trim().length() == 0;
	}
	
	
	public static byte[] makeRandomBytes( int length ) {

		SecureRandom r;

		try {
			// Falls back to the default SecureRandom when no strong algorithm is available.
			r = SecureRandom.getInstanceStrong();
		} catch (NoSuchAlgorithmException e) {
			r = new SecureRandom();
		}

		byte[] ret = new byte[length];
		r.nextBytes(ret);
		return ret;
	}

        
	public static String paddingString( String src, char padChar, int size ) {

		// Left-pads, e.g. ("7", '0', 3) gives "007"; when src is already size long or longer, the
		// loop does not run and src is returned unchanged.
		int padSize = size - src.length();

		StringBuilder sb = new StringBuilder();

		for( int i = 0 ; i < padSize ; i++ ) {
			sb.append( padChar );
		}

		return sb.append( src ).toString();
	}
	
	static private final int BUFFER_LEN = 1000;
	
	///
	/// ストリームから文字を読み込む
	///
	/// @param is InputStream
	/// @return String
	/// @throws IOException 読み込み失敗時
	///
	public static String readStringStream( InputStream is ) throws IOException {

		ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_LEN * 10);
		BufferedInputStream bis = new BufferedInputStream( is );

		try {
			/// バッファを定義しデータを読み出す
			byte[] buffer = new byte[BUFFER_LEN];
			int len;

			// A read of zero bytes just loops and only -1 ends it; decoding happens once at the
			// end, so multi-byte characters split across chunks stay intact.
			while( (len = bis.read( buffer , 0, BUFFER_LEN )) >= 0 ) {
				bos.write( buffer , 0 , len );
			}

			return bos.toString("UTF-8");
		} finally {
			bos.close();
			// Closing the buffered wrapper also closes the caller's stream.
			bis.close();
		}

	}
	
	public static void setIntToByte( byte [] buf , int pos , long intVal , int iLen ) {

		// Writes big-endian, e.g. 258 with length 2 writes 01 02; bits beyond iLen bytes are
		// dropped, and lengths other than 2 and 4 leave buf untouched.
		if( iLen == 2 ) {
			buf[pos]     = (byte)(intVal >> 8);
			buf[pos + 1] = (byte)(intVal);
		} else if( iLen == 4 ) {
			buf[pos]     = (byte)(intVal >> 24);
			buf[pos + 1] = (byte)(intVal >> 16);
			buf[pos + 2] = (byte)(intVal >> 8);
			buf[pos + 3] = (byte)intVal;
		}
	}
    
	
	public static void sleep( long millisec ) {
		try {
			// An interrupt ends the wait early and is swallowed, so the caller gets no sign of it.
			Thread.sleep(millisec);
		} catch (InterruptedException e) {
		}
	}
}
