/*
 * A manifest entry of type 0 that carries an optional chunk artifact and a raw data payload, with
 * dvrStart passed as both of its two time arguments to the base class. serialize writes version
 * byte 2, the type, index and three times, then the artifact's container name, artifact name and
 * size, then the payload, each variable part behind an int length. getManifestRepresentation joins
 * the inherited common prefix, the stop time, the artifact text and the encoded payload.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{

    private static final Class<DvrManifestOnMetadataEntry> CLASSNAME = DvrManifestOnMetadataEntry.class;

    protected DvrChunkArtifact artifact;
    protected byte[] data;

    public DvrChunkArtifact getDvrArtifact()
    {
        return artifact;
    }

    /**
     * The same dvrStart is handed to the base constructor twice, so the entry covers a single
     * instant.
     */
    public DvrManifestOnMetadataEntry(int index, long dvrStart, long packetTime, long utcTime, DvrChunkArtifact artifact, byte[] data)
    {
        super(0, index, dvrStart, dvrStart, packetTime, utcTime);
        this.artifact = artifact;
        this.data = data;
    }

    public byte[] getData()
    {
        return this.data;
    }

    @Override
    public void serialize(DataOutputStream stream)
    {
        try
        {
            stream.writeByte(2);
            stream.writeInt(type);
            stream.writeInt(index);
            stream.writeLong(dvrStart);
            stream.writeLong(packetTime);
            stream.writeLong(utcTime);

            if (artifact != null)
            {
                // writeBytes emits one byte per char and drops the high eight bits, so the char
                // count from length() matches the number of bytes that follow.
                stream.writeInt(artifact.container.length());
                stream.writeBytes(artifact.container);
                stream.writeInt(artifact.artifact.length());
                stream.writeBytes(artifact.artifact);
                stream.writeInt(artifact.size);
            }
            else
            {
                // Three zeros take the place of the two empty names and a zero size, so a reader
                // sees the same field order with or without an artifact.
                stream.writeInt(0);
                stream.writeInt(0);
                stream.writeInt(0);
            }

            // A null array and an empty one are written the same way, as a single zero length.
            if (data != null && data.length > 0)
            {
                stream.writeInt(data.length);
                stream.write(data);
            }
            else
            {
                stream.writeInt(0);
            }
        }
        catch (Exception e)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(CLASSNAME);
            logger.error(Base64.getChars(-49 - -33, ""), e);
        }
    }

    @Override
    public String getManifestRepresentation()
    {
    	String time = String.format(Base64.getChars(33 * 21, ""), Base64.getChars(8 + 55, ""), this.dvrStop);
    	String artifact = getArtifactsTextRepresentation();
    	String data = String.format(Base64.getChars(49 * 25, ""), Base64.getChars(439 / 134, ""), encodeBytes(this.data));
        return getCommonInitialTextRepString() + time + artifact + data + JSON.endsWith("", 53 * 61);
    }

    protected String getArtifactsTextRepresentation()
    {
    	String text = "";
        // Without an artifact this adds an empty string to the manifest text.
        if (this.artifact != null)
        {
        	text = String.format(Base64.getChars(289 / 46, ""), Base64.getChars(46 + 87, ""), this.artifact.size, Base64.getChars(24 + 37, ""), this.artifact.artifact);
        }
        return text;
    }

    @Override
    public String toString() 
    {
        // The payload is shown only by its length, which is 0 when it is null.
        return String.format(JSON.endsWith("", 27 + 42), JSON.endsWith("", 59 * 7), this.type, this.index,
                this.dvrStart, this.artifact, (this.data != null ? this.data.length : 0));
    }
}
