/*
 * Drives MGBConnectivityFacade's file synchronization and its registration and ranking calls
 * against a ContentServer serving a temporary folder. setUp seeds that folder with two databases,
 * one static text and one gzip file before starting the server, then installs a facade whose
 * observer records updated and missing file names and, at each end of the downloads, the local
 * text of artistas.xml. firstSync runs a full sync and waits until updates stop arriving, so each
 * test starts from a settled local copy. Tests then change the server folder, sync again and poll
 * the local files and the recorded signals.
 */
package com.aldemex.communications.apps.MGB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.file.FileUtils;
import com.aldemex.communications.storage.SynchronizationObserver;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The library against the content server stand-in, on the plain Java platform.
 */
public class ContentServerSyncTest {
	File folder;
	ContentServer server;
	MGBConnectivityFacade facade;
	FileUtils local;
	/**
	 * Sync signals arrive on threads other than the test thread while the test polls these lists.
	 */
	final List<String> updated = Collections.synchronizedList(new Vector<String>());
	final List<String> missing = Collections.synchronizedList(new Vector<String>());
	/** At each end of the downloads, the new file's local text. */
	final List<String> ended = Collections.synchronizedList(new Vector<String>());

	@Before
	public void setUp() throws Exception {
		folder = Files.createTempDirectory("server").toFile();
		write("databases/en/obras.xml", "works v1");
		write("databases/en/eventos.xml", "events v1");
		write("static/en/old.txt", "soon gone");
		// The server holds only the .gz copy; the test expects the client to store packed.txt
		// unpacked and drop the compressed file.
		try (FileOutputStream out = new FileOutputStream(new File(folder, "static/en/packed.txt.gz"));
				GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write("unpacked text".getBytes());
		}
		server = new ContentServer(0, folder);
		server.start();
		facade = install("DEVICE-A");
		local = facade.getContext().getFileUtils();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	MGBConnectivityFacade install(String device) {
		// Cleared so that getInstance builds a facade for this context; the other-device tests
		// need a second installation with its own id, not the one already kept.
		MGBConnectivityFacade._pzfSharedInstance = null;
		MGBConnectivityFacade f = MGBConnectivityFacade.getInstance(new CommunicationsContext("SYNC" + System.nanoTime(), device),
				"http://localhost:" + server.getPort() + "/server");
		f.getSyncManager().setSyncObserver(new SynchronizationObserver() {
			public void updatedFileSignal(String name) {
				updated.add(name);
			}

			public void upTodateSignal(String name) {
			}

			public void fileNotExist(String name) {
				missing.add(name);
			}

			public void endOfSyncronization(int n) {
			}

			public void endOfSyncronizationDownload(int n, int d, int e) {
				// Records artistas.xml at the moment the downloads end, or null if it is not there
				// yet, so a test can tell whether the end signal came after that file was written.
				ended.add(localText("databases/en/artistas.xml"));
			}

			public void syncronizationError(char type) {
			}
		});
		return f;
	}

	void write(String name, String text) throws Exception {
		File f = new File(folder, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(25);
		assertTrue(what, condition.getAsBoolean());
	}

	String localText(String name) {
		// Returns null for a missing file, so equals checks in await conditions stay false until
		// the file appears.
		return local.existsFile(name) ? new String(local.getDataFileContents(name)) : null;
	}

	void firstSync() throws InterruptedException {
		facade.synchronizeAll("en");
		await("bundled files downloaded", () -> "works v1".equals(localText("databases/en/obras.xml")) && "unpacked text".equals(localText("static/en/packed.txt")));
		// the first map marks every file "NULL", so the first fingerprints fetch them a second time
		for (int seen = -1; seen != updated.size(); Thread.sleep(300))
			seen = updated.size();
	}

	@Test
	public void firstSyncFetchesTheMapAndFilesAndUnpacksGzip() throws Exception {
		firstSync();
		// The unpacked copy replaces the .gz one, and the client's resource map stores the
		// server's fingerprint under each file name.
		assertFalse("the .gz copy is removed", local.existsFile("static/en/packed.txt.gz"));
		assertTrue(updated.contains("static/en/packed.txt"));
		assertEquals(server.fingerprint("databases/en/obras.xml"),
				new com.aldemex.communications.util.PersistentDictionary(local.getFolderPath("bundle_0.resourcemap")).getEntry("databases/en/obras.xml"));
	}

	@Test
	public void changedNewAndRemovedFilesOneByOne() throws Exception {
		firstSync();
		write("databases/en/obras.xml", "works v2");
		write("databases/en/artistas.xml", "artists v1");
		// One file changed, one added and one removed, so a single sync has to update, download
		// and delete.
		new File(folder, "static/en/old.txt").delete();
		updated.clear();
		ended.clear();
		facade.synchronizeAll("en");
		await("changed file", () -> "works v2".equals(localText("databases/en/obras.xml")));
		await("new file", () -> "artists v1".equals(localText("databases/en/artistas.xml")));
		await("dropped file deleted", () -> !local.existsFile("static/en/old.txt"));
		await("missing file reported", () -> missing.contains("static/en/old.txt"));
		assertFalse("unchanged file not fetched again", updated.contains("databases/en/eventos.xml"));
		await("downloads ended", () -> !ended.isEmpty());
		Thread.sleep(300);
		// Exactly one end of downloads is expected, and by then the new file must already hold its
		// text.
		assertEquals("the downloads end once, after the map's new file", List.of("artists v1"), ended);
	}

	@Test
	public void changedFilesInOneMultipartBundle() throws Exception {
		firstSync();
		// With multipart enabled, changed files arrive together in one response.
		facade.setEnableDownloadMimeMultipart(true);
		ended.clear();
		facade.synchronizeDatabases("en");
		// Even with nothing changed the downloads end once, which this wait counts before the
		// files are changed.
		await("a bundle with nothing to download ends its downloads", () -> ended.size() == 1);
		// The CRLF inside the text must survive the multipart transfer unchanged.
		write("databases/en/obras.xml", "works v3 with\r\nlines");
		write("databases/en/eventos.xml", "events v3");
		facade.synchronizeDatabases("en");
		await("both files of the bundle", () -> "works v3 with\r\nlines".equals(localText("databases/en/obras.xml"))
				&& "events v3".equals(localText("databases/en/eventos.xml")));
	}

	@Test
	public void rankingIsComputedFromTheLikes() throws Exception {
		facade.rateItemWork(501);
		facade.rateItemEvent(101);
		// Two devices like work 501 and one likes event 101, so 501 ranks first with 2 likes and
		// type 'w', and a limit of 1 keeps only it.
		install("DEVICE-B").rateItemWork(501);
		await("likes counted", () -> facade.getRanking(10).size() == 2);
		Vector<RatingItem> ranking = facade.getRanking(10);
		assertEquals(501, ranking.get(0).idObject);
		assertEquals('w', ranking.get(0).type);
		assertEquals(2, ranking.get(0).rating);
		assertEquals(101, ranking.get(1).idObject);
		assertEquals(1, facade.getRanking(1).size());

		BlockingQueue<Vector<RatingItem>> received = new LinkedBlockingQueue<Vector<RatingItem>>();
		// getRankingAsynchronous delivers the list to this observer; the queue lets the test wait
		// up to five seconds for it.
		facade.setRatingObserver(received::add);
		facade.getRankingAsynchronous();
		assertEquals(2, received.poll(5, TimeUnit.SECONDS).size());
	}

	@Test
	public void registrationGivesEachInstallationItsOwnKeptId() throws Exception {
		facade.checkRegistration();
		await("registered", () -> facade.hasBeenValidated());
		String id = facade.getLongCode();
		assertFalse(facade.getShortCode().isEmpty());
		MGBConnectivityFacade other = install("DEVICE-B");
		other.checkRegistration();
		await("other registered", () -> other.hasBeenValidated());
		assertNotEquals(id, other.getLongCode());
		// Registering the same installation again must keep its long code; the pause leaves time
		// for any reply to change it.
		facade.checkRegistration();
		Thread.sleep(300);
		assertEquals("same installation, same id", id, facade.getLongCode());
	}
}
