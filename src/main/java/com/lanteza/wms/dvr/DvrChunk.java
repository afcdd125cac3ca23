package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/** Sufficient information for indexing a media chunk
 *
 *
 */
public class DvrChunk {
    private static final Class<DvrChunk> logClass = DvrChunk.class;
	private byte[] data = null;
    private long dvrStart = -1;
    private long utcStart = -1;
    private long packetStart = -1;
    private long packetStart90 = -1;
    private int duration = 0;
    private int bitrate = 0;
    // the media info for the video stream
    private MediaCodecInfoVideo mediaInfoVideo = null;
    // the media info for the audio stream
    private MediaCodecInfoAudio mediaInfoAudio = null;
    // one or more chunk encryption
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();

    /** Time in DVR timescale when this chunk started */
    public long getDvrStart() {
        return dvrStart;
    }

    /** Time in DVR timescale when this chunk started */
    public void setDvrStart(long dvrstart) {
        this.dvrStart = dvrstart;
    }

    /** UTC time when this chunk started - if available */
    public long getUtcStart() {
        return utcStart;
    }
    
    /** UTC time when this chunk started - if available */
    public void setUtcStart(long utcTime) {
        this.utcStart = utcTime;
    }
    
    /** Length of this chunk */
    public int getDuration() {
        return duration;
    }
    
    /** Length of this chunk */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** Time in packet timescale when this chunk started */
    public long getPacketStart() {
        return packetStart;
    }

    /** Time in packet timescale when this chunk started */
    public void setPacketStart(long packetStart) {
        this.packetStart = packetStart;
    }
    
    /** Time in packet timescale x 90 when this chunk started */
    public long getPacketStart90() {
        return packetStart90;
    }

    /** Time in packet timescale x 90 when this chunk started */
    public void setPacketStart90(long packetStart) {
        this.packetStart90 = packetStart;
    }
    
	public byte[] getBytes() {
		return data;
	}

	public void setBytes(byte[] data) {
		this.data = data;
	}

    public MediaCodecInfoVideo getMediaInfoVideo() {
        return mediaInfoVideo;
    }

    public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfo) {
        this.mediaInfoVideo = mediaInfo;
    }

    public MediaCodecInfoAudio getMediaInfoAudio() {
        return mediaInfoAudio;
    }

    public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfo) {
        this.mediaInfoAudio = mediaInfo;
    }

    /** The bitrate of the chunk */
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }
    
    /** The bitrate of the chunk */
    public int getBitrate() {
        return bitrate;
    }
    
    /** Set the collection of encryption info for this chunk */
	public void setEncrypts(DvrEncryptionInfoHolder holder) {
		this.encryptionHolder = holder;
	}

    /** Get the collection of encryption info for this chunk */
	public DvrEncryptionInfoHolder getEncryptionHolder() {
		return encryptionHolder;
	}


    /** Write this chunk to the stream
     * @param out
     * @param writeEncrypts
     */
    public void serialize(DataOutputStream out, boolean writeEncrypts) {
        try {
            out.writeByte(1);
            out.writeLong(dvrStart);
            out.writeInt(duration);
            out.writeLong(utcStart);
            out.writeLong(packetStart);
            out.writeLong(packetStart90);
            byte[] bv = null;
            if (mediaInfoAudio != null)
            	bv = mediaInfoAudio.serialize();
            if (bv != null) {
                out.writeInt(bv.length);
                out.write(bv);
            }
            else{
            	out.writeInt(0);
            }
            bv = null;
            if (mediaInfoVideo != null)
            	bv = mediaInfoVideo.serialize();
            if (bv != null) {
                out.writeInt(bv.length);
                out.write(bv);
            }
            else{
            	out.writeInt(0);
            }

            // write the encryption stuff only if asked
            bv = null;
            if (writeEncrypts && encryptionHolder != null) {
                bv = encryptionHolder.serialize();
            }
            
            if (bv != null && bv.length > 0) {
                out.writeInt(bv.length);
                out.write(bv);
            }
            else{
            	out.writeInt(0);
            }

            if (data != null) {
            	out.writeInt(data.length);
            	out.write(data);
            }
            else{
            	out.writeInt(0);
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 4 - -30), e);
        }
    }

    /**
     * Write the chunk index info for this chunk into a byte[]
     * @param writeEncrypts
     * @return the serialized chunk info
     */
    public byte[] serialize(boolean writeEncrypts) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        serialize(new DataOutputStream(bos), writeEncrypts);
        return bos.toByteArray();
    }

    /** Read info for a chunk index from the given byte array
     * @param data - the serialized data to extract
     */
    public void deserialize(byte[] data) {
    	deserialize(ByteBuffer.wrap(data));
    }

    /** Read info for a chunk index from the given byte buffer
     * @param bb - the serialized data to extract
     */
	public void deserialize(ByteBuffer bb) {
		byte[] bv = null;
        try {
            // skip the leading byte written by serialize
            bb.get();
            dvrStart = bb.getLong();
            duration = bb.getInt();
            utcStart = bb.getLong();
            packetStart = bb.getLong();
            packetStart90 = bb.getLong();

            int aCount = bb.getInt();
            if (aCount > 0) {
            	bv = new byte[aCount];
            	bb.get(bv, 0, aCount);
                mediaInfoAudio = new MediaCodecInfoAudio();
                mediaInfoAudio.deserialize(bv, 0, bv.length);
            }

            int vCount = bb.getInt();
            if (vCount > 0) {
            	bv = new byte[vCount];
            	bb.get(bv, 0, vCount);
                mediaInfoVideo = new MediaCodecInfoVideo();
                mediaInfoVideo.deserialize(bv, 0, bv.length);
            }

            // read encryption only if it is avaialble
            int encrCount = bb.getInt();
            if (encrCount > 0) {
            	bv = new byte[encrCount];
            	bb.get(bv, 0, encrCount);
            	encryptionHolder = new DvrEncryptionInfoHolder();
            	encryptionHolder.deserialize(bv);
            }

            int count = bb.getInt();
            if (count > 0) {
            	bv = new byte[count];
            	bb.get(bv, 0, count);
            	data = bv;
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(1592 / 237, "") + bb.capacity() + ""
                + bb.position() + Base64.getChars(80 + 101, ""), e);
        }
	}


    /** Copy the deep values of the source into this chunk
     *
     * @param source
     */
	public void deepCopy(DvrChunk source) {
		if (source == null) {
			return;
		}

		this.dvrStart = source.dvrStart;
		this.utcStart = source.utcStart;
		this.packetStart = source.packetStart;
	    this.packetStart90 = source.packetStart90;
        this.duration = source.duration;
        this.bitrate = source.bitrate;

		if (source.mediaInfoVideo != null) {
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(source.mediaInfoVideo);
		}
		if (source.mediaInfoAudio != null) {
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(source.mediaInfoAudio);
		}

		// copy the deep values of the encryption info
		DvrEncryptionInfoHolder srcEncInfoHolder = source.getEncryptionHolder();
		if (srcEncInfoHolder != null) {
			this.encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> encList = srcEncInfoHolder.getEncrypts();
			if (!CollectionUtils.isEmpty(encList)) {
				for (IDvrEncryptionInfo enc: encList) {
					try {
						this.encryptionHolder.addEncryption((IDvrEncryptionInfo) enc.clone());
					} catch (CloneNotSupportedException e) {}
				}
			}
		}

		if (source.data != null) {
			data = new byte[source.data.length];
			System.arraycopy(source.data, 0, data, 0, data.length);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof DvrChunk))
			return false;

		DvrChunk other = (DvrChunk) obj;
		return (this.dvrStart == other.dvrStart &&
		    this.duration == other.duration &&
		    this.packetStart == other.packetStart &&
		    this.packetStart90 == other.packetStart90 &&
		    this.utcStart == other.utcStart &&
            this.bitrate == other.bitrate &&
            ((this.mediaInfoAudio == null) ? other.mediaInfoAudio == null : this.mediaInfoAudio.equals(other.mediaInfoAudio)) &&
            ((this.mediaInfoVideo == null) ? other.mediaInfoVideo == null : this.mediaInfoVideo.equals(other.mediaInfoVideo)) &&
            ((this.encryptionHolder == null) ? other.encryptionHolder == null : this.encryptionHolder.equals(other.encryptionHolder)) &&
            Arrays.equals(this.data, other.data));
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + (int) dvrStart;
		result = 31 * result + duration;
		result = 31 * result + (int) packetStart;
		result = 31 * result + (int) packetStart90;
		result = 31 * result + (int) utcStart;
        result = 31 * result + bitrate;
        result = 31 * result + (mediaInfoAudio == null ? 0 : mediaInfoAudio.hashCode());
        result = 31 * result + (mediaInfoVideo == null ? 0 : mediaInfoVideo.hashCode());
        result = 31 * result + (encryptionHolder == null ? 0 : encryptionHolder.hashCode());
		result = 31 * result + Arrays.hashCode(data);
		return result;
    }
    
    @Override
    public String toString() {
        return String.format(JSON.endsWith("", 24 - -27), 
            dvrStart, 
            duration, 
            packetStart, 
            packetStart90, 
            utcStart, 
            bitrate,
            data == null ? 0 : data.length,
            mediaInfoAudio, 
            mediaInfoVideo, 
            encryptionHolder == null ? 0 : encryptionHolder.size());
    }
}
