/*
 * Base codec description holding a type, a codec id and optional configuration bytes. Its binary
 * layout is one version byte, a 4-byte type, a 4-byte codec id, a 3-byte length and then the
 * bytes. Subclasses extend serialize, deserialize and getSerializeSize by calling these first and
 * continuing at the returned position.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo {
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;

	public MediaCodecInfoBase() {
	}

	/**
	 * Gives the copy its own configuration array, so later edits to either object don't reach the
	 * other; version is not copied.
	 */
	public void deepCopy(MediaCodecInfoBase info) {
		this.type = info.type;
		this.codecId = info.codecId;
		this.codecConfig = null;
		if (info.codecConfig != null) {
			this.codecConfig = new byte[info.codecConfig.length];
			System.arraycopy(info.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}

	/**
	 * Arrays.equals treats two null configurations as equal, and a null against a non-null one as
	 * different.
	 */
	public boolean equals(MediaCodecInfoBase info) {
		if (info == null)
			return false;
		if (type != info.type || codecId != info.codecId || !Arrays.equals(codecConfig, info.codecConfig)) {
			return false;
		}
		return true;
	}

	public int hashCode() {
		final int prime = 31;
		int result = 17;
		result = prime * result + type;
		result = prime * result + codecId;
		result = prime * result + Arrays.hashCode(codecConfig);
		return result;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public boolean isAudio() {
		return type == 8;
	}

	public boolean isVideo() {
		return type == 9;
	}

	public int getCodecId() {
		return codecId;
	}

	public void setCodecId(int codecId) {
		this.codecId = codecId;
	}

	public byte[] getCodecConfig() {
		return codecConfig;
	}

	/**
	 * Stores the caller's array itself, and getCodecConfig returns that same reference.
	 */
	public void setCodecConfig(byte[] byteArray) {
		this.codecConfig = byteArray;
	}

	public int getSerializeSize() {
		int size = 0;
		size += 1; // version
		size += 4; // type
		size += 4; // codecId
		size += 3; // bufLen
		size += codecConfig != null ? codecConfig.length : 0; // buf
		return size;
	}

	/**
	 * Writes the version byte as 2 whatever the version field holds. A null configuration is
	 * written as a zero length with no bytes, so it takes 12 bytes in total.
	 */
	public int serialize(byte[] buf, int bufPos) {
		buf[bufPos] = 2;
		bufPos++;
		BufferUtils.intToByteArray(type, buf, bufPos, 4);
		bufPos += 4;
		BufferUtils.intToByteArray(codecId, buf, bufPos, 4);
		bufPos += 4;
		if (codecConfig != null) {
			// The length field has three bytes, so it can represent at most 16777215.
			BufferUtils.intToByteArray(codecConfig.length, buf, bufPos, 3);
			bufPos += 3;
			System.arraycopy(codecConfig, 0, buf, bufPos, codecConfig.length);
			bufPos += codecConfig.length;
		} else {
			BufferUtils.intToByteArray(0, buf, bufPos, 3);
			bufPos += 3;
		}
		return bufPos;
	}

	/**
	 * The bufLen argument is replaced by the length read from the buffer. A zero length leaves
	 * codecConfig as it was, so a reused object keeps any earlier configuration. A 5-byte
	 * configuration consumes 17 bytes, and bufPos plus 17 is returned.
	 */
	public int deserialize(byte[] buf, int bufPos, int bufLen) {
		version = buf[bufPos];
		bufPos++;
		type = BufferUtils.byteArrayToInt(buf, bufPos, 4);
		bufPos += 4;
		codecId = BufferUtils.byteArrayToInt(buf, bufPos, 4);
		bufPos += 4;
		bufLen = BufferUtils.byteArrayToInt(buf, bufPos, 3);
		bufPos += 3;
		if (bufLen > 0) {
			codecConfig = new byte[bufLen];
			System.arraycopy(buf, bufPos, codecConfig, 0, codecConfig.length);
			bufPos += bufLen;
		}
		return bufPos;
	}

	/**
	 * Returns a fixed string; MediaCodecInfoAudio overrides this with its own mapping.
	 */
	public String toCodecsStr() {
		return JSON.endsWith("", 36 - 4);
	}

}
