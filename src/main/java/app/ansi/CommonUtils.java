/*
 * Static helpers shared by the code: byte and array conversion, string trimming, a gzip plus
 * Base64 round trip, an XOR-hex substitution for encoded text, and Android clipboard, date, color
 * and menu-title formatting.
 */
package app.ansi;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import mong.moptt.App;

public abstract class CommonUtils {
    public static int toUnsignedInt(byte x) {
        return x & 0xFF;
    }
    
    /**
     * Unboxes each element, so a null element throws.
     */
    public static byte[] toByteArray(List<Byte> list){
    	byte[] result = new byte[list.size()];
    	for (int i = 0; i < list.size(); i++)
        	result[i] = list.get(i);
    	return result;
    }
    
    public static boolean isNullOrEmpty(String s) { return s == null || s.isEmpty(); }
    
    /**
     * Returns null for anything that is not an array. Otherwise it copies the first min(old, new)
     * elements, so growing from 3 to 5 leaves two default slots and shrinking drops the tail.
     */
    public static Object resizeArray (Object oldArray, int newSize) {
        if(!oldArray.getClass().isArray()) return null;
        
        int oldSize = java.lang.reflect.Array.getLength(oldArray);
        Class elementType = oldArray.getClass().getComponentType();
        Object newArray = java.lang.reflect.Array.newInstance(
              elementType,newSize);
        int preserveLength = Math.min(oldSize,newSize);
        if (preserveLength > 0) System.arraycopy (oldArray,0,newArray,0,preserveLength);
        return newArray; 
    } 
    
    /**
     * Big-endian: {0x01, 0x02} gives 258. With more than four bytes, the earliest ones shift out.
     */
    public static int bytesToInt(byte[] bytes) {
        int retVal = 0;
        for (int i=0; i<bytes.length; i++) {
            retVal <<= 8;
            retVal |= (bytes[i] & 0xFF);
        }
        return retVal;
    }
    
	/**
	 * With no elements it strips trailing chars up to ' ', which covers spaces and control chars.
	 * With elements it strips only those chars, so trimEnd("a;;", ';') gives "a". Input with
	 * nothing to trim comes back as the same instance.
	 */
	public static String trimEnd(String input, char... elements) {
		int len = input.length();
		boolean trimmed = true;

		while (trimmed && len > 0) {
			char k = input.charAt(len - 1);
			trimmed = false;
			if (elements.length != 0) {
				for (int i = 0; i < elements.length && !trimmed; i++) {
					if (k == elements[i]) {
						len--;
						trimmed = true;
					}
				}
			} else if (k <= ' ')
			{
				len--;
				trimmed = true;
			}
		}
		
		return (len < input.length()) ? input.substring(0, len) : input;
	}
	
	/**
	 * Null or empty input gives null, and an IOException also leaves the result null.
	 */
	public static String compressToBase64(String input)
	{
	    if (TextUtils.isEmpty(input)) return null;
	    
	    String encoded = null;
	    try {
	        ByteArrayOutputStream os = new ByteArrayOutputStream();
	        GZIPOutputStream gos = new GZIPOutputStream(os);
	        gos.write(input.getBytes());
	        // Closing the gzip stream before toByteArray writes its trailer; reading the bytes
	        // first would give a truncated stream.
	        gos.close();
	        byte[] compressed = os.toByteArray();
	        os.flush();
	        os.close();
	        encoded = Base64.encodeToString(compressed, Base64.DEFAULT);
	    } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    
	    return encoded;
	}
	
	public static void copyToClipboard(String text) {
		ClipboardManager clipboard = (ClipboardManager)
		        App.getInstance().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Mo PTT", text);
		clipboard.setPrimaryClip(clip);
		Toast.makeText(App.getInstance().getApplicationContext(), 
		        "已複製到剪貼簿", Toast.LENGTH_SHORT).show();
	}

	public static String formatDate(Date date) {
		return new SimpleDateFormat("MM/dd", Locale.TAIWAN).format(date);
	}
	
	/**
	 * The inverse of compressToBase64. Empty input or a gzip IOException yields null, and
	 * os.toString uses the default charset.
	 */
	public static String decompressBase64(String input)
	{
        if (TextUtils.isEmpty(input)) return null;
        
	    byte[] decoded = Base64.decode(input, Base64.DEFAULT);
	    String decompressed = null;
	    try {
	        ByteArrayOutputStream os = new ByteArrayOutputStream();
	        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(decoded);
	        GZIPInputStream gzipInputStream = new GZIPInputStream(byteInputStream);
	        byte[] buffer = new byte[1024];
	        int size = 0;
	        while ((size = gzipInputStream.read(buffer, 0, buffer.length)) > 0)
	        	os.write(buffer, 0, size);
	        gzipInputStream.close();
	        byteInputStream.close();
	        os.close();
	        decompressed = os.toString();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    
	    return decompressed;
    }
	
    // The first hex byte of the captured group is the XOR key for the following hex bytes.
    private static String decodeXor(String source, String regex) throws Exception {
    	Matcher m = Pattern.compile(regex).matcher(source);
    	// A missing match throws, and replaceEncoded treats that as the end of its loop.
    	if (!m.find()) throw new Exception();
    	
    	String target = m.group(1);
    	int n = Integer.parseInt(target.substring(0, 2), 16);
    	String result = ""; int k = 2;
    	// Example: the group "2A4B48" gives key 0x2A, then 0x4B^0x2A is 'a' and 0x48^0x2A is 'b',
    	// so the result is "ab".
    	while (k < target.length()) {
    		result += String.format("%c",
    				Integer.parseInt(target.substring(k, k + 2), 16) ^ n);
    		k += 2;
    	}
    	return result;
    }

	/**
	 * Replaces one regex match per pass while keyword remains. Any failure, including no match,
	 * ends the loop instead of spinning on a keyword the pattern cannot find.
	 */
	public static String replaceEncoded(String content, String keyword, String pattern) {
		while (content.contains(keyword)) {
			try {
				content = content.replaceFirst(pattern, decodeXor(content, pattern));
			} catch (Exception e) {
				break;
			}
		}
		return content;
	}
	
	public static CharSequence colorize(String text, int color) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        return s;
    }
	
	/**
	 * ratio weights color against color2 in each ARGB channel: 1 returns color, 0 returns color2,
	 * and 0.5 of a red of 255 and 0 gives 127.
	 */
	public static int blendColors(int color, int color2, float ratio) {
        float inverseRatio = 1f - ratio;
        float a = (Color.alpha(color) * ratio) + (Color.alpha(color2) * inverseRatio);
        float r = (Color.red(color) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color) * ratio) + (Color.blue(color2) * inverseRatio);
        return ((int) a & 0xff) << 24 | ((int) r & 0xff) << 16 | ((int) g & 0xff) << 8 | ((int) b & 0xff);
    }
	
	/**
	 * Errors such as a null title are swallowed, which leaves the title unchanged.
	 */
	public static void setMenuTitleColor(MenuItem m, int color) {
        try {
			m.setTitle(colorize(m.getTitle().toString(), color));
		} catch (Exception e) {
			
		}
    }
}
