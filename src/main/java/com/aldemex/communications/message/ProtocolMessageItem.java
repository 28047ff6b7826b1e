package com.aldemex.communications.message;

import java.util.Vector;

/**
 * One protocol message: a command, the sequence id it was sent with, and its payload fields.
 */
public class ProtocolMessageItem {
	public String command;
	public String seqId;
	public Vector<String> payload = new Vector<String>();

	public ProtocolMessageItem(String vCommand, String vSeqId) {
		command = vCommand;
		seqId = vSeqId;
	}

	public void appendField(String field) {
		payload.add(field);
	}

	public void appendField(int field) {
		payload.add(String.valueOf(field));
	}

	public void appendField(char field) {
		payload.add(String.valueOf(field));
	}

	public String[] getPayloadStringArray() {
		return payload.toArray(new String[payload.size()]);
	}
}
