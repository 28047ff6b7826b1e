/*
 * Copies bundled assets into the app's own storage when they are missing: the resource map file,
 * then the top-level files of the images and other-resources asset folders. bootstrapBundleFiles
 * checks each destination and calls copyAssetFile or bootstrapBundleFilesBase only when that
 * destination does not exist yet, so one that is already present is never refreshed. Folder copies
 * skip names on a blacklist, and a folder copy that fails is removed so the next call starts it
 * again.
 */
package com.aldemex.ng.mgb.helper;

import android.content.Context;

import com.aldemex.communications.apps.MGB.MGBConnectivityFacade;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class FileBundleBootstrappingHelper
{
	/**
	 * Names compared exactly against the entries of the images asset folder; a matching entry is
	 * not copied.
	 */
	protected static final String[] imageFolderBlacklist = new String[] { "costruccion", "elmuseo", "exterior", "gehry", "interior" };
	protected static final String[] emptyBlacklist = new String[0];

	public static void bootstrapBundleFiles(MGBConnectivityFacade cFacade, Context context)
	{
		if(!cFacade.getContext().getFileUtils().existsFile("bundle_0.resourcemap"))
			copyAssetFile(cFacade, context, "tmp/bundle_0.resourcemap", "bundle_0.resourcemap");
		
		if(!cFacade.getContext().getFileUtils().existsFolder("static/images"))
			bootstrapBundleFilesBase(cFacade, context, "tmp/static/images", "static/images", imageFolderBlacklist);
		
		if(!cFacade.getContext().getFileUtils().existsFolder("static/otros_recursos"))
			bootstrapBundleFilesBase(cFacade, context, "tmp/static/otros_recursos", "static/otros_recursos", emptyBlacklist);
	}

	protected static void bootstrapBundleFilesBase(MGBConnectivityFacade cFacade, Context context, String assetFolder, String destinationFolder, String[] blacklist)
	{
		try
		{
			// list returns entry names relative to assetFolder, so each name is joined back with a
			// slash both to open the asset and to name its copy.
			String[] fileList = context.getAssets().list(assetFolder);

			if(!cFacade.getContext().getFileUtils().existsFolder(destinationFolder))
				cFacade.getContext().getFileUtils().createFolder(destinationFolder);

			// Only the top level of assetFolder is listed. Any exception ends the whole loop.
			for(int i = 0; i < fileList.length; i++)
			{
				boolean inBlackList = false;
				
				// The OR keeps a match once found, so an entry equal to any blacklist name is
				// skipped; with emptyBlacklist every entry is copied.
				for(int j = 0; j < blacklist.length; j++)
					inBlackList |= blacklist[j].equals(fileList[i]);
				
				if(!inBlackList)
					cFacade.getContext().getFileUtils().copyFile(context.getAssets().open(assetFolder + "/" + fileList[i]), destinationFolder + "/" + fileList[i]);
			}
		}
		catch(Exception e)
		{
			// The files copied so far and their folder are removed, so the next start copies them all
			String[] copied = new File(cFacade.getContext().getFileUtils().getFolderPath(destinationFolder)).list();
			for(int i = 0; copied != null && i < copied.length; i++)
				cFacade.getContext().getFileUtils().deleteFile(destinationFolder + "/" + copied[i]);
			cFacade.getContext().getFileUtils().deleteFile(destinationFolder);
		}
	}

	protected static void copyAssetFile(MGBConnectivityFacade cFacade, Context context, String srcAsset, String dstFilename)
	{
		try
		{
			StringBuffer data = new StringBuffer();
			// The asset is read as UTF-8 text line by line and each line is written back followed
			// by \n, so the copy always ends in a newline and \r\n line ends become \n.
			InputStreamReader isr = new InputStreamReader(context.getAssets().open(srcAsset), "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String str;

			while((str = br.readLine()) != null)
			{
				data.append(str+"\n");
			}

			br.close();
			isr.close();
			// getBytes() here uses the platform default charset. Any failure is swallowed, so the
			// file stays absent and bootstrapBundleFiles tries again on its next call.
			cFacade.getContext().getFileUtils().createFile(dstFilename, data.toString().getBytes());
		}
		catch(Exception e)
		{ }
	}
}
