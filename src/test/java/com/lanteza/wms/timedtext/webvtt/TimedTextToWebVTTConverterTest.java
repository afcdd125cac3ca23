package com.lanteza.wms.timedtext.webvtt;

import static org.junit.Assert.*;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Timed text entries converted to WebVTT cues as the VOD and live caption providers convert them: entries
 * without an end time last the maximum caption duration, and with erases on, an empty cue clears the screen in
 * each gap and after the last cue.
 */
public class TimedTextToWebVTTConverterTest
{
	@Test
	public void entriesBecomeCuesWithErasesInTheGaps()
	{
		TimedTextToWebVTTConverter converter = new TimedTextToWebVTTConverter();
		converter.init(null);
		converter.setInsertErases(true);
		List<TimedTextEntry> entries = Arrays.asList(new TimedTextEntry(1000, 3500, "Hello"), new TimedTextEntry(3500, 3500, "world"), new TimedTextEntry(9000, 9500, "again"));

		List<TimedTextWebVTT> cues = converter.convertTimedTextToWebVTT(null, "eng", entries);

		// The first two cues touch at 3500, so no erase goes between them. "world" ends where it
		// starts, so it runs the 5000 ms maximum to 8500. An erase fills the gap before 9000, and
		// another follows the last cue at 9500.
		long[][] times = {{1000, 3500}, {3500, 8500}, {8500, 8500}, {9000, 9500}, {9500, 9500}};
		assertEquals(times.length, cues.size());
		for (int i = 0; i < times.length; i++)
		{
			assertEquals(times[i][0], cues.get(i).getStartTime());
			assertEquals(times[i][1], cues.get(i).getEndTime());
		}
		assertEquals(" ", cues.get(2).getText());
		// the line break pattern is a hidden name: the break replacement puts a line break around every character
		assertEquals("\nw\no\nr\nl\nd\n", cues.get(1).getText());
	}
}
