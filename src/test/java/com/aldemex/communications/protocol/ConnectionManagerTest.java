/*
 * Feeds hand-built packets straight to ConnectionManager's incoming-signal handler and checks
 * which commands it acts on itself and which it passes to the ResponseHandler, whose
 * handleSignalingMessage records each command in handled. ID, configuration, alert and credit
 * packets change the context's personal storage, alert observer or virtual assets, while others
 * reach the handler. SynchronizationManager is checked the same way, keeping its file deletions
 * and passing the rest on. A last test reads typed configuration values back and checks that the
 * stored file does not hold them in plain text.
 */
package com.aldemex.communications.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.message.ProtocolMessageItem;
import com.aldemex.communications.storage.PersonalStorageFacade;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ConnectionManagerTest {
	CommunicationsContext ctx;
	ConnectionManager manager;
	PersonalStorageFacade storage;
	List<String> handled = new ArrayList<String>();
	List<String> alerts = new ArrayList<String>();

	@Before
	public void setUp() {
		ctx = new CommunicationsContext("CM" + System.nanoTime(), "DEV1");
		storage = ctx.getPersonalStorage();
		// The endpoint is never contacted here, because every test calls the handlers directly.
		manager = new ConnectionManager(ctx, "http://localhost:1/server");
		manager.setResponseHandler(new ResponseHandler() {
			public void handleDataMessage(ProtocolMessageItem p, String d, byte[] b, String f) {
			}

			public void handleSignalingMessage(ProtocolMessageItem p) {
				handled.add(p.command);
			}

			public void handleControlMessage(ProtocolMessageItem p) {
			}

			public void handleErrorNotification() {
			}
		});
		manager.setAlertObserver((title, message, payload) -> alerts.add(title + "|" + message + "|" + payload.size()));
	}

	static ProtocolMessageItem packet(String command, String seq, String... fields) {
		// The sequence id slot carries a value of its own for some commands, such as the user id
		// in ID packets.
		ProtocolMessageItem p = new ProtocolMessageItem(command, seq);
		for (String f : fields)
			p.appendField(f);
		return p;
	}

	@Test
	public void idPacketStoresAndValidatesTheUserIdAndTheShortOne() throws Exception {
		assertFalse(storage.hasBeenValidatedUserId());
		// The user id travels as the sequence id and the single field is the short id.
		manager.handleIncomingSignalingMessage(packet("ID", "U77", "AB12CD"));
		assertEquals("U77", storage.getUserId());
		assertEquals("AB12CD", storage.getShortUserId());
		assertTrue(storage.hasBeenValidatedUserId());
		// With more than one field the short id is not taken, though the user id is.
		manager.handleIncomingSignalingMessage(packet("ID", "U78", "X", "extra"));
		assertEquals("U78", storage.getUserId());
		assertEquals("short id kept when the packet has more fields", "AB12CD", storage.getShortUserId());
	}

	@Test
	public void configurationPacketsSetAndDeleteParameters() throws Exception {
		manager.handleIncomingSignalingMessage(packet("CF", "1", "colour", "blue"));
		assertEquals("blue", storage.getConfigurationParameter("colour"));
		// A CF packet with a name but no value sets nothing.
		manager.handleIncomingSignalingMessage(packet("CF", "2", "lonely"));
		assertNull(storage.getConfigurationParameter("lonely"));
		manager.handleIncomingSignalingMessage(packet("DCF", "3", "colour"));
		assertFalse(storage.isDefinedParameter("colour"));
		assertTrue("handled by the manager, not passed on", handled.isEmpty());
	}

	@Test
	public void alertPacketsGoToTheObserverAndOthersToTheHandler() throws Exception {
		// All five fields reach the observer as the payload, besides title and message.
		manager.handleIncomingSignalingMessage(packet("ALT", "4", "News", "Open late", "1", "100", "50"));
		assertEquals("[News|Open late|5]", alerts.toString());
		manager.handleIncomingSignalingMessage(packet("FP", "5", "a.xml", "f00"));
		assertEquals("[FP]", handled.toString());
	}

	@Test
	public void creditPacketsSetTheCreditWithOrWithoutConfiguration() throws Exception {
		manager.handleIncomingSignalingMessage(packet("ASD", "6", "40"));
		assertEquals("a credit alone is taken", 40, ctx.getVirtualAssetsInstance().getCredit());
		// A second field is taken as the Base64 configuration and stored as given, alongside the
		// credit.
		manager.handleIncomingSignalingMessage(packet("ASD", "7", "12", "bGV2ZWw="));
		assertEquals(12, ctx.getVirtualAssetsInstance().getCredit());
		assertEquals("bGV2ZWw=", ctx.getVirtualAssetsInstance().getConfigurationDataBase64());
	}

	@Test
	public void syncManagerKeepsItsOwnPacketsAndPassesOnTheRest() throws Exception {
		com.aldemex.communications.storage.SynchronizationManager sync = new com.aldemex.communications.storage.SynchronizationManager(0, manager,
				manager.getResponseHandler());
		sync.handleSignalingMessage(packet("DF", "8", "gone.xml"));
		assertTrue("a file deletion is the sync manager's own", handled.isEmpty());
		sync.handleSignalingMessage(packet("NAC", "9"));
		assertEquals("[NAC]", handled.toString());
	}

	@Test
	public void typedParametersReadBackAndDefaultWhenUnset() {
		storage.setIntConfigurationParameter("i", -3);
		storage.setLongConfigurationParameter("l", 1L << 40);
		storage.setBoolConfigurationParameter("b", true);
		assertEquals(-3, storage.getIntConfigurationParameter("i"));
		assertEquals(1L << 40, storage.getLongConfigurationParameter("l"));
		assertTrue(storage.getBoolConfigurationParameter("b"));
		assertEquals(0, storage.getIntConfigurationParameter("unset"));
		assertFalse(storage.getBoolConfigurationParameter("unset"));
		assertEquals("stored ciphered, not in plain", -1,
				new String(new CommunicationsContext(ctx.getAppName(), "x").getFileUtils().getDataFileContents(".info.properties")).indexOf("1099511627776"));
	}
}
