/*
 * Operations the transport stream code needs from an encryptor: setup from encryption info and a
 * start time, whole-chunk encryption, and per-frame audio and video sample encryption. It also
 * covers the PMT descriptor, PID setup and ECM payload that a scheme may add. The is* queries let
 * callers choose between the chunk path and the sample path.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.util.List;

public interface ICupertinoEncryptor
{
	void init(IEncryptionInfoPlayReady encInfo, long startTime);

	void close();

	void setEncryptorContextStr(String encryptorContextStr);

	IEncryptionInfoPlayReady getEncInfo();

	boolean isChunkEncryptor();

	boolean isSampleEncryptor();

	boolean isAES128SampleEncryptor();

	boolean isPlayReadySampleEncryptor();

	byte[] encryptChunk(byte[] data, int start, int len, boolean lastChunk);

	byte[] encryptAudioFrame(int streamID, byte[] pesBytes, int start, int len, int ADTSHdrLen);

	void encryptAudioFrames(int streamID, long currentTime, List<PacketFragment> fragments);

	void encryptVideoFrame(int streamID, long currentTime, long frameOffset, List<PacketFragment> nalUnits);

	void setupPIDContextForEncryption(CupertinoTransportStreamPIDContext pidContext, int encScheme);

	/**
	 * The SAMPLE-AES implementation returns a 6-byte descriptor for its known stream types and
	 * null otherwise. The PlayReady one always returns null.
	 */
	byte[] getPMTDescriptorForEncryption(int encScheme, int pidTypePMT, int encSchemePID);

	List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidContext, int streamIdx, int frameType, int encScheme, int currentTime);
}
