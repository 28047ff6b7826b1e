package com.aldemex.communications.storage;

/**
 * Told of each step of a synchronization run by SynchronizationManager.
 */
public interface SynchronizationObserver {
	public void updatedFileSignal(String fileName);

	public void upTodateSignal(String fileName);

	public void fileNotExist(String fileName);

	public void endOfSyncronization(int numberOfFiles);

	public void endOfSyncronizationDownload(int numberOfFiles, int numberOfDownloads, int numberOfErrorsInDownload);

	public void syncronizationError(char operationType);
}
