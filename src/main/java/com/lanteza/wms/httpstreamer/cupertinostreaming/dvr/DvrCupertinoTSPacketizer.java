/*
 * Turns a DVR stream's audio and video packet holders into the blocks of one HLS (Cupertino)
 * chunk: an MPEG-TS header and TS packets for chunk type 1, or an ID3 tag header followed by MP3,
 * AAC or AC3 audio for chunk types 2 to 4. init binds the chunk and queues its header, and each
 * addToChunk call converts one packet through the shared CupertinoPacketizerLive. replaceHolder
 * keeps one block pending and writes the previous one, so a whole-chunk encryptor can be told
 * which block is last. The header is built with whatever encryptor is set when init runs.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerLive;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;

public class DvrCupertinoTSPacketizer
{
	private static final Class<DvrCupertinoTSPacketizer> logClass = DvrCupertinoTSPacketizer.class;

	private static final Object logPrefix = Base64.getChars(441,"");
	
    /**
     * One packetizer serves every chunk this instance builds, so its counters carry over between
     * chunks unless buildChunkHeader resets them.
     */
    private CupertinoPacketizerLive packetizer = new CupertinoPacketizerLive();

	private LiveStreamPacketizerCupertinoChunk chunk = null;
	
    /**
     * Block made by the previous call, held back until the next block arrives or replaceHolder is
     * called with null.
     */
    private CupertinoTSHolder pendingHolder = null;

	private ICupertinoEncryptor encryptor = null;

	private int chunkType;
	private int chunkIndex;
	private MediaCodecInfoVideo videoCodecInfo;
	private int trackIndex;
	private MediaCodecInfoAudio audioCodecInfo;
	private DvrPlayerAdapterContextCupertino playerContext = null;
	
	public DvrCupertinoTSPacketizer()
	{
	}

	/**
	 * Stores the chunk context and queues the header as a type 18 holder whose second time is in
	 * 90 kHz units (1000 ms gives 90000). A chunkType other than 1 to 4 builds no header, so
	 * nothing is queued.
	 */
	public void init(LiveStreamPacketizerCupertinoChunk chunk, DvrPlayerAdapterContextCupertino playerContext, int chunkType, int chunkIndex, MediaCodecInfoVideo vci, int trackIndex, MediaCodecInfoAudio aci, long timecode)
	{
		this.chunk = chunk;
		this.playerContext = playerContext;
		this.chunkType = chunkType;
		this.chunkIndex = chunkIndex;
		this.videoCodecInfo = vci;
		this.trackIndex = trackIndex;
		this.audioCodecInfo = aci;
		
    	byte data[] = buildChunkHeader(this.playerContext, chunkType, chunkIndex, vci, trackIndex, aci, timecode);
        if (data != null)
        {
        	replaceHolder(new CupertinoTSHolder(18, -1, data, 0, data.length, timecode, timecode * 90), false);
        }
	}
	
    /**
     * Only a sample encryptor goes to the packetizer, which encrypts inside packets; a chunk
     * encryptor stays here and replaceHolder applies it to whole blocks. The argument must not be
     * null, since isSampleEncryptor is called on it.
     */
    public void setEncryptor(ICupertinoEncryptor encryptor)
    {
    	this.encryptor = encryptor;
		if (this.encryptor.isSampleEncryptor())
			packetizer.setEncryptor(encryptor);
		else
			packetizer.setEncryptor(null);
    }
	
    /**
     * audioType selects the audio form: 2 MP3, 3 AAC, 4 AC3, and any other value MPEG-TS; 2 to 4
     * match the chunk types for which buildChunkHeader writes an ID3 header instead of a TS
     * header.
     */
    public void addToChunk(CupertinoPacketHolder packetHolder, int audioType)
    {    	
    	if (packetHolder == null || packetizer == null)
    		return;
         	
    	if (packetHolder.getType() == 8)
        {
        	CupertinoTSHolder tsHolder = null;
            byte[] data = null;
            if (audioType == 2)
            {
                data = packetizer.audioPacketsToMP3(packetHolder.getHolders());
            }
            else if (audioType == 3)
            {
                data = packetizer.audioPacketsToAAC(packetHolder.getHolders());
            }
            else if (audioType == 4)
            {
                data = packetizer.audioPacketsToAC3(packetHolder.getHolders());
            }
            else
            {
            	 List<CupertinoPacketHolder> holders = packetHolder.getHolders();       	  
            	 data =  packetizer.audioPacketsToTS(holders);
            }
            
            if(data != null)
            {
            	tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), data, 0, data.length , packetHolder.getTimecode(), packetHolder.getTimecode90());
            	tsHolder.setDataLen(packetHolder.getDataLen());
            }
            // A null result still reaches replaceHolder, which then writes the pending block and
            // flags it as final to a chunk encryptor.
            replaceHolder(tsHolder, false);
        }
        else if (packetHolder.getType() == 9)
        {
        	if(packetHolder.isCodecConfig())
        	{
        		// Codec config is only stored in the packetizer for later video packets and
        		// produces no block of its own.
        		packetizer.videoCodecConfigIngest(packetHolder.getPacket());
        		return;
        	}
        	
        	byte[] data = packetizer.videoPacketToTS(packetHolder);
             
        	CupertinoTSHolder tsHolder = null;
             
            if(data != null)
            {
            	tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), data, 0, data.length , packetHolder.getTimecode(), packetHolder.getTimecode90());
            	tsHolder.setDataLen(packetHolder.getDataLen());
            	tsHolder.setKey(packetHolder.isKey());
             }
            replaceHolder(tsHolder, false);
         }
        else if (packetHolder.getType() == 18)
        {
           // ignore scriptdata packets
        }                	
    }
    
    /**
     * Static, so the cap of 8 logged encryption errors is shared by every instance in the process.
     */
    private static int errorCount = 0;

    // the pending holder is written only when the next one arrives, so the last block can be flagged as final for chunk encryption
    final void replaceHolder(CupertinoTSHolder nextHolder, boolean isLive)
    {
    	if (pendingHolder == null)
        {
        	
        }
        else
        {
       		if (encryptor != null && encryptor.isChunkEncryptor())
        	{
       			byte[] block = pendingHolder.getBlock();
       			int offset = pendingHolder.getOffset();
       			int len = pendingHolder.getLen();
       			byte[] encryptedBlock = null;
        		try
        		{
        			// The last-block flag is true only when no holder follows, such as when
        			// replaceHolder is called with null to flush.
        			encryptedBlock = encryptor.encryptChunk(block, offset, len, nextHolder == null ? true : false);
        		}
        		catch(Exception e)
        		{
        			if (errorCount < 8)
        	        {
        				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(2379,""),logPrefix, offset, len, e.getMessage()),e);
	        			errorCount++;
	        		}
        			// a block that fails to encrypt is dropped, not written to the chunk in the clear
        			pendingHolder = null;
        		}
        		if (encryptedBlock != null)
        		{
        			pendingHolder.setBlock(encryptedBlock);
        			pendingHolder.setOffset(0);
        			pendingHolder.setLen(encryptedBlock.length);
    			}
        	}
            // writeToChunk ignores a null holder, so a block dropped above adds nothing and
            // changes no counters.
            writeToChunk(pendingHolder);
	        pendingHolder = null;
        }
        
        pendingHolder = nextHolder;
    }

    private final byte[] buildChunkHeader(DvrPlayerAdapterContextCupertino playerContext, int mediaType, int chunkIndex, MediaCodecInfoVideo videoCodecInfo, int trackIndex, MediaCodecInfoAudio audioCodecInfo, long chunkDurationMS)
    {
		boolean sampleEncryption = encryptor != null && encryptor.isSampleEncryptor();     
    	byte[] outputBytes2 = null;
		if (mediaType == 1)
		{
			// While onChunkStartResetCounter is true (its default), the packetizer's counters
			// restart at each video chunk's TS header.
			if (playerContext != null && playerContext.onChunkStartResetCounter)
				packetizer.resetCounters();
			
			outputBytes2 = packetizer.getTSHeader(chunkIndex, videoCodecInfo, trackIndex, audioCodecInfo, encryptor);
		}
		else if (mediaType == 3 || mediaType == 2 || mediaType == 4)
		{
			// Receives the chunk's start timecode from init, scaled to 90 kHz ticks.
			outputBytes2 = CupertinoPacketizerLive.getAudioID3TagHeader(chunkDurationMS * 90L, trackIndex, audioCodecInfo, encryptor);
		}
		
    	return outputBytes2;
    }
    
    private final void writeToChunk(CupertinoTSHolder tsHolder)
    {
    	if (chunk == null || tsHolder == null)
    		return;
   	
    	byte[] data = tsHolder.getBlock();
    	// Only audio (8) and video (9) blocks update the chunk's counts; header blocks (18) fall
    	// to default.
    	switch(tsHolder.getType())
    	{
	    	case 8:
	    		chunk.incAudioCount();
	    		break;
	    	case 9:
	    		chunk.incVideoCount();
	    		if(tsHolder.isKey())
	    			chunk.incVideoKeyCount();
	    		break;
	    	default:
	    		break;
    	}
    	
    	int offset = tsHolder.getOffset();
    	chunk.addBlock(data, offset, tsHolder.getLen());    	
    	// Data size grows by the source payload length copied in addToChunk, not by the length of
    	// the block added above.
    	chunk.incDataSize(tsHolder.getDataLen());
    }
	
	public void setVideoPID(int vid)
	{
		if(packetizer != null)
			packetizer.setVideoPID(vid);
	}
	
	public void setAudioPID(int pid)
	{
		if(packetizer != null)
			packetizer.setAudioPID(pid);
	}
	
	public void setDataPID(int pid)
	{
		if(packetizer != null)
			packetizer.setDataPID(pid);
	}
	
	public void setECMPID(int pid)
	{
		if(packetizer != null)
			packetizer.setECMPID(pid);
	}


	public void setCupertinoAlwaysSendZeroPacketLen(boolean send0len)
	{
		packetizer.setAlwaysSendZeroPacketLen(send0len);
	}
	public boolean getCupertinoAlwaysSendZeroPacketLen()
	{
		return packetizer.getAlwaysSendZeroPacketLen();
	}

}
