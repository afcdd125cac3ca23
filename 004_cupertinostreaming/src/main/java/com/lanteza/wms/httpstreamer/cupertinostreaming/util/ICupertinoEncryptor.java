package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;
import java.util.List;

public interface ICupertinoEncryptor
{
	void close();

	byte[] encryptAudioFrame(int streamID, byte[] pesBytes, int start, int len, int ADTSHdrLen);

	byte[] encryptChunk(byte[] data, int start, int len, boolean lastChunk);

	List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidContext, int streamIdx, int frameType, int encScheme, int currentTime);

	void init(IEncryptionInfoPlayReady encInfo, long startTime);

	boolean isChunkEncryptor();

	boolean isSampleEncryptor();

	void setEncryptorContextStr(String encryptorContextStr);

	void setupPIDContextForEncryption(CupertinoTransportStreamPIDContext pidContext, int encScheme);
}
