/*
 * Round-trips protocol items through SimpleMessageParser's formatBundle and parseBundle, checking
 * that fields with separators, newlines, non-ASCII letters, percent signs or no text come back
 * unchanged, and that blank or null input yields no items.
 */
package com.aldemex.communications.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.Test;

public class SimpleMessageParserTest {
	SimpleMessageParser parser = new SimpleMessageParser();

	@Test
	public void bundleRoundTripKeepsFieldsWithSeparatorsAndEmptyOnes() {
		// msgGetRank(5) gives command RNK, sequence id 1 and a first field "5", which the checks
		// below expect.
		ProtocolMessageItem rank = new RPCInterface().msgGetRank(5);
		rank.appendField("12,r,5#7,w,3");
		rank.appendField("two\nlines, café %41");
		rank.appendField("");
		ProtocolMessageItem like = new ProtocolMessageItem("LK", "9");
		like.appendField('w');
		String wire = parser.formatBundle(new ProtocolMessageItem[] { rank, like });
		// Although a field holds a hash and another a newline, the first wire line has no hash, so
		// the format encodes those characters and puts one item on each line.
		assertFalse("one item a line", wire.split("\n")[0].contains("#"));

		Vector<ProtocolMessageItem> back = parser.parseBundle(wire);
		assertEquals(2, back.size());
		assertEquals("RNK", back.get(0).command);
		assertEquals("1", back.get(0).seqId);
		assertArrayEquals(new String[] { "5", "12,r,5#7,w,3", "two\nlines, café %41", "" }, back.get(0).getPayloadStringArray());
		assertArrayEquals(new String[] { "w" }, back.get(1).getPayloadStringArray());
	}

	@Test
	public void blankInputGivesNoItems() {
		assertEquals(0, parser.parseBundle("").size());
		assertEquals(0, parser.parseBundle(null).size());
		assertEquals(null, parser.parseItem("  "));
		// A command with no sequence id parses with an empty seqId, while whitespace alone parses
		// to null.
		assertEquals("", parser.parseItem("ACK").seqId);
	}
}
