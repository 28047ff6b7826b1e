package contentserver;

import com.aldemex.communications.message.ProtocolMessageItem;
import com.aldemex.communications.message.SimpleMessageParser;
import com.aldemex.communications.security.SecurityCodecFactory;
import com.aldemex.communications.util.MD5Util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * STAND-IN for the content server that the communications library talks to, which can't be had
 * here. It answers the library's own wire format (SimpleMessageParser) from its content folder
 * and its own state: fingerprints are the MD5 of the files it holds, installations get a user id
 * and a short id (also their activation code) on REG, likes are counted and the ranking is
 * computed from them, and it keeps each installation's credit, configuration, token, Facebook id
 * and the asset messages sent to it until deleted. What it has for an installation (alerts,
 * activations of its code, endpoint or bucket changes) rides on the reply to its next request.
 * Plain GET serves the files.
 *
 * Start: java -cp target/classes contentserver.ContentServer PORT FOLDER
 * Build step: java -cp target/classes contentserver.ContentServer --map FOLDER OUT writes the
 * resource map (each file with its fingerprint) that the app bundles.
 */
public class ContentServer {
	public static final String MAP_NAME = "sync_resource.map";
	static final String BOUNDARY = "\r\n--xjnxhxjhsh\r\n";

	protected final File folder;
	protected final HttpServer http;
	protected final SimpleMessageParser parser = new SimpleMessageParser();
	protected final Map<String, Installation> installations = new HashMap<String, Installation>();
	/** Asset messages until deleted: id to {payload, type}. */
	protected final Map<String, String[]> assets = new HashMap<String, String[]>();
	protected int deletedAssets;
	protected final Map<String, String> uploads = new HashMap<String, String>();
	protected final Map<String, Integer> likes = new HashMap<String, Integer>();

	public ContentServer(int port, File vFolder) throws IOException {
		folder = vFolder;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
	}

	public static void main(String[] args) throws Exception {
		if ("--map".equals(args[0])) {
			new ContentServer(0, new File(args[1])).writeResourceMap(new File(args[2]));
			return;
		}
		ContentServer server = new ContentServer(Integer.parseInt(args[0]), new File(args[1]));
		server.start();
		System.out.println("Content server on port " + server.getPort() + " serving " + args[1]);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** Files of the folder as paths relative to it, in order. */
	public List<String> fileList() {
		TreeSet<String> names = new TreeSet<String>();
		collect(folder, "", names);
		return new ArrayList<String>(names);
	}

	private void collect(File dir, String prefix, TreeSet<String> names) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files) {
				if (f.isDirectory())
					collect(f, prefix + f.getName() + "/", names);
				else
					names.add(prefix + f.getName());
			}
	}

	public String resourceMap() {
		StringBuilder map = new StringBuilder();
		for (String name : fileList())
			map.append(name).append('\n');
		return map.toString();
	}

	public String mapFingerprint() {
		return md5(resourceMap().getBytes(StandardCharsets.UTF_8));
	}

	/** "" for a file the folder does not hold. */
	public String fingerprint(String name) {
		File f = file(name);
		return f == null ? "" : md5(read(f));
	}

	protected void writeResourceMap(File out) throws IOException {
		StringBuilder map = new StringBuilder(MAP_NAME + "=" + mapFingerprint() + "\n");
		for (String name : fileList())
			map.append(name).append('=').append(fingerprint(name)).append('\n');
		out.getParentFile().mkdirs();
		Files.write(out.toPath(), map.toString().getBytes(StandardCharsets.UTF_8));
	}

	protected File file(String name) {
		File f = new File(folder, name);
		try {
			boolean inside = f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
			return inside && f.isFile() ? f : null;
		} catch (IOException e) {
			return null;
		}
	}

	static byte[] read(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			return new byte[0];
		}
	}

	static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	protected synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			if ("GET".equals(exchange.getRequestMethod())) {
				File f = file(exchange.getRequestURI().getPath().substring(1));
				reply(exchange, f == null ? 404 : 200, f == null ? new byte[0] : read(f));
				return;
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String device = exchange.getRequestHeaders().getFirst("WB_DEVICE");
			if ("C".equals(exchange.getRequestHeaders().getFirst("WB_ENCODING"))) {
				String key = MD5Util.md5Hash(device);
				body = SecurityCodecFactory.getSuitableCodecInstance(key.substring(0, 8), key.substring(8)).decrypt(body);
			}
			Vector<ProtocolMessageItem> items = parser.parseBundle(body);
			exchange.getResponseHeaders().add("Time", String.valueOf(System.currentTimeMillis() / 1000));
			boolean dataLayer = "D".equals(exchange.getRequestHeaders().getFirst("WB_LAYER"));
			exchange.getResponseHeaders().add("WB_LAYER", dataLayer ? "D" : "S");
			if (dataLayer && !items.isEmpty()) {
				data(exchange, items.get(0));
			} else {
				List<ProtocolMessageItem> replies = new ArrayList<ProtocolMessageItem>();
				for (ProtocolMessageItem item : items)
					signaling(device, item, replies);
				replies.addAll(installation(device).pending);
				installation(device).pending.clear();
				reply(exchange, 200, parser.formatBundle(replies.toArray(new ProtocolMessageItem[0])).getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, new byte[0]);
		}
	}

	static ProtocolMessageItem item(String command, String seqId, String... fields) {
		ProtocolMessageItem item = new ProtocolMessageItem(command, seqId);
		for (String field : fields)
			item.appendField(field);
		return item;
	}

	/** What the server knows of one installation. */
	static class Installation {
		String user, shortId;
		int activations;
		final Map<String, String> info = new HashMap<String, String>();
		final List<ProtocolMessageItem> pending = new ArrayList<ProtocolMessageItem>();
	}

	protected Installation installation(String device) {
		Installation i = installations.get(device);
		if (i == null) {
			installations.put(device, i = new Installation());
			i.user = "U" + (1000 + installations.size() - 1);
			i.shortId = MD5Util.md5Hash(i.user).substring(0, 6).toUpperCase();
		}
		return i;
	}

	protected Installation byCode(String code) {
		for (Installation i : installations.values())
			if (i.user.equals(code) || i.shortId.equals(code))
				return i;
		return null;
	}

	/** Queues an alert for every installation: ALT title, message, control field, timestamp, ttl. */
	public synchronized void alert(String title, String message, String control, long ttlSeconds) {
		for (Installation i : installations.values())
			i.pending.add(item("ALT", "0", title, message, control, String.valueOf(System.currentTimeMillis() / 1000), String.valueOf(ttlSeconds)));
	}

	/** Tells every installation, on its next request, to use another endpoint (CEP) or bucket (UBK). */
	public synchronized void move(String endpoint, Integer bucket) {
		for (Installation i : installations.values())
			i.pending.add(endpoint != null ? item("CEP", "0", endpoint) : item("UBK", "0", String.valueOf(bucket)));
	}

	protected void signaling(String device, ProtocolMessageItem in, List<ProtocolMessageItem> out) {
		Vector<String> p = in.payload;
		Installation me = installation(device);
		switch (in.command) {
		case "REG":
			for (String field : p.get(0).split(","))
				me.info.put(field.substring(0, field.indexOf(':')), field.substring(field.indexOf(':') + 1));
			out.add(item("ID", me.user, me.shortId));
			if (me.activations > 0)
				out.add(item("VCN", in.seqId, String.valueOf(me.activations)));
			break;
		case "FP":
			String name = p.get(0);
			if (name.startsWith(MAP_NAME))
				out.add(item("FP", in.seqId, MAP_NAME, mapFingerprint()));
			else
				out.add(item("FP", in.seqId, name, fingerprint(name)));
			break;
		case "FPB":
			ProtocolMessageItem fpb = item("FPB", in.seqId, p.get(0));
			for (int i = 1; i + 1 < p.size(); i += 2) {
				fpb.appendField(p.get(i));
				fpb.appendField(fingerprint(p.get(i)));
			}
			out.add(fpb);
			break;
		case "LK":
			likes.merge(p.get(1) + "," + p.get(0), 1, Integer::sum);
			out.add(item("ACK", in.seqId));
			break;
		case "VC":
			me.info.put("credit", p.get(0));
			me.info.put("config", p.size() > 1 ? p.get(1) : "");
			out.add(item("ACK", in.seqId));
			break;
		case "ASR":
			out.add(item("ASD", in.seqId, me.info.getOrDefault("credit", "0"), me.info.getOrDefault("config", "")));
			break;
		case "URC":
			out.add(item("SRC", in.seqId, me.info.getOrDefault("credit", "0")));
			break;
		case "CC":
			// a code is another installation's short id, and each installation activates one
			Installation owner = byCode(p.get(0));
			if (owner != null && owner != me && me.activations == 0) {
				me.activations++;
				owner.pending.add(item("NAC", "0"));
				out.add(item("AC", in.seqId, p.get(1)));
				out.add(item("ACK", in.seqId));
			}
			break;
		case "SAT":
			Installation to = byCode(p.get(0));
			String id = "A" + (assets.size() + deletedAssets + 1);
			assets.put(id, new String[] { p.get(2), p.get(1) });
			if (to != null)
				to.pending.add(item("ALT", "0", id, "@SSET", "0", String.valueOf(System.currentTimeMillis() / 1000), "86400", p.get(1), me.user));
			out.add(item("SATR", in.seqId, id));
			break;
		case "ASTR":
			if (assets.containsKey(p.get(0)))
				out.add(item("ASTC", in.seqId, p.get(0), assets.get(p.get(0))[0]));
			break;
		case "ASTD":
			if (assets.remove(p.get(0)) != null)
				deletedAssets++;
			out.add(item("ACK", in.seqId));
			break;
		case "GPI":
			Installation asked = byCode(p.get(0));
			ProtocolMessageItem info = item("GPIR", in.seqId);
			for (String feature : p.subList(1, p.size()))
				info.appendField(asked == null ? "" : asked.info.getOrDefault(feature, ""));
			out.add(info);
			break;
		case "FBM":
			me.info.put("facebook", p.get(0));
			out.add(item("FBM", in.seqId, p.get(0)));
			break;
		case "FBFT":
			ProtocolMessageItem players = item("FBFTR", in.seqId);
			for (Installation i : installations.values())
				if (p.contains(i.info.get("facebook")))
					players.appendField(i.info.get("facebook"));
			out.add(players);
			break;
		case "INRT":
			me.info.put("token", p.get(0));
			out.add(item("ACK", in.seqId));
			break;
		case "INUT":
			me.info.remove("token");
			out.add(item("ACK", in.seqId));
			break;
		case "MKR":
			me.info.merge("marketing", "1", (a, b) -> String.valueOf(Integer.parseInt(a) + 1));
			out.add(item("ACK", in.seqId));
			break;
		default:
			// VLFP, RR and any other notification are acknowledged
			out.add(item("ACK", in.seqId));
		}
	}

	protected void data(HttpExchange exchange, ProtocolMessageItem in) throws IOException {
		Vector<String> p = in.payload;
		ProtocolMessageItem answer;
		byte[] body = new byte[0];
		String fingerprint = "";
		switch (in.command) {
		case "RM":
			answer = item("RM", in.seqId, p.get(0));
			body = resourceMap().getBytes(StandardCharsets.UTF_8);
			fingerprint = md5(body);
			break;
		case "DT":
			File f = file(p.get(0));
			if (f == null) {
				answer = item("FNF", in.seqId, p.get(0));
			} else {
				answer = item("RF", in.seqId, p.get(0));
				body = read(f);
				fingerprint = md5(body);
			}
			break;
		case "DB":
			ByteArrayOutputStream parts = new ByteArrayOutputStream();
			List<String> fingerprints = new ArrayList<String>();
			for (String name : p.subList(1, p.size())) {
				File part = file(name);
				if (part == null)
					continue;
				parts.writeBytes(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				parts.writeBytes(read(part));
				parts.writeBytes(BOUNDARY.getBytes(StandardCharsets.UTF_8));
				fingerprints.add(fingerprint(name));
			}
			answer = item("BF", in.seqId, p.get(0));
			body = parts.toByteArray();
			fingerprint = String.join("|", fingerprints);
			break;
		case "RNK":
			answer = item("RNK", in.seqId, ranking(Integer.parseInt(p.get(0))));
			break;
		case "UF":
			// kept under its file spec; the reply names the uploaded file, which the client removes
			uploads.put(p.get(2), p.get(0));
			answer = item("AUF", in.seqId, p.get(3), p.get(2));
			break;
		default:
			answer = item("ACK", in.seqId);
		}
		exchange.getResponseHeaders().add("Message", parser.formatItem(answer));
		exchange.getResponseHeaders().add("Fingerprint", fingerprint);
		reply(exchange, 200, body);
	}

	/** "id,type,count" records by count, most liked first, joined by '#'; 0 items means all. */
	protected String ranking(int maxItems) {
		List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(likes.entrySet());
		entries.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
		List<String> records = new ArrayList<String>();
		for (Map.Entry<String, Integer> e : entries)
			if (maxItems <= 0 || records.size() < maxItems)
				records.add(e.getKey() + "," + e.getValue());
		return String.join("#", records);
	}

	static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
