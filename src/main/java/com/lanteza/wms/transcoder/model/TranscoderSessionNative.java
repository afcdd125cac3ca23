/*
 * Loads the native transcoder libraries once, when the class is first initialized, and exposes the
 * JNI entry points for decoding, encoding and transcoding media. The static block reads a load
 * list file under Bootstrap.getNativeLibPath(). It then scans that directory for matching files
 * and reads each one as a further list, passing every library named in a list to System.load.
 * Last, it calls nativeInitialize on a throwaway instance, which happens before any caller can
 * create an instance. The native methods take a long inst as their first argument and sit beside
 * constant tables for sample buffer sizes, decode result flags and H.264 preset codes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Locale;

public class TranscoderSessionNative
{
	/**
	 * Per-codec sample buffer sizes: AAC is 1024 and the other four codecs are 2048.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE		= 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE		= 2048;
	public static final long G711_SAMPLEBUFFER_SIZE		= 2048;
	public static final long SPEEX_SAMPLEBUFFER_SIZE	= 2048;
	public static final long AC3_SAMPLEBUFFER_SIZE		= 2048;
	
	public static final long CODEC_IMPL_DEFAULT     = (long)0;
	
    /**
     * Each flag is a distinct power of two from 0x01 to 0x40, so one decode result can carry
     * several flags and each is tested with a bitwise AND; for example, 0x06 holds both FRAMEREADY
     * and FRAMEVALID.
     */
    public static final long DECODERESULT_FRAMEDONE             = (long)0x00000001;
    public static final long DECODERESULT_FRAMEREADY            = (long)0x00000002;
    public static final long DECODERESULT_FRAMEVALID            = (long)0x00000004;
    public static final long DECODERESULT_FRAMESKIP             = (long)0x00000008;
    public static final long DECODERESULT_FRAMEERROR            = (long)0x00000010;
    public static final long DECODERESULT_SEQHEADER             = (long)0x00000020;
    public static final long DECODERESULT_ERROR                 = (long)0x00000040;

	/**
	 * Preset codes run consecutively from 0 through H264_LAST_H264_TYPE at 27.
	 */
	public static final long H264_BASELINE						= (long)0;
	public static final long H264_CIF							= (long)1;
	public static final long H264_MAIN							= (long)2;
	public static final long H264_SVCD							= (long)3;
	public static final long H264_D1							= (long)4;
	public static final long H264_HIGH							= (long)5;
	public static final long H264_DVD							= (long)6;
	public static final long H264_HD_DVD						= (long)7;
	public static final long H264_BD							= (long)8;
	public static final long H264_BD_HDMV						= (long)9;
	public static final long H264_PSP							= (long)10;
	public static final long H264_HDTV_720p						= (long)11;
	public static final long H264_HDTV_1080i					= (long)12;
	public static final long H264_iPOD							= (long)13;
	public static final long H264_AVCHD							= (long)14;
	public static final long H264_iPOD_640x480					= (long)15;
	public static final long H264_1SEG							= (long)16;
	public static final long H264_INTRA_HIGH_10					= (long)17;
	public static final long H264_INTRA_CLASS_50				= (long)18;
	public static final long H264_INTRA_CLASS_100				= (long)19;
	
	public static final long H264_PSP_480x270					= (long)20;
	public static final long H264_PSP_640x480					= (long)21;
	public static final long H264_DIVX							= (long)22;
	public static final long H264_FLASH_LOWRES					= (long)23;
	public static final long H264_FLASH_HIGHRES					= (long)24;
	public static final long H264_3GP							= (long)25;
	public static final long H264_SILVERLIGHT					= (long)26;
	public static final long H264_LAST_H264_TYPE				= (long)27;
	
	/**
	 * Stands apart at 64, outside the consecutive run that ends at 27.
	 */
	public static final long H264_HD_DVD_BD_MV					= (long)64;
	
	/**
	 * Read and cleared under loadLock on the first pass through the static block; any later pass
	 * finds it false and skips loading.
	 */
	private static boolean loadPending = true;
	private static Object loadLock = new Object();

	
	static
	{
		synchronized (loadLock)
		{
			if (loadPending)
			{
				// Cleared before any loading starts, so a failure partway through still leaves
				// loading marked done and it is not retried.
				loadPending = false;
				
				String nativeLibPath = Bootstrap.getNativeLibPath();
				
				try
				{
					// The list file path is built by appending a name from Base64.getChars to
					// nativeLibPath.
					File loadListFile = new File(nativeLibPath+""+Base64.getChars(55 + 19, ""));
					// A missing list only logs a warning; the directory scan below still runs.
					if (!loadListFile.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.endsWith("", -2 - -62)+nativeLibPath);
					}
					else
					{
						loadNativeLibrary(nativeLibPath,loadListFile);
					}

					// Independently of the list file, matching files in the directory are
					// processed too.
					File libPath = new File(nativeLibPath);
					if (libPath.exists())
					{
						File[] libs = libPath.listFiles(new FilenameFilter() {
							public boolean accept(File dir, String name) {
								// Lowercasing with Locale.ENGLISH keeps the match independent of
								// the default locale, for instance a Turkish dotless i. The filter
								// then keeps names with one suffix and excludes one exact name.
								String loweredName = name.toLowerCase(Locale.ENGLISH);
								return loweredName.endsWith(Base64.getChars(331 / 101, "")) && !loweredName.equals(Base64.getChars(-21 - 32, ""));
							}
						});
						// Each matching regular file goes to loadNativeLibrary and so is read as a
						// further list of libraries, not loaded directly.
						for(File lib: libs)
						{
							if (!lib.isDirectory())
								loadNativeLibrary(nativeLibPath,lib);
						}
					}
				}
				catch(Exception e)
				{
					// An exception anywhere in the list or scan steps is logged as an error, and
					// control still reaches nativeInitialize below.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.getChars(-45 - 50, "")+nativeLibPath);
				}

				// nativeInitialize is an instance native method, so a temporary instance is made
				// just to call it. If no loaded library provides it, the call throws
				// UnsatisfiedLinkError and class initialization fails.
				TranscoderSessionNative t = new TranscoderSessionNative();
				t.nativeInitialize();
			}
		}
	}

	/**
	 * Reads listFile line by line and trims each line, skipping empty lines and lines that pass a
	 * prefix test. Every other line becomes a library path, taken as written or joined onto
	 * nativeLibPath. Each path that exists is passed to System.load, which needs an absolute path
	 * name.
	 */
	private static void loadNativeLibrary(String nativeLibPath,File listFile)
	{
		WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.getChars(21 * 9, "")+listFile.getAbsolutePath());
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(listFile));

			String line = null;
			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;

				String nativeLibName = null;
				// A line passing this prefix test is taken as a full path; any other line is
				// resolved against nativeLibPath.
				if (line.startsWith(""))
					nativeLibName = line;
				else
					nativeLibName = nativeLibPath+""+line;

				WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.getChars(49 * 19, "")+nativeLibName);

				File nativeLibFile = new File(nativeLibName);
				try
				{
					// A missing file is logged and skipped rather than handed to System.load.
					if (!nativeLibFile.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.getChars(-17 - 23, "")+nativeLibName);
						continue;
					}

					System.load(nativeLibName);
				}
				catch(Throwable e)
				{
					// Errors from System.load, such as UnsatisfiedLinkError when a library or one
					// of its dependencies cannot be linked, are caught per line, so one bad entry
					// does not stop the entries after it.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.getChars(59 * 19, "")+nativeLibPath+""+line,e);
					continue;
				}

			}
		}
		catch(Throwable e)
		{
			// A failure outside a single entry, such as an unreadable list file, ends the method
			// after logging, and the finally block still closes the reader.
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.endsWith("", 305 / 63),e);
			return;
		}
		finally
		{
			try
			{
				// br is still null when the FileReader constructor threw, so there is then nothing
				// to close.
				if (br != null)
					br.close();
				br = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.getChars(-19 - -20, ""), e);
			}
		}
	}

	public final static String TRANSCODER_LIST_FILENAME = "";
	public final static String TRANSCODER_LIST_EXTENSION = "";
	/**
	 * Called from the static initializer after the libraries are loaded; nothing else in this
	 * class calls it.
	 */
	public native long			nativeInitialize();
	
    // core
	public native long createInstance();
	/**
	 * The methods from here on take a long inst as their first argument, the same type that
	 * createInstance returns and that destroyInstance accepts.
	 */
	public native long destroyInstance(long inst);
	public native long getLicenseChallenge(long inst, TranscoderLongByReference lenChallenge);
	public native long setLicenseResponse(long inst, long len);
	public native long setNativeLibPath(long inst, String libPath);
	public native long initInstance(long inst);
	
	//vodtranscoder
	public native long vodTranscoderTranscodeFrames(long inst, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket[] packetSet, List<TranscoderPacket> packetSetOut);
	/**
	 * Takes the same settings type as vodTranscoderTranscodeFrames, but one TranscoderPacket
	 * instead of a packet array and list.
	 */
	public native long vodTranscoderGetCodecConfig(long inst, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket packetOut);
	public native long vodEncoderRun(long inst);
	
    // videodecoder
    public native long videoDecoderCreate(long inst, long codecType, long width, long height);
    /**
     * Overload of videoDecoderCreate that takes an id and a codec type instead of a codec type
     * with width and height.
     */
    public native long videoDecoderCreate(long inst, long id, long codecType);
    public native long videoDecoderBuffersCreate(long inst, long id);
    public native long videoDecoderBufferGetVideoFrame(long inst, long id, TranscoderNativeVideoFrame videoFrame);
    public native long videoDecoderBufferSetOverlayVideoFrame(long inst, long id, TranscoderNativeVideoFrame videoFrame);
    public native long videoDecoderSetGPUID(long inst, long gpuID);
    public native long videoDecoderApplyParameters(long inst);
    public native long videoDecoderSetParameterValues(long inst, TranscoderNativeParameterValue[] values);
    public native long videoDecoderGetParameterValues(long inst,TranscoderNativeParameterValue[] values);
    public native long videoDecoderInitialize(long inst);
    public native long videoDecoderDecodeCodecConfig(long inst, byte[] data, long length, long seqHeader);
    public native long videoDecoderAddFrame(long inst, byte[] frame, long length, long keyFrame, long pts, long dts);
    /**
     * valid and ready are TranscoderLongByReference holders, because a Java long argument cannot
     * be changed by the method it is passed to.
     */
    public native long videoDecoderDecode(long inst, long retries, TranscoderLongByReference valid, TranscoderLongByReference ready);
    public native long videoDecoderGetFrame(long inst, long id, TranscoderLongByReference decodeResult);
    public native long videoDecoderTransferFrame(long inst, long id, long keepValid);
    public native long videoDecoderTransferFrameSingle(long inst, long keepValid,long id, long allowReturnFrame);
    public native long videoDecoderSetFrameSizeLimits(long inst, long controlCode, long maxWidth, long maxHeight, long resultCode);
    
    // videoencoder
    public native long videoEncoderBufferSetsCreate(long inst, long id);
    /**
     * bufferID is a TranscoderLongByReference holder, so the native side can hand back a value
     * besides the long return.
     */
    public native long videoEncoderBufferAdd(long inst, long id, long encodeIndex, long encoderIndex, long estimatedReadyCount, long futureFrameCount, TranscoderLongByReference bufferID);
    public native long videoEncoderBufferGetVideoFrame(long inst, long id, long encodeIndex, TranscoderNativeVideoFrame videoFrame);
    public native long videoEncoderBufferSetOverlayVideoFrame(long inst, long id, long encodeIndex, TranscoderNativeVideoFrame videoFrame);
    /**
     * Crop, source rectangle, padding and destination rectangle all use the same call shape, an id
     * plus a long array.
     */
    public native long videoEncoderBufferSetCrop(long inst, long id, long[] data);
    public native long videoEncoderBufferSetSourceRect(long inst, long id, long[] data);
    public native long videoEncoderBufferSetPadding(long inst, long id, long[] data);
    public native long videoEncoderBufferSetDestinationRect(long inst, long id, long[] data);
    public native long videoEncoderAdd(long inst, long id,long encoderType,TranscoderLongByReference codecContext);
    public native long videoEncoderSetDefaults(long inst, long codecID, long encoderIndex, long optProfile);
    public native long videoEncoderSetBitrate(long inst, long codecID, long bitrate);
    public native long videoEncoderSetFrameSize(long inst, long codecID, long width, long height);
    public native long videoEncoderSetKeyFrameFollow(long inst, long codecID, long keyFrameFollow);
    /**
     * The only video encoder setter that takes a double, so the frame rate need not be a whole
     * number.
     */
    public native long videoEncoderSetFrameRate(long inst, long codecID, double frameRate);
    public native long videoEncoderSetGPUID(long inst, long codecID, long gpuID);
    public native long videoEncoderApplyParameters(long inst, long codecID);
    public native long videoEncoderGetParameterValues(long inst,long codecID,TranscoderNativeParameterValue[] values);
    public native long videoEncoderSetParameterValues(long inst,long codecID,TranscoderNativeParameterValue[] values);
    public native long videoEncoderInitialize(long inst, long codecID);
    public native long videoEncoderPreprocessFrame(long inst, long codecID, long encodeIndex, long preprocessIndex);
    public native long videoEncoderAddFrame(long inst, long encodeIndex, long encoderIndex, long keyFrame, long frameNr);
    public native long videoEncoderGetEncodedFrames(long inst, long encoderIndex, List<TranscoderPacket> packetSetOut);
    
    // audiodecoder
    public native long audioDecoderCreate(long inst, long codecType0, long sampleRate, long channels);
    /**
     * Mirrors the two videoDecoderCreate forms: the first takes sample rate and channel count,
     * this one an id and codec type.
     */
    public native long audioDecoderCreate(long inst, long id, long codecType);
    public native long audioDecoderApplyParameters(long inst);
    public native long audioDecoderSetParameterValues(long inst,TranscoderNativeParameterValue[] parms);
    public native long audioDecoderGetParameterValues(long inst, TranscoderNativeParameterValue[] parms);
    public native long audioDecoderInitialize(long inst);
    public native long audioDecoderDecodeCodecConfig(long inst, byte[] data, long length, long seqHeader);
    public native long audioDecoderIsFirstFrameDecoded(long inst);
    public native long audioDecoderDecodeFirstFrame(long inst, byte[] frameData, long length, long pts);
    public native long audioDecoderDecodeFrame(long inst, byte[] frameData, long length, long channelCount, long pts, long transfer);
    public native long audioDecoderResetDecodedFrameState(long inst);
    /**
     * Sample rate and channel count come back through TranscoderLongByReference holders rather
     * than the return value.
     */
    public native long audioDecoderGetSampleRate(long inst, TranscoderLongByReference sampleRate);
    public native long audioDecoderGetChannels(long inst, TranscoderLongByReference channels);
    public native long audioDecoderBuffersCreate(long inst, long id);
    public native long audioDecoderBuffersAllocate(long inst, long id, long samplesPerFrame, long bufferCount);

    // audioencoder
    public native long audioEncoderAdd(long inst, long id, long encoderIndex, TranscoderLongByReference codecContext);
    public native long audioEncoderSetSampleRate(long inst, long codecId, long sampleRate);
    public native long audioEncoderSetChannels(long inst, long codecId, long channelCount);
    /**
     * Quality is passed as a double, unlike the long bitrate setter that follows.
     */
    public native long audioEncoderSetQuality(long inst, long codecId, double quality);
    public native long audioEncoderSetBitrate(long inst, long codecId, long bitrate);
    public native long audioEncoderApplyParameters(long inst,long codecID);
    public native long audioEncoderSetParameterValues(long inst,long codecID,TranscoderNativeParameterValue[] values);
    public native long audioEncoderGetParameterValues(long inst,long codecID,TranscoderNativeParameterValue[] values);
    public native long audioEncoderInitialize(long inst, long encoderIndex);
    public native long audioEncoderGetHeaders(long inst, long codecId, List<TranscoderPacket> packetSet);
    /**
     * Takes a timestamp in addition to the codec id and packet list, unlike
     * audioEncoderGetHeaders.
     */
    public native long audioEncoderAddSampleBuffer(long inst, long codecId, long timestamp, List<TranscoderPacket> packetSet);
    
	//loglist
    public native long getLogStatements(long inst, List<TranscoderLogStatement> logList);
}
