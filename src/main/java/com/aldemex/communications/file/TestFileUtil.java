package com.aldemex.communications.file;

import com.aldemex.communications.context.CommunicationsContext;

import java.io.File;

/**
 * Files of the plain Java platform: a folder named after the application in the system's
 * temporary folder.
 */
public class TestFileUtil extends FileUtils {

	public TestFileUtil(String vFolderBase) {
		super(vFolderBase);
		new File(vFolderBase).mkdirs();
	}

	public static FileUtils getInstance(CommunicationsContext ctx) {
		return new TestFileUtil(System.getProperty("java.io.tmpdir") + File.separator + ctx.getAppName());
	}
}
