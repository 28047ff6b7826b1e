package com.aldemex.communications.message;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Text wire format. An item is its command, its sequence id and its payload fields joined by ',',
 * each field URL-encoded, so commas, '#' and line breaks inside a field survive and an item fits
 * in one HTTP header. A bundle is its items joined by '\n'. A null field is sent as "".
 */
public class SimpleMessageParser {

	public String formatItem(ProtocolMessageItem item) {
		StringBuilder buffer = new StringBuilder(encode(item.command)).append(',').append(encode(item.seqId));
		for (String field : item.payload)
			buffer.append(',').append(encode(field));
		return buffer.toString();
	}

	public String formatBundle(ProtocolMessageItem[] items) {
		StringBuilder buffer = new StringBuilder();
		for (ProtocolMessageItem item : items)
			buffer.append(buffer.length() > 0 ? "\n" : "").append(formatItem(item));
		return buffer.toString();
	}

	/**
	 * Returns null for a null or empty line.
	 */
	public ProtocolMessageItem parseItem(String line) {
		if (line == null || line.trim().equals(""))
			return null;
		String[] fields = line.trim().split(",", -1);
		ProtocolMessageItem item = new ProtocolMessageItem(decode(fields[0]), fields.length > 1 ? decode(fields[1]) : "");
		for (int i = 2; i < fields.length; i++)
			item.appendField(decode(fields[i]));
		return item;
	}

	public Vector<ProtocolMessageItem> parseBundle(String bundle) {
		Vector<ProtocolMessageItem> items = new Vector<ProtocolMessageItem>();
		if (bundle != null) {
			for (String line : bundle.split("\n")) {
				ProtocolMessageItem item = parseItem(line);
				if (item != null)
					items.add(item);
			}
		}
		return items;
	}

	static String encode(String field) {
		return field == null ? "" : URLEncoder.encode(field, StandardCharsets.UTF_8);
	}

	static String decode(String field) {
		return URLDecoder.decode(field, StandardCharsets.UTF_8);
	}
}
