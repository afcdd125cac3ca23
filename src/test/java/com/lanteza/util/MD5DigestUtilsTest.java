/*
 * Checks HTTP digest responses against the RFC 2617 example with qop auth and, without qop,
 * against MD5 of HA1, nonce and HA2 built by hand.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5DigestUtilsTest
{
	// the example of RFC 2617, section 3.5
	@Test
	public void computesTheDigestResponseOfRfc2617()
	{
		// Arguments run in this order: method, uri, user, password, realm, nonce, qop, nc, cnonce.
		String response = MD5DigestUtils.generateAuth("GET", "/dir/index.html", "Mufasa", "Circle Of Life",
				"testrealm@host.com", "dcd98b7102dd2f0e8b11d0f600bfb0c093", "auth", "00000001", "0a4f113b");
		assertEquals("6629fae49393a05397450978507c4ef1", response);
	}

	@Test
	public void hashesWithoutQop()
	{
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5DigestUtils.generateHash(""));
		String ha1 = MD5DigestUtils.generateHash("u:r:p");
		String ha2 = MD5DigestUtils.generateHash("DESCRIBE:rtsp://127.0.0.1/live");
		// With qop, nc and cnonce null, the response is MD5 of HA1:nonce:HA2, where HA1 hashes
		// user:realm:password and HA2 hashes method:uri.
		assertEquals(MD5DigestUtils.generateHash(ha1 + ":n1:" + ha2),
				MD5DigestUtils.generateAuth("DESCRIBE", "rtsp://127.0.0.1/live", "u", "p", "r", "n1", null, null, null));
	}
}
