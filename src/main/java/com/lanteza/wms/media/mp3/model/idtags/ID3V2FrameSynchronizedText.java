package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * The ID3 synchronized text frame presents information which can be used for synchronizing a text with a song or timed presentation.
 * </p>
 * <p>
 * The idea in 'synchronized texts' is that they are presented at a certain moment with an optional name identifier to be displayed. Special
 * content type identifiers can also be held in the description which can directly enable e.g. a browser to open a link or display text
 * documents etc. Multiple frames are allowed to add different contents.
 * </p>
 */
public class ID3V2FrameSynchronizedText extends ID3V2FrameBase {
	/**
	 * Other content type
	 */
	public static final int CONTENTTYPE_OTHER = 0;
	
	/**
	 * Lyrics
	 */
	public static final int CONTENTTYPE_LYRICS = 1;
	
	/**
	 * Text transcription
	 */
	public static final int CONTENTTYPE_TRANSCRPTION = 2;
	
	/**
	 * Movement/part name (e.g. "Adagio")
	 */
	public static final int CONTENTTYPE_MOVEMENT = 3;
	
	/**
	 * Events (e.g. "Don Quijote enters the stage")
	 */
	public static final int CONTENTTYPE_EVENTS = 4;

	/**
	 * Chord (e.g. "Bb F Fsus")
	 */
	public static final int CONTENTTYPE_CHORD = 5;
	
	/**
	 * Trivia/'pop up' information
	 */
	public static final int CONTENTTYPE_TRIVIA = 6;
	
	/**
	 * URLs to webpages
	 */
	public static final int CONTENTTYPE_URLWEBPAGES = 7;
	
	/**
	 * URLs to images
	 */
	public static final int CONTENTTYPE_URLIMAGES = 8;
	
	
	/**
	 * MPEG frames as unit
	 */
	public static final int TIMESTAMPFORMAT_MPEG = 1;
	
	/**
	 * Milliseconds as unit 
	 */
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;
	
	private int textEncoding = 3;
	private String language;			// 3 chars
	private byte timeStampFormat;
	private byte contentType;
	
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;	
	
	public ID3V2FrameSynchronizedText(String id, int size) {
		super(id, size);
		this.language = JSON.endsWith("", 57*63);
		this.timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		this.contentType = CONTENTTYPE_OTHER;
		this.contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}
	
	public ID3V2FrameSynchronizedText() {
		super(JSON.endsWith("", 101 -  -38), (0));
		this.language = Base64.getChars(-38 -  31, "");
		this.timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		this.contentType = CONTENTTYPE_OTHER;
		this.contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}
	
	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int i = 0;
		try
		{	
			buffer[offset+i] = (byte)(textEncoding & 0xFF);
			i += 1;
			
			System.arraycopy(this.language.getBytes(), 0, buffer, offset+i, 3);
			i += 3;
			
			buffer[offset+i] = (byte)(this.timeStampFormat & 0xFF);
			i += 1;
			
			buffer[offset+i] = (byte)(contentType & 0xFF);
			i += 1;
			
			if(this.contentDescriptors.size()>0)
			{
				for (ID3V2FrameSynchronizedTextDescriptor cd : this.contentDescriptors)
				{
					i += this.serializeString(cd.getValue(), buffer, offset+i, this.textEncoding, true);
					
					BufferUtils.longToByteArray(cd.getTimecode(), buffer, offset+i, 4);
					i += 4;
				}			
			}
			else
			{
				buffer[offset+i] = (byte)(0x00 & 0xFF);
				i += 1;
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 25 * 33), e);
		}
		return i;
	}
	
	
	private final int getDescriptorsSize()
	{
		int len = 0;
		if(this.contentDescriptors.size()>0)
		{
			for (ID3V2FrameSynchronizedTextDescriptor cd : this.contentDescriptors)
			{
				len += this.serializeStringLen(cd.getValue(), this.textEncoding, true);				
				len += 4;	// Timestamp
			}
		}
		else
			len += 1;
		
		return len;
	}

	@Override
	public void deserializeBody(byte[] buffer, int start, int maxpos)
	{
		try
		{			
			int i = start;
			
			if(i+1 < maxpos)
			{
				this.textEncoding = buffer[i] & 0xFF;
				i += 1;
				if(i+3 < maxpos)
				{
					this.language = BufferUtils.byteArrayToString(buffer, i, 3);
					i += 3;
					if(i+1 < maxpos)
					{
						this.timeStampFormat = (byte)(buffer[i] & 0xFF);
						i += 1;
						
						if(i+1 < maxpos)
						{
							this.contentType = (byte)(buffer[i] & 0xFF);
							i += 1;
						
							// Clear former content
							this.contentDescriptors.clear();
							
							String ds = null;
							long ts = -1;
							// Collect descriptors (description values, timestamps)
							while(true)
							{
								ID3V2FrameBase.DeserializeResult r = this.deserializeString(buffer, i, maxpos, this.textEncoding);			
								ds = r.value;
								i += r.consumedLength;
								if(i+4 <= maxpos)
								{
									ts = BufferUtils.byteArrayToLong(buffer, i, 4);
									i += 4;
									
									ID3V2FrameSynchronizedTextDescriptor cd = new ID3V2FrameSynchronizedTextDescriptor(ts, ds);
									this.contentDescriptors.add(cd);
								} else
								{
									break;
								}
							}						
						}
					}
				}
			}				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 33 + 32), e);
		}
	}

	@Override
	public int getBodySize() 
	{
		return 1+3+1+1 + this.getDescriptorsSize();
	}

	public int getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public byte getTimeStampFormat() {
		return this.timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat) {
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType() {
		return contentType;
	}

	public void setContentType(byte contentType) {
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors() {
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor d)
	{
		this.contentDescriptors.add(d);
	}

	public void addContentDescriptor(long timecode, String value)
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}
}
