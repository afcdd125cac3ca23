/*
 * Merges the captions of one language into the sample order of an MP4 video and audio cursor, so a
 * caller stepping with moveNextSample sees caption data samples between the audio and video
 * samples by start time. Each accessor first asks captionCurrent whether the caption at
 * captionSample comes before the parent's current sample, then answers for that caption or hands
 * the call to the parent. Caption payloads are not read from the file: captionBytes builds them as
 * serialized AMF each time they are asked for.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.H264CursorPosition;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the video and audio track of an MP4 file together with the captions of one language of a
 * timed text provider, which take the place of the data track: each caption is a data sample (in time
 * order, times in milliseconds) that is not read from the file (file location -1) but made here as an
 * AMF text data message.
 */
public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF
{
	/**
	 * Stays null when no provider is given or the provider has no rendition for the language. Then
	 * captions stays the empty list, containsData is false and sample stepping falls through to
	 * the parent.
	 */
	private TimedTextLanguageRenditionAMF rendition = null;
	private List<TimedTextAMF> captions = new ArrayList<TimedTextAMF>();
	/**
	 * Index into captions of the next caption to hand out. It equals captions.size() once every
	 * caption has been passed, and captionActive treats that as exhausted.
	 */
	private long captionSample = 0;
	private boolean captionAtEnd = false;

	public H264CursorCaptionProvider(ITimedTextProviderAMF captionProvider, String captionLanguage, QTAtomtrak videoTrak, QTAtomtrak audioTrak)
	{
		this(captionProvider, captionLanguage, videoTrak, audioTrak, 2);
	}

	public H264CursorCaptionProvider(ITimedTextProviderAMF captionProvider, String captionLanguage, QTAtomtrak videoTrak, QTAtomtrak audioTrak, int cursorType)
	{
		// No data track is given to the parent because the captions take its place.
		super(videoTrak, audioTrak, null, cursorType);
		if (captionProvider != null)
			rendition = captionProvider.getLanguageRenditionAMF(captionLanguage);
		if (rendition != null)
			captions = rendition.getTimedText();
	}

	private boolean captionActive()
	{
		// The range check keeps captions.get from failing on values set through setDataSample.
		// captionAtEnd, set by setDataAtEnd, hides any remaining captions.
		return !captionAtEnd && captionSample >= 0 && captionSample < captions.size();
	}

	// true if the current sample is a caption: it starts before the current video or audio sample
	private boolean captionCurrent()
	{
		if (!captionActive())
			return false;
		// The strict less-than puts a caption after an audio or video sample with the same time.
		// With a caption at 1000 ms and the video at 1000 ms, the video sample goes first; once
		// the video moves to 1040 ms, the caption becomes current. After the parent reaches its
		// end, each remaining caption is current whatever its time.
		return super.isAtEnd() || captions.get((int)captionSample).getStartTime() < super.getTimeMillis();
	}

	private byte[] captionBytes(long sample)
	{
		if (sample < 0 || sample >= captions.size())
			return null;

		TimedTextAMF caption = captions.get((int)sample);
		AMFDataList dataList = new AMFDataList();
		AMFDataObj dataObj = new AMFDataObj();
		// The list holds a first item followed by an object carrying the caption's text type, the
		// rendition's track index, the caption's language id and its text. Null strings become
		// empty strings so every entry has a value.
		dataList.add(new AMFDataItem(JSON.endsWith("", 914 / 143)));
		dataList.add(dataObj);
		dataObj.put(JSON.endsWith("", 25 * 39), new AMFDataItem(caption.getTextType() == null ? "" : caption.getTextType()));
		dataObj.put(JSON.endsWith("", -2 - 4), new AMFDataItem(rendition.getTrackIndex()));
		dataObj.put(Base64.getChars(116 + 67, ""), new AMFDataItem(caption.getLanguageId() == null ? "" : caption.getLanguageId()));
		dataObj.put(JSON.endsWith("", -15 - -10), new AMFDataItem(caption.getText() == null ? "" : caption.getText()));
		return dataList.serialize(0);
	}

	@Override
	public byte[] dataDataToAMF(long sample, QTAtomtrak trackAtom, byte[] data, int offset, int size)
	{
		// The file data arguments are ignored; the payload is rebuilt from the caption index and
		// is null for an index outside the list.
		return captionBytes(sample);
	}

	@Override
	public boolean containsData()
	{
		return !captions.isEmpty();
	}

	@Override
	public boolean isAtEnd()
	{
		// The stream ends only when the audio and video tracks and the captions are all done.
		return super.isAtEnd() && !captionActive();
	}

	@Override
	public boolean isAtDataEnd()
	{
		return !captionActive();
	}

	@Override
	public int getCurrentType()
	{
		return captionCurrent() ? TYPE_DATA : super.getCurrentType();
	}

	@Override
	public void moveNextSample()
	{
		// Advances whichever source supplies the current sample, so captions and audio/video
		// samples interleave by time.
		if (captionCurrent())
			captionSample++;
		else
			super.moveNextSample();
	}

	@Override
	public void movePrevSample()
	{
		// Finds the audio or video cursor whose previous sample is latest. On equal times video
		// wins, because it is checked last with >=. If both cursors are at sample 0, bestTime
		// stays Long.MIN_VALUE and best stays null.
		QTMediaCursor best = null;
		long bestTime = Long.MIN_VALUE;
		QTMediaCursor[] cursors = {aCursor, vCursor};
		for (QTMediaCursor c : cursors)
		{
			if (c == null || c.getSample() <= 0)
				continue;
			long millis = c.timecodeToTimeMillis(c.sampleToTimecode(c.getSample() - 1));
			if (millis >= bestTime)
			{
				best = c;
				bestTime = millis;
			}
		}
		// Steps back to the previous caption when it starts at or after that time, matching
		// captionCurrent, where a caption follows an audio or video sample of equal time. For
		// example, a previous video sample at 960 ms and a previous caption at 1000 ms back the
		// caption up first. Nothing moves when there is neither an earlier caption nor an earlier
		// audio or video sample.
		if (!captionAtEnd && captionSample > 0 && captionSample <= captions.size() && captions.get((int)captionSample - 1).getStartTime() >= bestTime)
			captionSample--;
		else if (best != null)
			best.movePrevSample();
	}

	@Override
	public long getSample()
	{
		return captionCurrent() ? captionSample : super.getSample();
	}

	@Override
	public long getTimeMillis()
	{
		return captionCurrent() ? captions.get((int)captionSample).getStartTime() : super.getTimeMillis();
	}

	@Override
	public int getCTTSMillis()
	{
		return captionCurrent() ? 0 : super.getCTTSMillis();
	}

	@Override
	public long getFileLoc()
	{
		// -1 marks that the caption has no place in the file; its bytes are made by captionBytes.
		return captionCurrent() ? -1 : super.getFileLoc();
	}

	@Override
	public long getSize()
	{
		if (!captionCurrent())
			return super.getSize();
		// The payload is built in full only to measure its length, so each call does a complete
		// AMF serialization.
		byte[] bytes = captionBytes(captionSample);
		return bytes == null ? 0 : bytes.length;
	}

	@Override
	public long getSampleDesc()
	{
		return captionCurrent() ? 0 : super.getSampleDesc();
	}

	@Override
	public boolean isKeyFrame()
	{
		return !captionCurrent() && super.isKeyFrame();
	}

	@Override
	public long getDataSampleCount()
	{
		return captions.size();
	}

	@Override
	public long getDataSample()
	{
		return captionSample;
	}

	@Override
	public void setDataSample(long sample)
	{
		// Not range-checked here; captionActive makes an out-of-range index count as no caption.
		captionSample = sample;
	}

	@Override
	public boolean getDataSampleValid(long sample)
	{
		return sample >= 0 && sample < captions.size();
	}

	@Override
	public void setDataAtEnd()
	{
		// Hides the remaining captions until resetDataAtEnd is called, without moving
		// captionSample.
		captionAtEnd = true;
	}

	@Override
	public void resetDataAtEnd()
	{
		captionAtEnd = false;
	}

	@Override
	public long dataSampleToTimecode(long sample)
	{
		return rendition == null ? 0 : rendition.sampleToTimecode(sample);
	}

	@Override
	public long dataTimecodeToSample(long timecode)
	{
		return rendition == null ? -1 : rendition.timecodeToSample(timecode);
	}

	@Override
	public long dataTimeMillisToTimecode(long millis)
	{
		// Caption times are already in milliseconds, so a timecode and a millisecond value are the
		// same number.
		return millis;
	}

	@Override
	public long dataTimecodeToTimeMillis(long timecode)
	{
		return timecode;
	}

	@Override
	public H264CursorPosition getCurrentPosition()
	{
		H264CursorPosition pos = super.getCurrentPosition();
		// Adds the caption index and the end flag to the position the parent builds.
		pos.dataSample = captionSample;
		pos.dataAtEnd = captionAtEnd;
		return pos;
	}

	@Override
	public void setCurrentPosition(H264CursorPosition pos)
	{
		super.setCurrentPosition(pos);
		// The end flag is taken from pos only when pos is not null.
		if (pos != null)
			captionAtEnd = pos.dataAtEnd;
	}
}
