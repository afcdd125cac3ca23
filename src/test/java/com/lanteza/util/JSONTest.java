/*
 * Checks that JSON parses an object with spaces around it, serves typed getters (including a
 * number given as a string) and decodes escapes, and that it refuses text that is not an object.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JSONTest
{
	// a stream context given as JSON in place of a stream name
	@Test
	public void readsAStreamContext()
	{
		JSON json = new JSON(" {\"uri\": \"rtsp://127.0.0.1:8554/cam\", \"timeout\": 12000, \"wait\": \"3000\","
				+ " \"aligned\": true, \"nested\": {\"a\": [1, 2.5, null]}, \"name\": \"a\\\"b\\u0041\"} ");
		assertTrue(json.containsKey("uri"));
		assertFalse(json.containsKey("url"));
		assertEquals("rtsp://127.0.0.1:8554/cam", json.getString("uri"));
		assertEquals(12000, json.getInt("timeout"));
		// The value "3000" is a JSON string, so getLong converts it to a number.
		assertEquals(3000L, json.getLong("wait"));
		assertTrue(json.getBoolean("aligned"));
		// The escaped quote and the unicode escape for hex 41 decode to a plain quote and the
		// letter A.
		assertEquals("a\"bA", json.getString("name"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesTextThatIsNotAnObject()
	{
		// A bare URL is not a JSON object, so the constructor throws IllegalArgumentException.
		new JSON("rtsp://127.0.0.1/cam");
	}
}
