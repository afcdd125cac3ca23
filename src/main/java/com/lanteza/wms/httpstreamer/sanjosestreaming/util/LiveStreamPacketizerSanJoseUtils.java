/*
 * Encrypts packetized chunks, loads per-stream encryption settings and parses chunk indexes from
 * filenames for this streaming path. getEncInfo reads a stream's key file and returns a
 * SanJoseEncInfo only when both an IV and a key were found. encryptChunk takes that object and
 * replaces a chunk's block list with the encrypted output. The shared static initProvider flag
 * makes security-provider registration happen on the first encryptChunk call that has an encInfo.
 * The string constants are file and URL name templates built from brace-delimited placeholder
 * tokens.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Public and mutable; it is cleared after the first registration attempt even when that
	 * attempt throws, so registration is never retried.
	 */
	public static boolean initProvider = true;
	public static final String CRLF_STR = "\n";
	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	public static final String SECURETOKENPLACEHOLDER = "{secureToken}";
	/**
	 * The playlist name puts bitrate, session-id and secure-token placeholders before the .abst
	 * suffix, with the query placeholder appended after it.
	 */
	public static final String PLAYLISTPLACHOLDER = "playlist_b{bitrate}_w{session-id}{secureToken}.abst" + QUERYSTRPLACHOLDER;
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String PLAYSEEKPLACHOLDER = "{playSeek}";
	public static final String NGRPPLACHOLDER = "";
	public static final String RANDOMPLACHOLDER = "{randomId}";
	public static final String MEDIAPLACHOLDER = "media" + RANDOMPLACHOLDER + "_b{bitrate}_w{session-id}" + QUERYHEXSTRPLACHOLDER + SECURETOKENPLACEHOLDER + ".abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b{bitrate}_w{session-id}" + QUERYHEXSTRPLACHOLDER + PLAYSTARTPLACHOLDER + PLAYDURATIONPLACHOLDER
			+ PLAYSEEKPLACHOLDER + "{ngrp}" + SECURETOKENPLACEHOLDER + ".abst/";
	
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		// A null encInfo leaves the chunk untouched.
		if (encInfo != null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 51*5) + e.toString());
				}
				initProvider = false;
			}
			
			try
			{
				SecretKeySpec skeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.getChars(82-6, ""));

				// IV carries the chunk index in its last 8 bytes
				long chunkIndex = chunk.getChunkIndex();
				byte[] ivBytes = new byte[16];
				BufferUtils.longToByteArray(chunkIndex, ivBytes, 8, 8);
				
				IvParameterSpec iv = new IvParameterSpec(ivBytes);
				Cipher cipher = Cipher.getInstance(Base64.getChars(605/136, ""), "");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
				
				List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
				
				List<LiveStreamingSanJoseBlock> encryptedBlocks = new ArrayList<>();
				
				// Every block except the last goes through update, and only the last calls
				// doFinal. If the list is empty, doFinal never runs and the chunk ends up with an
				// empty list.
				int blockListCount = blockList.size();
				int plen = 0;
				int elen = 0;

				for (int x=0; x<blockListCount; x++)
				{
					LiveStreamingSanJoseBlock block = blockList.get(x);
					plen += block.getLen();
					byte[] r = null;
					if (x == blockListCount - 1)
						r = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					else
						r = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());

					// update can return null when it produces no output yet, so no block is added
					// for that call.
					if (r != null)
					{
						elen += r.length;
						encryptedBlocks.add(new LiveStreamingSanJoseBlock(r, 0, r.length));
					}
				}
				
				// The encrypted blocks replace the plain list; each new block owns its own array
				// starting at offset 0.
				chunk.setBlockList(encryptedBlocks);
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars(93+62, ""), e);
				// a chunk that can't be encrypted keeps none of its plain blocks
				chunk.setBlockList(new ArrayList<>());
			}
		}
	}
	
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		SanJoseEncInfo encInfo = null;
		String ivHex = null;
		byte[] encKeyBytes = null;
		String encKeyHex = null;
		String streamKeyPath = appInstance.getStreamKeyPath();
		// The key file path is streamName plus a fixed suffix, inside the application's stream key
		// directory.
		File streamKeyFile = new File(streamKeyPath + "/" + streamName + Base64.getChars(15*29, ""));
		if (streamKeyFile.exists())
		{
			Map<String, String> encProperties = HTTPStreamerUtils.parseEncryptionKeyFile(streamKeyFile);
			
			// The IV is looked up under up to four property names, tried in order, and the first
			// non-null value wins.
			ivHex = encProperties.get(Base64.getChars(78-14, "53."));
			if (ivHex == null)
			{
				ivHex = encProperties.get(Base64.getChars(-71, ""));
				if (ivHex == null)
				{
					ivHex = encProperties.get(JSON.endsWith("", 269/81));
					if (ivHex == null)
					{
						ivHex = encProperties.get(JSON.endsWith("", 39*49));
					}
				}
			}

			// The key is looked up under two property names in turn.
			encKeyHex = encProperties.get(JSON.endsWith("09$", 59+64));
			if (encKeyHex == null)
			{
				encKeyHex = encProperties.get(JSON.endsWith("", 17*7));
			}
			
			if (encKeyHex != null)
			{
				int encKeyLen = encKeyHex.length();
				// Only 32 hex characters (16 bytes) are decoded. Any other length logs a warning
				// and leaves encKeyBytes null, yet the result is still built because encKeyHex is
				// non-null.
				if (encKeyLen == 32)
					encKeyBytes = BufferUtils.decodeHexString(encKeyHex);
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.getChars(7*37, "") + streamKeyFile + Base64.getChars(474/158, "^>%") + encKeyLen);
				}
			}
		}
		
		// The result is null if the file is missing or either the IV or the key hex is absent.
		if (ivHex != null && encKeyHex != null)
		{
			encInfo = new SanJoseEncInfo(encKeyHex, encKeyBytes, ivHex);
		}
			
		return encInfo;
	}
	
	/**
	 * Returns the number between the last underscore and the last dot. For example, "seg_42.dat"
	 * gives bpIndex 3 and epIndex 6, so the result is 42. It returns -1 if there is no underscore,
	 * no dot after it, or the text between is not an int (e.g. "a_b.x").
	 */
	public static int chunkFilenameToIndex(String chunkFilename)
	{
		int bpIndex = chunkFilename.lastIndexOf("_");
		int epIndex = -1;
		if (bpIndex >= 0)
			epIndex = chunkFilename.lastIndexOf(".");
		int chunkIndex = -1;
		if (epIndex >= 0 && bpIndex < epIndex)
		{
			String numStr = chunkFilename.substring(bpIndex + 1, epIndex);
			try
			{
				chunkIndex = Integer.parseInt(numStr);
			}
			catch (Exception e)
			{
			}
		}
		
		return chunkIndex;
	}
}
