/*
 * Per-stream inputs to prepareVideoFrame: the stored H.264/H.265 parameter sets it injects on key
 * frames, and whether SPS profile bytes are rewritten.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class CupertinoTransportStreamVideoFrameContext
{
	public boolean forceH264BaselineProfile = false;
	public ICupertinoEncryptor encryptor = null;
	public H264CodecConfigParts h264CodecConfigPart = null;
	public H265CodecConfigParts h265CodecConfigPart = null;
	public CodecConfigInfoVideoBase h26xCodecConfigInfo = null;
}
