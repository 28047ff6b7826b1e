/*
 * Sends bundles of protocol items to one HTTP endpoint and passes the replies to an
 * HttpResponseHandler. Both send paths go through post, which formats the items with
 * SimpleMessageParser, ciphers the text when asked, posts it with layer, encoding, device and user
 * headers, and reads an HTTP 200 reply into an HttpResponsePacket. The endpoint, layer, encoding
 * and listener are shared mutable fields. sendMessage copies layer and endpoint when it is called,
 * but encoding and listener are read only when the worker runs. deliver turns a packet into
 * processResponse followed by requestFinished.
 */
package com.aldemex.communications.http;

import android.os.Handler;
import android.os.Looper;

import com.aldemex.communications.context.AndroidCommunicationsContext;
import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.message.ProtocolMessageItem;
import com.aldemex.communications.message.SimpleMessageParser;
import com.aldemex.communications.security.EncryptionCodec;
import com.aldemex.communications.security.SecurityCodecFactory;
import com.aldemex.communications.util.MD5Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.CRC32;

/**
 * Posts message bundles to the endpoint. The request carries its layer ("S" signalling, "D" data)
 * in WB_LAYER, the installation in WB_DEVICE and WB_USER, and its encoding in WB_ENCODING: "N" for
 * plain text, "C" for the bundle ciphered with a key derived from the device id. Asynchronous sends
 * run on the worker threads started by start(n) and hand the reply to the listener.
 */
public class HttpConnectionManager {
	public static final String LAYER_SIGNALING = "S";
	public static final String LAYER_DATA = "D";

	protected String endPoint;
	protected CommunicationsContext context;
	protected String layer = LAYER_SIGNALING;
	/**
	 * Either 'N' or 'C'. post ciphers the body only for 'C' and sends this char as WB_ENCODING.
	 */
	protected char encoding = 'N';
	protected HttpResponseHandler listener;
	/**
	 * Null until start creates it. It is created once and never replaced, so later start calls
	 * keep the first thread count.
	 */
	protected ThreadPoolExecutor workers;
	protected SimpleMessageParser parser = new SimpleMessageParser();

	public HttpConnectionManager(String vEndPoint, CommunicationsContext ctx, int threads) {
		endPoint = vEndPoint;
		context = ctx;
	}

	public void configureEndpoint(String vEndPoint) {
		endPoint = vEndPoint;
	}

	public void setSignalingLayer() {
		layer = LAYER_SIGNALING;
	}

	public void setDataLayer() {
		layer = LAYER_DATA;
	}

	public String getCurrentLayer() {
		return layer;
	}

	public void setEncodingNone() {
		encoding = 'N';
	}

	public void setEncodingCipher() {
		encoding = 'C';
	}

	public void setListener(HttpResponseHandler handler) {
		listener = handler;
	}

	/**
	 * The threads are daemons, so queued sends do not keep the JVM alive. All core threads start
	 * at once. The cast holds because newFixedThreadPool returns a ThreadPoolExecutor.
	 */
	public void start(int threads) {
		if (workers == null) {
			ExecutorService pool = Executors.newFixedThreadPool(threads, r -> {
				Thread t = new Thread(r, "HttpConnectionManager");
				t.setDaemon(true);
				return t;
			});
			workers = (ThreadPoolExecutor) pool;
			workers.prestartAllCoreThreads();
		}
	}

	public int getThreadCount() {
		return workers == null ? 0 : workers.getPoolSize();
	}

	public int getActiveThreadCount() {
		return workers == null ? 0 : workers.getActiveCount();
	}

	/**
	 * The cast keeps the low 32 bits of the unsigned CRC, so a checksum of 0xFFFFFFFF comes out as
	 * -1.
	 */
	public int calculateCRC(String item) {
		CRC32 crc = new CRC32();
		crc.update(item.getBytes(StandardCharsets.UTF_8));
		return (int) crc.getValue();
	}

	/**
	 * Queued for a worker thread; the listener gets the reply, or requestFailed with the HTTP
	 * status, or -1 when the server could not be reached. Replies reach the listener one at a
	 * time: on Android on the main thread, where the app's observers update their screens.
	 */
	public void sendMessage(final ProtocolMessageItem[] items) throws IOException {
		// Layer and endpoint are copied now, so a later setDataLayer or configureEndpoint does not
		// change a send that is already queued.
		final String sendLayer = layer;
		final String url = endPoint;
		// Creates a one-thread pool if none exists yet.
		start(1);
		workers.execute(() -> {
			Runnable result;
			try {
				final HttpResponsePacket packet = post(url, sendLayer, items);
				result = () -> {
					try {
						// A failure inside the listener is only printed, not reported as
						// requestFailed, because the request itself succeeded.
						deliver(packet);
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			} catch (HttpStatusException ex) {
				// HttpStatusException is also an IOException, so it has to be caught before the
				// general case or its status would be lost.
				result = () -> listener.requestFailed(ex.status);
			} catch (Exception ex) {
				result = () -> listener.requestFailed(-1);
			}
			if (context instanceof AndroidCommunicationsContext)
				new Handler(Looper.getMainLooper()).post(result);
			else
				synchronized (this) {
					// Off Android the result runs on the worker while holding this object's lock,
					// so two workers never run listener code at the same time.
					result.run();
				}
		});
	}

	public void sendSynchronousMessage(ProtocolMessageItem[] items) throws Exception {
		sendSynchronousMessage(items, true);
	}

	public HttpResponsePacket sendSynchronousMessage(ProtocolMessageItem[] items, boolean useListener) throws Exception {
		// Runs on the caller's thread. A non-200 reply surfaces as HttpStatusException and nothing
		// goes to requestFailed.
		HttpResponsePacket packet = post(endPoint, layer, items);
		if (useListener)
			deliver(packet);
		return packet;
	}

	protected void deliver(HttpResponsePacket packet) throws Exception {
		if (listener != null) {
			// The lookup ignores case, because HttpResponsePacket lower-cases its keys.
			String message = packet.headers.get("Message");
			listener.processResponse(message != null ? message : packet.responseBody, packet.responseBody, packet.data, packet.headers);
			listener.requestFinished();
		}
	}

	protected EncryptionCodec getCipher() {
		// The MD5 hex of the device id is 32 chars. The first 8 become the IV and the remaining 24
		// become the Triple DES key, which are the lengths getSuitableCodecInstance takes.
		String key = MD5Util.md5Hash(context.getDeviceId());
		return SecurityCodecFactory.getSuitableCodecInstance(key.substring(0, 8), key.substring(8));
	}

	protected HttpResponsePacket post(String url, String sendLayer, ProtocolMessageItem[] items) throws IOException {
		String body = parser.formatBundle(items);
		// The formatted text is what gets ciphered, so a 'C' body is the Base64 of the ciphered
		// UTF-8 bytes.
		if (encoding == 'C')
			body = getCipher().encrypt(body);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			conn.setRequestProperty("WB_LAYER", sendLayer);
			conn.setRequestProperty("WB_ENCODING", String.valueOf(encoding));
			conn.setRequestProperty("WB_DEVICE", context.getDeviceId());
			// WB_USER is left out while no user id is stored.
			String user = context.getPersonalStorage().getUserId();
			if (user != null)
				conn.setRequestProperty("WB_USER", user);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// Only 200 counts as success; any other code, even another 2xx, throws
			// HttpStatusException.
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new HttpStatusException(status);
			HttpResponsePacket packet = new HttpResponsePacket();
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The whole body is read into memory before it is decoded as UTF-8.
				in.transferTo(bytes);
				packet.data = bytes.toByteArray();
			}
			packet.responseBody = new String(packet.data, StandardCharsets.UTF_8);
			// HttpURLConnection lists the status line under a null key, which is skipped. For a
			// repeated header only the first value in its list is kept.
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				if (header.getKey() != null)
					packet.headers.put(header.getKey(), header.getValue().get(0));
			}
			return packet;
		} finally {
			// Runs even when a status error or a read failure is thrown.
			conn.disconnect();
		}
	}

	/**
	 * Carries the HTTP status so that sendMessage can pass it to requestFailed.
	 */
	static class HttpStatusException extends IOException {
		final int status;

		HttpStatusException(int vStatus) {
			super("HTTP status " + vStatus);
			status = vStatus;
		}
	}
}
