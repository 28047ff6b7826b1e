/*
 * Static helpers that read, write, copy and hash local files, read text from assets and raw
 * resources, pick a storage folder and turn an XML file into JSON. Failures are caught instead of
 * thrown and mostly show up as null, false or an empty value, so callers must check results; only
 * copyStream lets an IOException through. convertToJSON reads through readStringFile, which reads
 * through readFile.
 */
package org.syrorel.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.json2.XML;

public class FileUtils {
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	
	public static byte[] readFile(String src) {
		return readFile(new File(src));
	}

	public static byte[] readFile(File src) {
		try (InputStream is = new FileInputStream(src)) {
			// The array is sized from the file length and filled from the last position until read
			// returns 0 or -1; an empty file gives a zero-length array, and any error, such as a
			// missing file, gives null.
			byte[] bs = new byte[(int) src.length()];
			for (int pos = 0, read = 0; (read = is.read(bs, pos, bs.length-pos)) > 0; pos += read);
			return bs;
		} catch (Exception e) {
			return null;
		}
	}
	
	public static String readStringFile(String file) {
		try {
			byte[] buff = readFile(file);
			if (buff != null) return new String(buff, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	public static String readAssetTextFile(Context context, String filename) {
		StringBuffer data = new StringBuffer();
		try {
			InputStreamReader reader = new InputStreamReader(context.getAssets().open(filename), "UTF-8");
			BufferedReader br = new BufferedReader(reader);
			String line;
			// Every line, the last one included, gets a trailing newline, so a file holding
			// "a\r\nb" comes back as "a\nb\n"; on an error, the text read so far is returned.
			while((line = br.readLine()) != null)
			{
			    data.append(line+"\n");
			}
			br.close();
			reader.close();
		} catch (Exception e) {
		}
		return data.toString();
	}

	public static boolean saveFile(File file, byte[] buff) {
		return saveFile(file.getAbsolutePath(), buff);
	}

	public static boolean saveFile(String file, byte[] buff) {
		try {
			OutputStream os = new FileOutputStream(file);
			os.write(buff);
			os.flush();
			os.close();
			return true;
		} catch (Exception e) {	}
		return false;
	}

	public static String readRawTextFile(Context ctx, int resId) {
		InputStream inputStream = ctx.getResources().openRawResource(resId);

		InputStreamReader inputreader = new InputStreamReader(inputStream);
		String line;
		StringBuilder text = new StringBuilder();

		try (BufferedReader buffreader = new BufferedReader(inputreader)) {
			while ((line = buffreader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			return null;
		}
		return text.toString();
	}

	public static boolean copyFile(String srcFile, String dstFile) {
		return copyFile(new File(srcFile), new File(dstFile));
	}

	public static boolean copyFile(File srcFile, File dstFile) {
		try (InputStream in = new FileInputStream(srcFile); OutputStream out = new FileOutputStream(dstFile)) {
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return false;
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) out.write(b, 0, read);
	}

	public static String fileMD5(File src) {
		try (InputStream is = new FileInputStream(src)) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[100*1024];
			for (int read = 0; (read = is.read(buffer)) > 0; md5.update(buffer, 0, read));
			// The 16-byte digest becomes lowercase hex through a positive BigInteger, which drops
			// leading zeros, so a digest whose first byte is 0x0A gives 31 characters instead of
			// 32.
			return new BigInteger(1, md5.digest()).toString(16);
		} catch ( Exception e ) {	}
		return null;
	}

	public static String getFilesFolder(Context context) {
		String ret = context.getFilesDir().getAbsolutePath() + "/";
		// if external storage is mounted, use the app folder there
		String state = Environment.getExternalStorageState();
		// When external storage is mounted, its app folder replaces the internal one; both paths
		// end with a slash.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			ret = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/files/";
		}
		return ret;
	}
	
	public static JSONObject convertToJSON(String filename) {
		JSONObject ret = new JSONObject();
		try {
			org.json2.JSONObject j2 = XML.toJSONObject(FileUtils.readStringFile(filename));
			// The org.json2 result is passed on as text and parsed again into an org.json object;
			// an unreadable file or bad XML leaves the empty object created above.
			ret = new JSONObject(j2.toString());
		} catch (Exception e) {}
		return ret;
	}

}
