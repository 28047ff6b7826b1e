/*
 * Exercises ConnectivityFacade's alert queue, asset messages, activation codes, credit,
 * installation information, endpoint moves, file utilities and on-device storage against a
 * ContentServer on a free local port. setUp starts a fresh server through start, which records
 * every server in servers so that tearDown stops them all and points content at the newest
 * server's folder. install builds a facade with a unique app name, routes each notification into
 * events as one comma-joined string, and waits until registration is validated. The facade's
 * network work finishes asynchronously, so tests read its results by polling with await instead of
 * asserting straight after a call.
 */
package com.aldemex.communications.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldemex.communications.apps.common.GameStageAchievement;
import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.message.RPCInterface;
import com.aldemex.communications.protocol.AlertData;
import com.aldemex.communications.protocol.ConnectionManager;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The library's calls besides sync, likes and ranking, on the plain Java platform against the
 * content server stand-in.
 */
public class ConnectivityFacadeTest {
	ContentServer server;
	List<ContentServer> servers = new ArrayList<ContentServer>();
	/**
	 * Synchronized because notification observers append to it while the test thread polls it from
	 * await conditions.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		server = start();
	}

	@After
	public void tearDown() {
		for (ContentServer s : servers)
			s.stop();
	}

	/**
	 * Overwritten by every start, so it names the folder of the most recently started server;
	 * files written here are what that server serves.
	 */
	File content;

	ContentServer start() throws Exception {
		content = Files.createTempDirectory("content").toFile();
		// Port 0 is passed and the real port is read back later through getPort when building
		// endpoint URLs.
		ContentServer s = new ContentServer(0, content);
		s.start();
		servers.add(s);
		return s;
	}

	ConnectivityFacade install(String device) throws Exception {
		// The nanoTime suffix gives each install its own app name and so its own local storage,
		// while the device string is kept; a second install with the same device therefore reaches
		// the server as that device with empty local state.
		return install(new CommunicationsContext("LIB" + System.nanoTime(), device));
	}

	ConnectivityFacade install(CommunicationsContext ctx) throws Exception {
		ConnectivityFacade f = new ConnectivityFacade(ctx, "http://localhost:" + server.getPort() + "/server");
		// The payload is cast to a String array and joined, so a payload of asset, ack, core, A1
		// and more fields becomes a line starting "asset,ack,core,A1", which is what the tests
		// match with startsWith.
		f.getNotificationManager().addObserver((o, e) -> events.add(String.join(",", (String[]) e)));
		f.checkRegistration();
		// checkRegistration only starts registration; without this wait a test could read an empty
		// long or short code.
		await("registered", f::hasBeenValidated);
		return f;
	}

	/**
	 * Polls up to 200 times 25 ms apart, roughly five seconds, then checks once more so a timeout
	 * fails with the message in what.
	 */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(25);
		assertTrue(what, condition.getAsBoolean());
	}

	@Test
	public void alertsAreStoredUpToTwentyKeptAcrossStartsAndReadByKind() throws Exception {
		CommunicationsContext ctx = new CommunicationsContext("ALERTS" + System.nanoTime(), "DEV-ALERT");
		ConnectivityFacade facade = install(ctx);
		// Alert 23 alone gets control field "6"; every other alert gets "1", which shares no bit
		// with 4 or 8.
		for (int i = 1; i <= 23; i++)
			server.alert("News " + i, "Open late", i == 23 ? "6" : "1", 3600);
		// Twenty-three alerts are sent but only twenty are kept, so the three oldest are dropped
		// and the queue head is "News 4".
		facade.connectForPendingMessages();
		// Waits for the last alert by name instead of by count, because the count stops at twenty
		// before all alerts have arrived.
		await("alerts arrive", () -> facade._alertBucket.stream().anyMatch(a -> a.type.equals("News 23")));
		assertEquals(20, facade.getPendingAlerts());
		assertEquals("News 4", facade.getNextAlert().type);
		assertEquals(19, facade.getPendingAlerts());

		// Built without install, so no registration runs; the 19 alerts it reports come only from
		// the stored queue of the same context.
		ConnectivityFacade restarted = new ConnectivityFacade(ctx, "http://localhost:" + server.getPort() + "/server");
		assertEquals("kept across starts", 19, restarted.getPendingAlerts());
		// With the mask reading, 6 and 4 share bit 4, so News 23 matches; 6 and 8 share no bit, so
		// the next call finds nothing.
		AlertData inContext = restarted.getNextAlertInContext(4);
		assertEquals("the control field is a mask of contexts", "News 23", inContext.type);
		assertNull(restarted.getNextAlertInContext(8));
		restarted.flushAlertQueue();
		assertEquals(0, restarted.getPendingAlerts());
	}

	@Test
	public void alertExpiryAndFieldsFollowThePayload() {
		long now = com.aldemex.communications.time.TimeServer.getTimestamp();
		// Payload fields are title, message, control field, timestamp and validity; a timestamp 10
		// units back lies inside the validity of 60 and one 100 units back lies outside it, using
		// getTimestamp's units.
		AlertData live = new AlertData("t", "m", new java.util.Vector<String>(List.of("t", "m", "3", String.valueOf(now - 10), "60")));
		AlertData old = new AlertData("t", "m", new java.util.Vector<String>(List.of("t", "m", "3", String.valueOf(now - 100), "60")));
		assertFalse(live.isExpired());
		assertTrue(old.isExpired());
		assertFalse("no timestamp, never expires", new AlertData("t", "m").isExpired());
		assertEquals("3", live.getControlField());
		assertEquals("", new AlertData("t", "m").getControlField());
	}

	@Test
	public void assetMessagesGoToTheirDestinationUntilDeleted() throws Exception {
		ConnectivityFacade sender = install("DEV-SENDER");
		ConnectivityFacade receiver = install("DEV-RECEIVER");
		// The payload holds a comma, a hash and a newline; events carry it in Base64, which has no
		// commas, so the joined event string stays unambiguous.
		sender.sendAssetMessage(receiver.getLongCode(), "gift", "bunch,of#flowers\n".getBytes());
		// Asset ids come back in sending order, A1 then A2, which the later steps rely on.
		await("sender told", () -> events.stream().anyMatch(e -> e.startsWith("asset,ack,core,A1")));
		receiver.connectForPendingMessages();
		await("receiver told of the asset", () -> receiver.getPendingMessageAssets() == 1);
		AlertData notice = receiver.getNextMessageAsset();
		assertEquals("A1", notice.type);
		// Field 5 of the notice holds the description given by the sender.
		assertEquals("gift", notice.getField(5));
		receiver.downloadAssetMessage(notice.type);
		await("asset received", () -> events.contains("asset,received,A1," + com.aldemex.communications.util.Base64.encodeBytes("bunch,of#flowers\n".getBytes())));
		sender.sendAssetMessage(receiver.getLongCode(), "note", "hello".getBytes());
		await("sender told", () -> events.stream().anyMatch(e -> e.startsWith("asset,ack,core,A2")));
		String payload = com.aldemex.communications.util.Base64.encodeBytes("hello".getBytes());
		// The synchronous download returns the Base64 text and also raises the received event,
		// which the next assertion expects exactly once.
		assertEquals(payload, receiver.downloadAssetMessageSynchronous("A2"));
		assertEquals("received once", 1, events.stream().filter(e -> e.equals("asset,received,A2," + payload)).count());
		// Gives the server time to delete both assets before asking for them again.
		Thread.sleep(200);
		assertNull("deleted once received", receiver.downloadAssetMessageSynchronous("A1"));
		assertNull("deleted once received", receiver.downloadAssetMessageSynchronous("A2"));
	}

	@Test
	public void activationCodesRewardOnceAndCountForTheirOwner() throws Exception {
		ConnectivityFacade owner = install("DEV-OWNER");
		ConnectivityFacade friend = install("DEV-FRIEND");
		assertFalse("an unknown code", friend.activateCode("NOCODE", 5));
		// The owner's short code is the activation code; the reward amount becomes the friend's
		// credit.
		assertTrue(friend.activateCode(owner.getShortCode(), 25));
		assertEquals(25, friend.getCredit());
		assertTrue(friend.hasActivatedCode());
		assertFalse("once only", friend.activateCode(owner.getShortCode(), 25));
		// Only the local record is removed, so the refusal that follows must come from the server.
		friend.deleteActivatedCode();
		assertFalse("the server remembers it", friend.activateCode(owner.getShortCode(), 25));
		owner.connectForPendingMessages();
		// The owner learns of the activation only through pending messages, hence
		// connectForPendingMessages before the wait.
		await("owner counts the activation", () -> owner.getActivationsCount() == 1);

		ConnectivityFacade reinstalled = install("DEV-FRIEND");
		await("a reinstall learns it already activated", reinstalled::hasActivatedCode);
	}

	@Test
	public void creditAndConfigurationAreKeptByTheServer() throws Exception {
		ConnectivityFacade facade = install("DEV-CREDIT");
		facade.setCredit(30);
		facade.addCredit(5);
		// 30 + 5 - 10 leaves 25, and each of the three calls raises one "credit,update,facade,"
		// event whose last field is empty.
		facade.subCredit(10);
		assertEquals(25, facade.getCredit());
		assertEquals(3, events.stream().filter("credit,update,facade,"::equals).count());
		facade.getContext().getVirtualAssetsInstance().setConfigurationDataBase64(com.aldemex.communications.util.Base64.encodeBytes("level=3".getBytes()));
		facade.synchronizeCredit();
		// Lets synchronizeCredit deliver credit and configuration to the server before the
		// reinstall asks for them.
		Thread.sleep(300);

		ConnectivityFacade reinstalled = install("DEV-CREDIT");
		// A reinstall starts from zero; the server copy arrives only after updateRemoteCredit.
		assertEquals(0, reinstalled.getCredit());
		reinstalled.updateRemoteCredit();
		await("credit restored", () -> reinstalled.getCredit() == 25 && reinstalled.getConfiguration() != null);
		assertArrayEquals("level=3".getBytes(), reinstalled.getConfiguration());
	}

	@Test
	public void installationInformationTokenFacebookAndMarketing() throws Exception {
		ConnectivityFacade a = install("DEV-A");
		ConnectivityFacade b = install("DEV-B");
		// Fields are read by name and return in request order; the token is empty until
		// registerNotificationCredentials is called.
		assertEquals(List.of("es", "Biloxta", ""), b.getInstallationInformation(a.getLongCode(), new ArrayList<String>(List.of("clang", "model", "token"))));
		a.registerNotificationCredentials("tok-1");
		await("token kept", () -> b.getInstallationInformation(a.getLongCode(), "token").equals(List.of("tok-1")));
		assertTrue(a.hasBeenNotificationRegistered());
		a.unregisterNotificationToken();
		await("token dropped", () -> b.getInstallationInformation(a.getLongCode(), "token").equals(List.of("")));
		assertFalse(a.hasBeenNotificationRegistered());

		a.setFacebookUser("fb-a");
		a.synchronizeFacebookMapping();
		List<String[]> told = Collections.synchronizedList(new ArrayList<String[]>());
		// The handler receives each filtered list, so the last entry reflects the most recent
		// lookup.
		b.setFacebookHandler(told::add);
		await("mapping kept", () -> {
			// Only the user mapped through synchronizeFacebookMapping survives the filter; the
			// unknown id is left out.
			String[] players = b.getPlayersFromFacebookUserListSynchronous(new String[] { "fb-a", "fb-unknown" });
			return players != null && players.length == 1;
		});
		assertArrayEquals(new String[] { "fb-a" }, told.get(told.size() - 1));
		int before = told.size();
		b.getPlayersFromFacebookUserList(new String[] { "fb-a" });
		await("asynchronous filter told too", () -> told.size() > before);

		// the marketing indication file arriving by sync makes the installation ask for marketing
		Files.write(new File(content, "mk_indication").toPath(), "1".getBytes());
		// The sync brings the indication file to installation a, which then sets a non-empty
		// marketing field that b can read.
		a.synchronizeData();
		await("marketing request", () -> !b.getInstallationInformation(a.getLongCode(), "marketing").get(0).isEmpty());
	}

	@Test
	public void endpointBucketAndUploadFollowTheServer() throws Exception {
		install("DEV-FIRST");
		ConnectivityFacade facade = install("DEV-MOVE");
		ContentServer other = start();
		// The endpoint and the bucket are moved in two separate calls, one value each, with null
		// leaving the other unchanged.
		server.move("http://localhost:" + other.getPort() + "/server", null);
		server.move(null, 3);
		facade.connectForPendingMessages();
		// Moves are delivered as pending messages; the new endpoint is then kept as a stored
		// configuration parameter.
		await("bucket changed", () -> facade.getSyncManager().getBundleId() == 3);
		assertEquals("http://localhost:" + other.getPort() + "/server", facade.getStorageManager().getConfigurationParameter(ConnectivityFacade.__WB_SERVER_ENDPOINT));
		String first = facade.getLongCode();
		// Registering again reaches the new server, which hands out a different long code than the
		// first one.
		facade.checkRegistration();
		await("registered with the new server", () -> !first.equals(facade.getLongCode()));

		facade.getContext().getFileUtils().createFile("photo.txt", "picture".getBytes());
		ConnectionManager conn = facade.getConnectionManager();
		conn.setDataLayer();
		// The upload goes out on the data layer; once the server accepts it the local file is
		// deleted, which is what the wait detects.
		conn.pushMessage(new RPCInterface().uploadFile("picture", "photo.txt", "holiday", 'D'));
		conn.sendMessages();
		await("uploaded file removed", () -> !facade.getContext().getFileUtils().existsFile("photo.txt"));
	}

	static int openFiles() {
		// Counts this process's open file descriptors by listing the procfs folder, so it needs a
		// system that provides /proc.
		return new File("/proc/self/fd").list().length;
	}

	@Test
	public void fileUtilsResolveNamesOnceReadWithoutLeaksAndReportFailures() throws Exception {
		com.aldemex.communications.file.FileUtils files = new CommunicationsContext("FILES" + System.nanoTime(), "DEV-FILES").getFileUtils();
		// The folder argument is prefixed to the name, so the file is read back as
		// "notes/note.txt".
		files.createFile("note.txt", "notes", "first line\nsecond".getBytes());
		assertEquals("first line\nsecond", new String(files.getDataFileContents("notes/note.txt")));
		files.createFile("one.txt", "one line".getBytes());
		assertEquals("a line without a byte order mark keeps its first letter", "one line", files.getRandomLineInFile("one.txt"));

		int before = openFiles();
		for (int i = 0; i < 40; i++) {
			assertEquals("one line", files.getStringFileContentsUTF8("one.txt"));
			assertEquals("one line", files.getStringFileContents("one.txt"));
		}
		// Eighty reads each open a reader; allowing fewer than ten new descriptors shows the
		// readers are closed and leaves room for descriptors opened by other threads.
		assertTrue("the readers are closed", openFiles() - before < 10);

		assertFalse("a missing file is not renamed", files.renameFile("missing.txt", "other.txt"));
		assertTrue(files.renameFile("one.txt", "two.txt"));
		org.junit.Assert.assertThrows("a folder cannot be written as a file", java.io.IOException.class,
				() -> files.copyFile(new java.io.ByteArrayInputStream("x".getBytes()), "notes"));
	}

	@Test
	public void storedItemsAchievementsAndFirstRunStayOnTheDevice() throws Exception {
		CommunicationsContext ctx = new CommunicationsContext("LOCAL" + System.nanoTime(), "DEV-LOCAL");
		// Constructed without install: every check here uses only local storage and never needs
		// registration.
		ConnectivityFacade facade = new ConnectivityFacade(ctx, "http://localhost:" + server.getPort() + "/server");
		byte[] data = "secret list".getBytes();
		// The item is written ciphered, yet the caller's array must hold its plain bytes
		// afterwards and the file on disk must differ from the plain text.
		facade.serializeResourceItem("prefs", data);
		assertArrayEquals("the caller's buffer is restored", "secret list".getBytes(), data);
		assertNotEquals("secret list", new String(Files.readAllBytes(new File(ctx.getFileUtils().getFolderPath("storage/prefs")).toPath())));
		assertArrayEquals(data, facade.unserializeResourceItem("prefs"));
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		new java.io.ObjectOutputStream(bytes).writeObject(new ArrayList<String>(List.of("a", "b")));
		facade.serializeResourceItem("list", bytes.toByteArray());
		// unserializeObjectItem runs Java deserialization on the stored bytes, so the list written
		// by ObjectOutputStream comes back equal.
		assertEquals(List.of("a", "b"), facade.unserializeObjectItem("list"));
		ctx.setDeviceId("ANOTHER");
		// The cipher key depends on the device id, so after changing it the same item can no
		// longer be read and null is returned.
		assertNull("another device's key cannot read it", facade.unserializeObjectItem("list"));

		facade.setPointAndStars(1, 2, 300, 3);
		GameStageAchievement stage = facade.getAchievement(1, 2);
		assertEquals(300, stage.points);
		assertEquals(3, facade.getStars(1, 2));
		facade.clearPointAndStars(1, 2);
		assertEquals(0, facade.getPoints(1, 2));
		assertEquals(0, facade.getGlobalPoints());
		// 1L << 33 is 8589934592, beyond the int range, so the global points must be stored as a
		// long.
		facade.setGlobalPoints(1L << 33);
		assertEquals(1L << 33, facade.getGlobalPoints());

		assertTrue(facade.isFirstTime());
		// The first call records that the app has run, so every later call returns false.
		assertFalse(facade.isFirstTime());
		// The first check stores the current language and reports true; after a change it reports
		// false and stores the new code.
		assertTrue("the first language is stored", facade.checkCurrentLanguageCode());
		ctx.setLanguage("en");
		assertFalse(facade.checkCurrentLanguageCode());
		assertEquals("en", facade.getStoredLanguageCode());
	}
}
