package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom {

    public static final int DATATRACKTYPE_UNKNOWN = 0;
    public static final int DATATRACKTYPE_AMF = 1;
    public static final int DATATRACKTYPE_TEXT = 2;

    public static final int TIMETOSAMPLE_COUNT = 0;
    public static final int TIMETOSAMPLE_DURATION = 1;

    public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
    public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
    public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;  
    
    public static final int CTTS_COUNT = 0;
    public static final int CTTS_DURATION = 1; 
    
    List<String> dataTypes = new ArrayList<String>();
    int frameWidth = 0;
    int frameHeight = 0;
    int displayWidth = 0;
    int displayHeight = 0;
    int horizontalResolution = 0;
    int verticalResolution = 0;
    
    
    int framesPerSample = 0;
    int audioChannels = 0;
    int sampleRate = 0;
    int sampleCount = 0;
    
    double frameRate = 0.0;
    
    byte[] dac3Data = null;
    byte[] dec3Data = null;
    
    List<AVCCData> avccDataList = new ArrayList<AVCCData>();
    List<HVCCData> hvccDataList = new ArrayList<HVCCData>();
    List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
    
    QTAtomsinf sinfAtom = null;
    
    int aacAOT = 2;
    
    boolean validVideoFormat = false;
    boolean validAudioFormat = false;
    boolean validDataFormat = false;
    
    IFastIntBuffer timeToSample = null;
    
    IFastLongBuffer syncSamples = null;
    
    IFastIntBuffer sampleSizes = null;
    long sampleSize = 0L;
    
    IFastLongBuffer chunkOffsets = null;
    
    IFastIntBuffer sampleToChunk = null;
    
    IFastIntBuffer cttsValues = null;
    
    int dataTrackType = DATATRACKTYPE_UNKNOWN;
    QTTX3GData tx3gData = null;

	public QTAtomstbl(String atomName, long byteOffsetStart, long byteOffsetEnd, long dataLength)
	{
		super(atomName, byteOffsetStart, byteOffsetEnd, dataLength);
	}
   
	public QTAtomstbl(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	} 
	
	private final boolean isAudioType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(JSON.endsWith("kw;", 10 - 4)) >= 0 || dataType.toLowerCase().indexOf(JSON.endsWith("4*o=", -55 - -16)) >= 0 || 
					dataType.toLowerCase().indexOf(JSON.endsWith("pt`~", 145 / 37)) >= 0 || dataType.toLowerCase().indexOf(Base64.getChars(47 * 19, "<=r3")) >= 0 ||
					dataType.toLowerCase().indexOf(JSON.endsWith("af+4", 314 / 70)) >= 0);
	}
	
	private final boolean isVideoType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(JSON.endsWith("(<(}", 29 + 76)) >= 0 || dataType.toLowerCase().indexOf(Base64.getChars(3 * 57, "czn?")) >= 0 || dataType.toLowerCase().indexOf(JSON.endsWith("u{i1", 89 - 60)) >= 0);
	}
	
	private final boolean isDataTrackType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(Base64.getChars(1626 / 247, "gjn9")) >= 0 || dataType.toLowerCase().indexOf(JSON.endsWith("`oe7", -23 - -56)) >= 0 || dataType.toLowerCase().indexOf(JSON.endsWith("p}5`", 654 / 147)) >= 0);
	}

	private final boolean isAmfType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(JSON.endsWith("dka8", 125 + 8)) >= 0 || dataType.toLowerCase().indexOf(JSON.endsWith(",#)c", 46 - -31)) >= 0);
	}

	private final boolean isTextType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(Base64.getChars(-54 - 48, "nc/z")) >= 0);
	}

	
	public void addDataType(String dataType)
	{
		if (isAudioType(dataType))
			validAudioFormat = true;
		
		if (isVideoType(dataType))
			validVideoFormat = true;
		
		if (isDataTrackType(dataType)) {
			validDataFormat = true;
			if (isAmfType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if (isTextType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
		
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	public boolean containsDataType(String dataType)
	{
		return (dataTypes.contains(dataType));
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	@Override
	public String toString()
	{
		return Base64.getChars(660 / 100, "wsI}ef,vzv`t(")+super.type+Base64.getChars(335 / 102, "/$j`a{l~1")+super.offset+JSON.endsWith("(%unrl0", 340 / 73)+super.size+
				Base64.getChars(5 * 15, "gl+<.=4\u0005:0!>m")+frameWidth+Base64.getChars(9 * 59, "?4sdvu|R~uzvk:")+frameHeight+Base64.getChars(45 - -3, "<1tauxsdH|hH}pns%{")+framesPerSample+
				Base64.getChars(-33 + 106, "ej89/:6 4h")+(dataTypes.size() > 0 ? dataTypes.get(0):JSON.endsWith("kq+/", 25 + 37))+"}";
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData avccdata)
	{
		avccDataList.add(avccdata);
	}

	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}

	public AVCCData getAVCCData(int sampleDescriptionIndex)
	{
		AVCCData avccdata = null;
		
		for(int i = sampleDescriptionIndex; i >= 0; i--) {
			if (i < avccDataList.size()) {
				avccdata = avccDataList.get(i);
				if (avccdata != null)
					break;
			}
		}
		
		return avccdata;
	}

	public IQTCodecData getCodecSpecificData(int sampleDescriptionIndex)
	{
		if (avccDataList.size() > 0)
			return getAVCCData(sampleDescriptionIndex);
		if (hvccDataList.size() > 0)
			return getHVCCData(sampleDescriptionIndex);
		else
			return null;
	}

	public void addHVCCData(HVCCData hvccdata)
	{
		hvccDataList.add(hvccdata);
	}

	public HVCCData getHVCCData()
	{
		return getHVCCData(0);
	}

	public HVCCData getHVCCData(int sampleDescriptionIndex)
	{
		HVCCData hvccdata = null;
		
		for(int i = sampleDescriptionIndex; i >= 0; i--) {
			if (i < hvccDataList.size()) {
				hvccdata = hvccDataList.get(i);
				if (hvccdata != null)
					break;
			}
		}
		
		return hvccdata;
	}

	public void addESDSData(ESDSData esdsdata)
	{
		esdsDataList.add(esdsdata);
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}

	public ESDSData getESDSData(int sampleDescriptionIndex)
	{
		ESDSData esdsdata = null;
		
		for(int i = sampleDescriptionIndex; i >= 0; i--) {
			if (i < esdsDataList.size()) {
				esdsdata = esdsDataList.get(i);
				if (esdsdata != null)
					break;
			}
		}
		
		return esdsdata;
	}

	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}
	
	public List<HVCCData> getHVCCDataList()
	{
		return hvccDataList;
	}

	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}
	
	public long getSampleDescriptionCount()
	{
		return Math.max(Math.max(avccDataList.size(), esdsDataList.size()),hvccDataList.size());
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		if (sinfAtom != null)
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		
		return playReadyTrackInfo;
	}

	public boolean isPlayReadyProtected()
	{
		return (getPlayReadyTrackInfo() != null);
	}

	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		
		if (this.sinfAtom != null) {
			PlayReadyTrackInfo playReadyTrackInfo = this.sinfAtom.getPlayReadyTrackInfo();
			if (playReadyTrackInfo != null) {
				String dataType = playReadyTrackInfo.getDataType();
				boolean isDataTypeProtected = false;
				if (isAudioType(dataType)) {
					validAudioFormat = true;
					isDataTypeProtected = true;
				} else if (isVideoType(dataType)) {
					validVideoFormat = true;
					isDataTypeProtected = true;
				}
				
				if (isDataTypeProtected) {
					dataTypes.clear();
					dataTypes.add(dataType);
				}				
			}
		}
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	public byte[] getDAC3Data()
	{
		return dac3Data;
	}

	public void setDAC3Data(byte[] dac3Data)
	{
		this.dac3Data = dac3Data;
	}

	public byte[] getDEC3Data()
	{
		return dec3Data;
	}

	public void setDEC3Data(byte[] dec3Data)
	{
		this.dec3Data = dec3Data;
	}
}
