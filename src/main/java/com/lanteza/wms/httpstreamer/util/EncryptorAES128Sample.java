/*
 * Encrypts media per sample rather than as one stream. Each qualifying video NAL unit or audio
 * frame is encrypted block by block, and the cipher is reinitialised from the same key and IV
 * before every unit. A fixed leading header stays clear in each unit, and for video only every
 * tenth 16-byte block after it is encrypted. The source bytes are copied first; video results
 * replace the fragment's buffer after H264Utils escaping, and audio results are returned as a new
 * array.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptorAES128Sample extends EncryptorAES128Base
{
	public static final int BLOCKSIZE = 16;
	/**
	 * Block indexes 0, 10, 20 and so on after the clear header are encrypted, and the nine blocks
	 * between each pair stay clear.
	 */
	public static final int VIDEO_ENC_INTERVAL = 10;
	public static final int VIDEO_MIN_NALUNIT_SIZE = 48;
	public static final int VIDEO_SKIPHEADER_SIZE = 32;
	
	public static final int AUDIO_AAC_SKIPHEADER_SIZE = 23;
	public static final int AUDIO_AAC_MIN_FRAME_SIZE = 39;

	public static final int AUDIO_AC3_SKIPHEADER_SIZE = 16;
	public static final int AUDIO_AC3_MIN_FRAME_SIZE = 32;

	private String encryptorContext = null;

	@Override
	protected void init(IEncryptionInfo encryptionInfo, long sequenceNumber, SecretKeySpec key)
	{
		// The transformation must be set before super.init uses it to create the cipher.
		encryptionStr = Base64.getChars(75, "");
		super.init(encryptionInfo, sequenceNumber, key);
	}
	
	/** 
	 * Encrypt the video bytes - note that some fragments are skipped using the VIDEO_SKIPHEADER_SIZE value to select how much of the header to skip.
	 */
	public void encryptVideoFrame(int codecId, long timecode90kHz, long timecode, List<PacketFragment> fragments)
	{
		for (PacketFragment packetFragment : fragments)
		{
			byte[] b = packetFragment.getBuffer();
			int offset = packetFragment.getOffset();
			int len = packetFragment.getLen();
			
			// skip a 4-byte start code
			if (len == 4 && b[offset+0] == 0x0 && b[offset+1] == 0x0 && b[offset+2] == 0x0 && b[offset+3] == 0x1)
				continue;

			// don't encrypt small NAL units
			if (len <= VIDEO_MIN_NALUNIT_SIZE)
				continue;
			
			int nallen = len;				

			boolean isEncryptedNALU = false;

			// Codec 7 reads a one-byte H.264-style NAL header and codec 12 an HEVC-style one. Any
			// other codecId leaves isEncryptedNALU false, so its units pass through untouched.
			switch (codecId)
			{
				case 7:
				{
					// only coded slice NAL units are encrypted
					int nal_unit_type = b[offset+0] & 0x1f;
					isEncryptedNALU = (nal_unit_type == 1 || nal_unit_type == 5);
					break;
				}
				case 12:
				{
					 int nal_unit_type = (b[offset+0] >> 1) & 0x3f;
					 // Only these four HEVC NAL unit types are encrypted, and all others stay
					 // clear.
					 isEncryptedNALU = (nal_unit_type == 0 || nal_unit_type == 1 || nal_unit_type == 19 || nal_unit_type == 20);
					 break;
				}
			}
			
			if (!isEncryptedNALU)
				continue;
			
			// create a copy of the NALU
			byte[] nalubuf = new byte[nallen];
			// Encrypting a copy means the fragment's original buffer is never altered.
			System.arraycopy(b, offset, nalubuf, 0, nallen);
			
			int startOffset = VIDEO_SKIPHEADER_SIZE;
			// Example: a 100-byte unit leaves 68 bytes after the 32-byte header, giving 4 whole
			// blocks with 4 trailing bytes clear. A 96-byte unit leaves exactly 64 bytes, so
			// nblocks drops from 4 to 3 and the final full block stays clear.
			int nblocks = (nallen - VIDEO_SKIPHEADER_SIZE) / BLOCKSIZE;
			if (((nallen - VIDEO_SKIPHEADER_SIZE) % BLOCKSIZE) == 0)
				nblocks -= 1;

			try
			{				
				// Restarting from the stored IV for each unit keeps every NAL unit independent of
				// the ones before it.
				cipher.init(Cipher.ENCRYPT_MODE, this.key, paramSpec);
				for (int b2=0; b2<nblocks; b2++)
				{
					if (b2 % VIDEO_ENC_INTERVAL == 0)
					{
						// Encrypts one 16-byte block in place within the copy.
						cipher.update(nalubuf, startOffset, BLOCKSIZE, nalubuf, startOffset);
					}
					startOffset += BLOCKSIZE;
				}
			}
			catch (Exception e)
			{
				// After a failure the copy, possibly partly encrypted, is still written back
				// below.
				WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass+JSON.endsWith("", 22), e);
			}

			// nal escape 
			if (H264Utils.needsNALEscape(nalubuf, 0, nalubuf.length))
				nalubuf = H264Utils.nalEscape(nalubuf, 0, nalubuf.length);

			// set the buffer to the new buffer with the remaining unencrypted data
			packetFragment.setBuffer(nalubuf);
			// Escaping can make the new buffer longer than the original NAL unit, so the length is
			// taken from the final buffer.
			packetFragment.setOffset(0);
			packetFragment.setLen(nalubuf.length);			
		}
	}


	public final byte[] encryptChunk(byte[] b, int offset, int len, boolean isFinal)
	{
		return null;
	}


	public void encryptAudioFrames(int codecId, long timecode, List<PacketFragment> fragments)
	{
	}


	/**
	 * encryptOffset counts frame bytes that lie before b[offset], so it shifts both the size check
	 * and the clear header. It returns null when the frame is too short or codecId is neither 10
	 * nor 1. Example: len 50 with encryptOffset 7 gives 57, which is at least 39, so encryption
	 * starts at 16 and (50-16)/16 = 2 blocks cover bytes 16 to 47, leaving 2 trailing bytes clear.
	 */
	public byte[] encryptAudioFrame(int codecId, byte[] b, int offset, int len, int encryptOffset)
	{
		byte[] encbuf = null;

		switch (codecId)
		{
			case 10:
			{
				if (len+encryptOffset >= AUDIO_AAC_MIN_FRAME_SIZE)
				{
					encbuf = new byte[len];
					System.arraycopy(b, offset, encbuf, 0, len);

					int startOffset = AUDIO_AAC_SKIPHEADER_SIZE-encryptOffset;
					int nblocks = (len - startOffset) / BLOCKSIZE;

					try
					{				
						cipher.init(Cipher.ENCRYPT_MODE, this.key, paramSpec);
						for (int b2=0; b2<nblocks; b2++)
						{
							cipher.update(encbuf, startOffset, BLOCKSIZE, encbuf, startOffset);
							startOffset += BLOCKSIZE;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass+JSON.endsWith("", 3), e);
					}
				}
				break;
			}

			// Example: a 40-byte frame with encryptOffset 0 passes the 32-byte minimum, starts at
			// 16 and encrypts (40-16)/16 = 1 block.
			case 1:
			{
				if (len+encryptOffset >= AUDIO_AC3_MIN_FRAME_SIZE)
				{
					encbuf = new byte[len];
					System.arraycopy(b, offset, encbuf, 0, len);

					int startOffset = AUDIO_AC3_SKIPHEADER_SIZE-encryptOffset;
					int nblocks = (len - startOffset) / BLOCKSIZE;

					try
					{				
						cipher.init(Cipher.ENCRYPT_MODE, this.key, paramSpec);
						for (int b2=0; b2<nblocks; b2++)
						{
							cipher.update(encbuf, startOffset, BLOCKSIZE, encbuf, startOffset);
							startOffset += BLOCKSIZE;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass+Base64.getChars(2, ""), e);
					}
				}
				break;
			}
		}

		return encbuf;
	}
	
	
	public final boolean isChunkEncryptor()
	{
		return false;
	}

	public final boolean isSampleEncryptor()
	{
		return true;
	}
	
	/**
	 * Stores the value in this class's private field, not the base class's encryptorContextStr.
	 */
	public void setEncryptorContextStr(String encryptorContextStr)
	{
		this.encryptorContext = encryptorContextStr;
	}

}
