/*
 * Describes an audio stream by sample rate, channel count, samples per frame and object type,
 * layered on the base type, codec id and configuration bytes. Serialization appends the four audio
 * values as 4-byte integers after the base layout, so getSerializeSize, serialize and deserialize
 * must keep the same fields in the same order. parseCodecStr sets codecId and the object type from
 * a codec string. toCodecsStr maps codecId, plus the object type for some codecs, back to a
 * string.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoAudio extends MediaCodecInfoBase {
    protected int audioSampleFrequency = 0;
    protected int audioChannels = 0;
    protected int audioSamplesPerFrame = 0;
    protected int audioObjectType = 0;
    protected int audioPurposeCSTermID = 0;

    /**
     * Sets type to the value isAudio tests for.
     */
    public MediaCodecInfoAudio() {
        type = 8;
    }

    /**
     * Compares the base fields and the four serialized audio values. audioPurposeCSTermID is not
     * part of equals, hashCode, deepCopy or serialization, so two objects that differ only there
     * count as equal.
     */
    public boolean equals(MediaCodecInfoAudio info) {
        if (!super.equals(info) || audioSampleFrequency != info.audioSampleFrequency || audioChannels != info.audioChannels || audioSamplesPerFrame != info.audioSamplesPerFrame || audioObjectType != info.audioObjectType) {
            return false;
        }
        return true;
    }

    /**
     * Starts from the base hash and mixes in the same four fields that equals compares, so equal
     * objects hash alike.
     */
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + audioSampleFrequency;
        result = prime * result + audioChannels;
        result = prime * result + audioSamplesPerFrame;
        result = prime * result + audioObjectType;
        return result;
    }

    public void deepCopy(MediaCodecInfoAudio mediaInfo) {
        super.deepCopy(mediaInfo);
        audioSampleFrequency = mediaInfo.audioSampleFrequency;
        audioChannels = mediaInfo.audioChannels;
        audioSamplesPerFrame = mediaInfo.audioSamplesPerFrame;
        audioObjectType = mediaInfo.audioObjectType;
    }

    public int getAudioSampleFrequency() {
        return audioSampleFrequency;
    }

    public void setAudioSampleFrequency(int audioSampleFrequency) {
        this.audioSampleFrequency = audioSampleFrequency;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public int getAudioSamplesPerFrame() {
        return audioSamplesPerFrame;
    }

    public void setAudioSamplesPerFrame(int audioSamplesPerFrame) {
        this.audioSamplesPerFrame = audioSamplesPerFrame;
    }

    public int getAudioObjectType() {
        return audioObjectType;
    }

    public void setAudioObjectType(int audioObjectType) {
        this.audioObjectType = audioObjectType;
    }

    public int getAudioPurposeCSTermID() {
        return audioPurposeCSTermID;
    }

    public void setAudioPurposeCSTermID(int audioPurposeCSTermID) {
        this.audioPurposeCSTermID = audioPurposeCSTermID;
    }

    /**
     * Adds 16 bytes to the base size; with no configuration bytes the base takes 12, giving 28 in
     * total.
     */
    public int getSerializeSize() {
        int size = super.getSerializeSize();
        size += 4; // audioSampleFrequency
        size += 4; // audioChannels
        size += 4; // audioSamplesPerFrame
        size += 4; // audioObjectType
        return size;
    }

    /**
     * Continues at the position the base layout returns, and the buffer must hold getSerializeSize
     * bytes from bufPos onward.
     */
    public int serialize(byte[] buf, int bufPos) {
        bufPos = super.serialize(buf, bufPos);

        BufferUtils.intToByteArray(audioSampleFrequency, buf, bufPos, 4);
        bufPos += 4;
        BufferUtils.intToByteArray(audioChannels, buf, bufPos, 4);
        bufPos += 4;
        BufferUtils.intToByteArray(audioSamplesPerFrame, buf, bufPos, 4);
        bufPos += 4;
        BufferUtils.intToByteArray(audioObjectType, buf, bufPos, 4);
        bufPos += 4;

        return bufPos;
    }

    public byte[] serialize() {
        byte[] buf = new byte[getSerializeSize()];
        serialize(buf, 0);
        return buf;
    }

    /**
     * Reads the four audio values in the order serialize wrote them and returns the position just
     * past them.
     */
    public int deserialize(byte[] buf, int bufPos, int bufLen) {
        bufPos = super.deserialize(buf, bufPos, bufLen);

        audioSampleFrequency = BufferUtils.byteArrayToInt(buf, bufPos, 4);
        bufPos += 4;
        audioChannels = BufferUtils.byteArrayToInt(buf, bufPos, 4);
        bufPos += 4;
        audioSamplesPerFrame = BufferUtils.byteArrayToInt(buf, bufPos, 4);
        bufPos += 4;
        audioObjectType = BufferUtils.byteArrayToInt(buf, bufPos, 4);
        bufPos += 4;

        return bufPos;
    }

    /**
     * For codec ids 10 and 2 the object type is shown as an AAC profile name; for any other id it
     * is shown as its number.
     */
    public String toString() {
        return String.format(Base64.getChars(13 * 41, ""), FLVUtils.audioCodecToString(codecId), audioChannels, audioSampleFrequency, audioSamplesPerFrame, (codecId == 10 || codecId == 2 ? AACUtils.profileObjectTypeToString(audioObjectType) : audioObjectType + ""));
    }

    /**
     * The first piece of the lowercased name selects the codec, the second is read but not used,
     * and the third becomes the object type when it parses as an integer.
     */
    public void parseCodecStr(String name) {
        String[] nameSplit = name.toLowerCase(Locale.ENGLISH).split(Pattern.quote(""));
        String typeStr = null;
        String extStr = null;
        int audioObjType = -1;

        if (nameSplit.length > 0) {
            typeStr = nameSplit[0];
        }

        if (nameSplit.length > 1) {
            extStr = nameSplit[1];
        }

        if (nameSplit.length > 2) {
            try {
                // A non-numeric third piece is ignored and leaves -1, so audioObjectType keeps its
                // value.
                audioObjType = Integer.parseInt(nameSplit[2]);
            }
            catch (Exception e) {
            }
        }

        if (typeStr != null) {
            // For this type, object types 32 to 34 select codecId 2, and anything else, including
            // no parsed value, selects 10; a third piece of 33 gives 2.
            if (JSON.endsWith("", 2 + 11).equals(typeStr)) {
                if (audioObjType >= 32 && audioObjType <= 34)
                    codecId = 2;
                else
                    codecId = 10;
            }
            else if (JSON.endsWith("", 66 + 55).equals(typeStr) || JSON.endsWith("", -22 - 54).equals(typeStr)) {
                codecId = 1;
            }
        }

        if (audioObjType >= 0) {
            audioObjectType = audioObjType;
        }
    }

    /**
     * Codec ids not listed keep the default string. Ids 2 and 15 always append the object type,
     * while 10 appends it only when it is positive and otherwise uses a fixed string.
     */
    public String toCodecsStr() {
        int codecId = getCodecId();

        String codecStr = Base64.getChars(1 + 116, "");
        switch (codecId) {
            case 2:
                codecStr = Base64.getChars(1153 / 224, "") + getAudioObjectType();
                break;
            case 0:
                codecStr = Base64.getChars(909 / 248, "");
                break;
            case 1:
                codecStr = JSON.endsWith("", 90 + 7);
                break;
            case 3:
                codecStr = JSON.endsWith("", 17 * 51);
                break;
            case 4:
                codecStr = JSON.endsWith("", 31 + 126);
                break;
            case 5:
                codecStr = JSON.endsWith("", 112 - 107);
                break;
            case 6:
                codecStr = Base64.getChars(18 + 68, "");
                break;
            case 7:
                codecStr = Base64.getChars(329 / 52, "");
                break;
            case 8:
                codecStr = Base64.getChars(383 / 96, "");
                break;
            case 9:
                codecStr = JSON.endsWith("", 27 + 113);
                break;
            case 10:
                if (getAudioObjectType() > 0) {
                    codecStr = JSON.endsWith("", 628 / 131) + getAudioObjectType();
                    break;
                }
                codecStr = Base64.getChars(91 + 125, "");
                break;
            case 11:
                codecStr = Base64.getChars(-40 - -17, "");
                break;
            case 15:
                codecStr = Base64.getChars(726 / 128, "") + getAudioObjectType();
                break;
        }
        return codecStr;
    }
}
