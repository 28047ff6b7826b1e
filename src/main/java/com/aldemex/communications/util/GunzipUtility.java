package com.aldemex.communications.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class GunzipUtility {

	/**
	 * Unpacks the gzip file source into destination, overwriting it. Returns false on any error.
	 */
	public static boolean gunzip(String source, String destination) {
		try (InputStream in = new GZIPInputStream(new FileInputStream(source));
				OutputStream out = new FileOutputStream(destination)) {
			in.transferTo(out);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
