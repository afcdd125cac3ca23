package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class QTAtomtkhd extends QTAtom {
    private long trackId = -1;
    private long creationTime = 0L;
    private long modificationTime = 0L;
    private long duration = 0L;
    private int layer = 0;
    private int alternateGroup = 0;
    private int volume = 0;
    private long trackWidth = 0L;
    private long trackHeight = 0L;
    private int flags = 0;
    
    private Date creationTimeDate = new Date();
    private Date modificationTimeDate = new Date();

	public QTAtomtkhd(String atomName, long byteOffsetStart, long byteOffsetEnd, long dataLength)
	{
		super(atomName, byteOffsetStart, byteOffsetEnd, dataLength);
	}
	
	public QTAtomtkhd(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	@Override
	public String toString()
	{
		return JSON.endsWith("[_Myabdzzw4nbnh| ", -15 - -25)+super.type+JSON.endsWith("kh&,-?(:u", 35 * 13)+super.offset+Base64.getChars(-10 - -19, "%*xewk5")+super.size+
				JSON.endsWith("&szhi`Ei4", 1381 / 223)+trackId+
				Base64.getChars(3 + 60, "?$40\"0,))r")+duration+
				JSON.endsWith("%eumh~bccZf}t(", 1140 / 194)+creationTimeDate+
				Base64.getChars(47 - -63, "n\"?5;5=67#164\u000f50;e")+modificationTimeDate+
				JSON.endsWith("~+r`ahSlbs`3", 49 + 77)+trackWidth+
				JSON.endsWith("r'&45<\u0010<3<4)d", 62 - -52)+trackHeight+"}";
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public Date getCreationTimeDate()
	{
		return creationTimeDate;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		// seconds between 1904-01-01 and 1970-01-01
		this.creationTimeDate = new Date((creationTime-2082844800L)*1000L);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationTimeDate;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		this.modificationTimeDate = new Date((modificationTime-2082844800L)*1000L);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public boolean isTrackEnabled()
	{
		return (flags & 1) == 1;
	}

	public boolean isTrackInMovie()
	{
		return (flags & 2) == 2;
	}

	public boolean isTrackInPreview()
	{
		return (flags & 4) == 4;
	}

	public boolean isTrackInPoster()
	{
		return (flags & 8) == 8;
	}
}
