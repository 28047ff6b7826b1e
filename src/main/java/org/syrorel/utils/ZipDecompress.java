/*
 * Extracts a zip archive, read from a file path or from the app's assets, into a target folder.
 * The constructor creates that folder, and both public methods pass a stream to _unzip. _unzip
 * writes each file entry and skips any entry whose path would resolve outside the folder. Errors
 * are logged and end the extraction.
 */
package org.syrorel.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDecompress {
	private String _zipFile;
	/**
	 * Joined to entry names by plain string concatenation, so it should end with a path separator.
	 */
	private String _location;

	public ZipDecompress(String zipFile, String location) {
		_zipFile = zipFile;
		_location = location;
		_dirChecker("");
	}

	public void unzip() {
		try  {
			_unzip(new FileInputStream(_zipFile));
		} catch(Exception e)  {
			Log.e("ZIP", "unzip", e);
		}
	}
	

    public void unzipFromAsset(Context context) {
        try  {
            _unzip(context.getAssets().open(_zipFile));
        } catch(Exception e)  {
            Log.e("ZIP", "unzip", e);
        }
    }

    private void _unzip(InputStream fin) {
        try (ZipInputStream zin = new ZipInputStream(fin)) {
			ZipEntry ze = null;
			byte[] buff = new byte[65535];
			while ((ze = zin.getNextEntry()) != null) {
				Log.v("ZIP", "Unzipping " + ze.getName());
				if (!_isInsideLocation(ze.getName())) {
					Log.w("ZIP", "Skipping entry outside target folder: " + ze.getName());
					zin.closeEntry();
					continue;
				}
				if(ze.isDirectory()) _dirChecker(ze.getName());
				else {
					// The parent folders are made here, as an archive need not list them as entries.
					new File(_location + ze.getName()).getParentFile().mkdirs();
					try (FileOutputStream fout = new FileOutputStream(_location + ze.getName())) {
						for (int size = 0; (size = zin.read(buff)) != -1; fout.write(buff, 0, size));
					}
					zin.closeEntry();
				} 
			}
		} catch(Exception e)  {
			Log.e("ZIP", "unzip", e);
		}
	}

	private boolean _isInsideLocation(String name) throws IOException {
		// The folder is found as the parent of location plus "x": "/data/out/" gives "/data/out",
		// while "/data/out" without a slash gives "/data". An entry such as "../a.txt" resolves
		// outside it and is refused.
		File base = new File(_location + "x").getAbsoluteFile().getParentFile();
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) basePath += File.separator;
		String target = new File(_location + name).getCanonicalPath();
		return target.startsWith(basePath);
	}

	private void _dirChecker(String dir) {
		File f = new File(_location + dir);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
