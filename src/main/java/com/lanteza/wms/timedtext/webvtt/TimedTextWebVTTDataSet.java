/*
 * Holds the WebVTT cues for one language in a map ordered by start time, and converts the set to
 * and from a compact binary form. Cues enter through the constructor list or through add, and a
 * cue whose start time is already present replaces the earlier one. serialize writes a version
 * byte, a length-prefixed language ID, a cue count and then each cue's bytes behind its own
 * length. deserialize reads that layout back in the same order and rebuilds each cue through
 * TimedTextWebVTT.deserialize. add, getTimedTextMap and isEmpty lock the instance, but
 * getTimedTextMap returns the map itself rather than a copy.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Class that defines one language dataset of webvtt samples.
 */
public class TimedTextWebVTTDataSet {

    private static final Object header = JSON.endsWith("", -49 - -27);
    private static final Class ownerClass = TimedTextWebVTTDataSet.class;

    /**
     * The TreeMap keeps keys in ascending start time, so serialize writes cues in that order and
     * two cues with equal start times cannot both be kept.
     */
    private SortedMap<Long, TimedTextWebVTT> cues = new TreeMap<Long, TimedTextWebVTT>();
    private String languageID = null;

    public TimedTextWebVTTDataSet(String languageID, List<TimedTextWebVTT> timedTextList) {
        synchronized (this) {
            this.languageID = languageID;
            if (timedTextList != null) {
                for (TimedTextWebVTT timedText : timedTextList) {
                    // put replaces any cue with the same start time, so the list's last such cue
                    // wins.
                    cues.put(timedText.getStartTime(), timedText);
                }
            }
        }
    }

    public String getLanguageID() {
        return languageID;
    }

    public synchronized void add(TimedTextWebVTT timedText) {
        cues.put(timedText.getStartTime(), timedText);
    }

    public synchronized SortedMap<Long, TimedTextWebVTT> getTimedTextMap() {
        return cues;
    }

    public synchronized boolean isEmpty() {
        if (cues == null)
            return true;
        return cues.isEmpty();
    }

    public String toString() {
        return String.format(Base64.getChars(387, ""), header, languageID, cues);
    }

    public byte[] serialize() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);

        // writeBody logs errors instead of throwing them, so the returned array holds whatever was
        // written before a failure.
        writeBody(dos);

        return out.toByteArray();
    }

    private final void writeBody(DataOutputStream dos) {
        try {
            // version
            dos.writeByte((byte) 1);

            // language
            writeLanguage(dos, getLanguageID());

            // timedtext map
            Collection<TimedTextWebVTT> timedTextValues = getTimedTextMap().values();

            // The count comes before the records so readDataSet knows how many length-prefixed
            // cues to read.
            dos.writeInt(timedTextValues.size());

            for (TimedTextWebVTT timedText : timedTextValues) {
                byte[] timedTextData = timedText.serialize();
                // The length is written even when it is zero; the reader then passes an empty
                // array to TimedTextWebVTT.deserialize.
                dos.writeInt(timedTextData.length);
                if (timedTextData.length > 0)
                    dos.write(timedTextData);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ownerClass).error(header + JSON.endsWith("", 354 / 55), e);
        }
    }

    private final void writeLanguage(DataOutputStream dos, String languageID) {
        try {
            // Null and empty IDs both encode as length 0, and readDataSet turns both back into
            // null.
            if (languageID == null || languageID.isEmpty()) {
                dos.writeInt(0);
            } else {
                // writeBytes emits only the low eight bits of each char, so the char count matches
                // the bytes written; "eng" becomes the int 3 followed by three bytes.
                dos.writeInt(languageID.length());
                dos.writeBytes(languageID);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static TimedTextWebVTTDataSet deserialize(byte[] data) {
        return readDataSet(ByteBuffer.wrap(data));
    }

    private static TimedTextWebVTTDataSet readDataSet(ByteBuffer buffer) {
        TimedTextWebVTTDataSet sampleSet = null;

        try {
            // skip over reserved version byte
            buffer.get();

            String languageID = null;

            // languageID
            int languageLen = buffer.getInt();
            if (languageLen > 0) {
                byte[] languageData = new byte[languageLen];
                buffer.get(languageData, 0, languageLen);
                // The bytes are decoded with the platform default charset.
                languageID = new String(languageData);
            }

            // The set is built before the cues are read, so a failure part-way through returns a
            // set holding the cues read so far.
            sampleSet = new TimedTextWebVTTDataSet(languageID, null);

            // samples
            int samplesLength = buffer.getInt();

            for (int i = 0; i < samplesLength; i++) {
                int sampleLength = buffer.getInt();
                byte[] sampleData = new byte[sampleLength];
                buffer.get(sampleData, 0, sampleLength);
                sampleSet.add(TimedTextWebVTT.deserialize(sampleData));
            }

        } catch (Exception e) {
            // Buffer capacity and position are logged to show where parsing stopped.
            WMSLoggerFactory.getLogger(ownerClass).error(header + JSON.endsWith("", 1069 / 177) + buffer.capacity() + "" + buffer.position() + Base64.getChars(634 / 165, ""), e);
        }

        // This is null if reading failed before the set was constructed.
        return sampleSet;
    }

}
