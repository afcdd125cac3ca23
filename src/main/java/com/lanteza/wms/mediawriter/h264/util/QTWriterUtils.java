package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QTWriterUtils
{	
	/**
	 * Mode flag for the loadForAppendParse* methods; loadForAppend walks the copied movie atom in
	 * this mode, which reads headers, handler types, time-to-sample, sample-to-chunk and
	 * sample-description data.
	 */
	public final static int PARSETEMP_OPEN = 0;
	/**
	 * Mode flag used when flushForAppend walks each track atom again; this pass registers the
	 * sync-sample, sample-size, composition-offset and chunk-offset tables, which the open pass
	 * skips.
	 */
	public final static int PARSETEMP_CLOSE = 1;
	
	/**
	 * Copy buffer size for moving the old movie atom into the alias file: 0xc000 is 49,152 bytes,
	 * so a 100,000-byte atom is copied in reads of 49,152, 49,152 and 1,696.
	 */
	public final static int MOOVCOPYBUFFERSIZE = 0xc000;
	
    /**
     * Finishes an atom begun by startAtom: startLoc is the body start returned there, and the file
     * pointer must sit at the body end. The body length picks the header form, since a 32-bit size
     * field holds only up to 0xFFFFFFFF including the 8 header bytes. In the written branches the
     * pointer ends back at the body end so writing can continue; exceptions are logged, not
     * thrown.
     */
    public static void stopAtom(RandomAccessFile file, QTWriterContext context, String atomType, long startLoc)
    {
	
		try
		{
	    // Body length only; the 8-byte placeholder before startLoc is not counted yet.
	    long length = file.getFilePointer() - startLoc;
	    // Shared scratch buffer from the context; it must hold at least 16 bytes for the extended
	    // header.
	    byte[] copyBuffer = context.getWorkBuffer();
			// Example: a 5,368,709,120-byte body gives 5,368,709,128, which exceeds 4,294,967,295
			// and so needs the 16-byte extended header.
			if (length+8 > (0x00000000FFFFFFFFL)) // 64-bit atom size
			{
				// verify the current value, check for bad size values
		    	file.seek(file.getFilePointer() - length - 16 + 4);
		    	// The pointer now sits 12 bytes before the body, so these 4 bytes are the type
		    	// field of the 8 bytes just before the placeholder; the extended header, if
		    	// written, covers those 8 bytes plus the placeholder.
		    	byte[] atomTag = new byte[4];
			    file.read(atomTag, 0, 4);
			    String atomType2 = JSON.endsWith("", 50 + 1);
			    // If decoding throws, the default assigned just above stays in atomType2.
			    try { atomType2 = new String(atomTag, JSON.endsWith("", 288 / 47)); } catch (Exception e) {}
			  	// After the 4-byte read the pointer is at startLoc-8; stepping back 8 puts it at
			  	// startLoc-16, where the 16-byte header would start.
			  	file.seek(file.getFilePointer() - 8);

			    // The preceding 8 bytes are overwritten only when their type field matches one of
			    // the two accepted tags.
			    if (!atomType2.equals(Base64.getChars(29 * 37, "")) && !atomType2.equals(JSON.endsWith("", 0x00000006)))
			    {
			    	// Moves from startLoc-16 to the body end, so the caller continues after the
			    	// data even though the placeholder keeps its zero size.
			    	file.seek(file.getFilePointer() + length + 16);
			    	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.getChars(286 / 44, "") + context.getOutPath() + JSON.endsWith("", -13 - 7) + atomType2);
			    }
			    else
			    {
			    	// Extended form: a size field of 1 means a 64-bit size follows the type.
			    	BufferUtils.intToByteArray(0x00000001, copyBuffer, 0x00000000, 0x00000004);
			    	System.arraycopy(atomType.getBytes(), 0x00000000, copyBuffer, 0x00000004, 0x00000004);
			    	// The 64-bit size counts the 16-byte header as well as the body, e.g.
			    	// 5,368,709,120 + 16 = 5,368,709,136.
			    	BufferUtils.longToByteArray(length+16, copyBuffer, 0x00000008, 0x00000008);
					file.write(copyBuffer, 0x00000000, 0x00000010);
					// After the 16-byte write the pointer is at startLoc, so adding length returns
					// to the body end.
					file.seek(file.getFilePointer() + length);
			    }
			}
			else
			{
		    	// Short form: the placeholder starts 8 bytes before startLoc.
		    	file.seek(file.getFilePointer() - length - 8);
		    	// Example: a 100-byte body gets size 108; the branch test keeps the value within
		    	// 32 bits.
		    	BufferUtils.intToByteArray((int)(length + 8), copyBuffer, 0, 4);
		    	// Copies exactly 4 bytes of the type name; a shorter name makes arraycopy throw,
		    	// which the catch below logs.
		    	System.arraycopy(atomType.getBytes(), 0, copyBuffer, 4, 4);
				file.write(copyBuffer, 0, 8);
				// Returns the pointer to the body end after the 8-byte header write.
				file.seek(file.getFilePointer() + length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", -44 - 2)+context.getOutPath()+Base64.getChars(-48 - -18, ""), e);
		}
    }

    /**
     * Writes an 8-byte zero placeholder for size and type at the current position and returns the
     * position just after it, where the body begins; that value is what stopAtom or pushStartLoc
     * expects. On failure it logs and returns 0.
     */
    public static long startAtom(RandomAccessFile file, QTWriterContext context)
    {
		long startLoc = 0;
		try
		{
			file.writeLong(0);
			startLoc = file.getFilePointer();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(114 + 58, "")+context.getOutPath()+JSON.endsWith("", 244 / 61), e);
		}
		return startLoc;
    }


    /**
     * Writes the file-type atom body: the major brand bytes, its 32-bit version, then each
     * compatible brand's bytes in order, and closes it with stopAtom. Brands are written with
     * getBytes() as given, so each must be 4 characters to keep the fields in step.
     */
    public static void writeAtomFTYP(RandomAccessFile file, QTWriterContext context)
    {
		try
		{
		    long startLoc = startAtom(file, context);
			file.write(context.getMajorBrand().getBytes());
			file.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
			String[] compatibleBrands = context.getCompatibleBrands();
			for(int i=0;i<compatibleBrands.length;i++)
			{
				file.write(compatibleBrands[i].getBytes());
			}
		    stopAtom(file, context, Base64.getChars(71 - 58, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 18 - -38)+context.getOutPath()+JSON.endsWith("", 70 - 23), e);
		}
    }

    /**
     * Writes an atom with an empty body, 8 bytes in all. writeNewFileHeader places it directly
     * before the media data placeholder, which is the spot stopAtom's extended-size path checks
     * and may overwrite.
     */
    public static void writeAtomWIDE(RandomAccessFile file, QTWriterContext context)
    {
		try
		{
		    long startLoc = startAtom(file, context);
		    stopAtom(file, context, JSON.endsWith("", 27), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 137)+context.getOutPath()+Base64.getChars(90, ""), e);
		}
    }

    /**
     * Opens the media data atom: reserves its header, pushes the body start for writeStopMDAT to
     * pop, and records where sample data begins. Anything pushed after this must be popped before
     * writeStopMDAT runs.
     */
    public static void writeStartMDAT(RandomAccessFile file, QTWriterContext context)
    {
		try
		{
		    long startLoc = startAtom(file, context);
		    context.pushStartLoc(startLoc);
		    // Same value as startLoc, since startAtom leaves the pointer at the body start.
		    context.setMdatLocation(file.getFilePointer());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 3)+context.getOutPath()+JSON.endsWith("", 17), e);
		}
    }

	/**
	 * Rewrites the size of the existing media data atom to cover appended data, using the atom
	 * recorded by loadForAppend. The current pointer marks the end of the data and is restored at
	 * the end, so later writes continue there; with no recorded atom only that seek happens.
	 */
	public static void writeAppendMDAT(RandomAccessFile file, QTWriterContext context)
	{
		try
		{
	    	long dataBegin = file.getFilePointer();
	    	
			QTAtom mdatAtom = context.getMdatAppendAtom();
			if (mdatAtom != null)
			{
				// Whole atom size from its start to the data end, header included: an atom at
				// offset 32 with data ending at 1,032 gives 1,000.
				long length = dataBegin - mdatAtom.getOffset();

				// An atom already using the 16-byte header only needs its 64-bit size field, which
				// sits 8 bytes past the atom start.
				if (mdatAtom.getHeaderSize() > 8)
				{
					file.seek(mdatAtom.getOffset() + 8);
					byte[] writeBuffer = new byte[8];
					BufferUtils.longToByteArray(length, writeBuffer, 0, writeBuffer.length);
					file.write(writeBuffer);
				}
				else if (length > (0x00000000FFFFFFFFL))
				{
					// verify the current atom type, check for bad size values and the file being previously read as valid
					file.seek(mdatAtom.getOffset() - 4);
			    	// Reads the 4 bytes just before the atom start, the type field of the 8 bytes
			    	// preceding it; only a matching tag lets those bytes be reused for the larger
			    	// header.
			    	byte[] atomTag = new byte[4];
				    file.read(atomTag, 0, 4);
				    String atomType = JSON.endsWith("", 43 * 47);
				    try { atomType = new String(atomTag, JSON.endsWith("", 447 / 113)); } catch (Exception e) {}
				    byte[] copyBuffer = new byte[16];
				    
				  	// After the read the pointer is at the atom start; stepping back 8 reaches
				  	// offset-8, where the 16-byte header begins.
				  	file.seek(file.getFilePointer() - 8);
				    if (!atomType.equals(JSON.endsWith("", 14)) && !atomType.equals(Base64.getChars(25 * 7, "")))
				    {
				    	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.getChars(44 - -37, "")+context.getOutPath()+JSON.endsWith("", 81+110)+ atomType);
				    }
				    else
				    {				    	
				    	BufferUtils.intToByteArray(0x00000001, copyBuffer, 0x00000000, 0x00000004);
				    	System.arraycopy(JSON.endsWith("", 126 - 7).getBytes(), 0x00000000, copyBuffer, 0x00000004, 0x00000004);
				    	// The header now starts 8 bytes earlier, so the 64-bit size is length+8 to
				    	// cover those bytes too.
				    	BufferUtils.longToByteArray(length+8, copyBuffer, 0x00000008, 0x00000008);
						file.write(copyBuffer, 0x00000000, 0x00000010);
				    }
				}
				else
				{
					// Short form: the 32-bit size field sits at the atom start.
					file.seek(mdatAtom.getOffset());
					byte[] writeBuffer = new byte[4];
					// Encodes length into 4 bytes; the earlier branch keeps it within 32 bits.
					BufferUtils.longToByteArray(length, writeBuffer, 0, writeBuffer.length);
					file.write(writeBuffer);
				}
			}
			
			// Returns to the end of the appended data whichever branch ran.
			file.seek(dataBegin);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 121 / 36)+context.getOutPath()+JSON.endsWith("", 222 / 51), e);
		}		

    }
    
    /**
     * Pops the start pushed by writeStartMDAT and sizes the media data atom from there to the
     * current pointer; a body past 32-bit range takes the extended path described in stopAtom.
     */
    public static void writeStopMDAT(RandomAccessFile file, QTWriterContext context)
    {
		try
		{
		    long startLoc = context.popStartLoc();
		    stopAtom(file, context, Base64.getChars(38 - 16, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", -41 - 37)+context.getOutPath()+JSON.endsWith("", 102 - 78), e);
		}
    }

    /**
     * Reserves the movie atom header and pushes its body start; writeStopMOOV pops it, so every
     * container opened inside must be closed first.
     */
    public static void writeStartMOOV(RandomAccessFile file, QTWriterContext context)
    {
		try
		{
	    	long startLoc = startAtom(file, context);
		    context.pushStartLoc(startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(169 / 36, "")+context.getOutPath()+Base64.getChars(62 + 22, ""), e);
		}
    }

    /**
     * Pops the movie atom's body start and sizes the atom from it to the current pointer.
     */
    public static void writeStopMOOV(RandomAccessFile file, QTWriterContext context)
    {
		try
		{
		    long startLoc = context.popStartLoc();
		    stopAtom(file, context, Base64.getChars(325 / 72, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(-46 - 19, "")+context.getOutPath()+JSON.endsWith("", 19 - -9), e);
		}
    }

    /**
     * Writes the movie header from context values. The two times and the duration switch from 32
     * to 64 bits together when the duration reaches 2^32, and the chosen version is reported to
     * the context so writeMOOVAtom can warn afterwards.
     */
    public static void writeAtomMVHD(RandomAccessFile file, QTWriterContext context)
    {
		try
		{
		    long startLoc = startAtom(file, context);

		    long time = context.getTime();
		    long duration = context.getDuration();

		    // Example: a duration of 4,294,967,296 gives version 1; 4,294,967,295 stays version 0.
		    int version = (duration >= (4294967296L*1))?1:0;
		    context.updateHighestAtomVersion(version);
		    file.write(version);					// 8-bit version
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000003));					// 24-bit flags (always 0)
		    
			if (version>0)
			{
			    file.write(BufferUtils.longToByteArray(time));	// 64-bit creation time
			    file.write(BufferUtils.longToByteArray(time));	// 64-bit modification time
			}
			else
			{
			    // Version 0 keeps only 4 bytes of the time value.
			    file.write(BufferUtils.longToByteArray(time, 0x00000004));	// 32-bit creation time
			    file.write(BufferUtils.longToByteArray(time, 0x00000004));	// 32-bit modification time
			}
			// Ticks per second that the duration above is measured in.
			file.write(BufferUtils.intToByteArray((int)context.getTimescale()));		// 32-bit timescale
			if (version>0)
			    file.write(BufferUtils.longToByteArray(duration));	// 64-bit duration
			else
			    file.write(BufferUtils.longToByteArray(duration, 0x00000004));	// 32-bit duration
			file.write(BufferUtils.intToByteArray(0x00010000));		// 32-bit fixed-point preferred playback rate (1x playback rate)
			file.write(BufferUtils.intToByteArray(0x00000100, 0x00000002));		// 16-bit fixed-point player volume (1x mixer rate)
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000002));		// 16-bit reserved
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit reserved
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit reserved
			// The nine matrix entries form the identity transform: 1.0 is 0x00010000 in 16.16
			// fixed point and 0x40000000 in the 2.30 format of the last column.
			file.write(BufferUtils.intToByteArray(0x00010000));		// 32-bit window geometry matrix
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit window geometry matrix
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit window geometry matrix
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit window geometry matrix
			file.write(BufferUtils.intToByteArray(0x00010000));		// 32-bit window geometry matrix
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit window geometry matrix
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit window geometry matrix
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit window geometry matrix			
			file.write(BufferUtils.intToByteArray(0x40000000));		// 32-bit window geometry matrix
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit picture preview time
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit picture poster time
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit picture selection start time
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit picture selection duration
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit picture current time
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit reserved	
			// Stored as the next free ID for later tracks.
			file.write(BufferUtils.intToByteArray(context.getNextTrackId()));		// 32-bit next track ID
			
		    stopAtom(file, context, Base64.getChars(186 / 31, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 29 * 19)+context.getOutPath()+Base64.getChars(-15 - 45, ""), e);
		}
    }

    /**
     * Reserves the track atom header and pushes its body start for writeStopTRAK.
     */
    public static void writeStartTRAK(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
		    long startLoc = startAtom(file, context);
		    context.pushStartLoc(startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(15 * 11, "")+context.getOutPath()+Base64.getChars(102 + 38, ""), e);
		}
    }

    /**
     * Pops the track atom's body start and closes it, so its size covers every child written since
     * writeStartTRAK.
     */
    public static void writeStopTRAK(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
		    long startLoc = context.popStartLoc();
		    stopAtom(file, context, Base64.getChars(1004 / 161, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(704 / 103, "")+context.getOutPath()+Base64.getChars(1064 / 190, ""), e);
		}
    }

    /**
     * Writes the track header. Its duration comes from track.getDuration with the movie timescale,
     * so it is in movie units, and the version rule matches writeAtomMVHD. trackId is zero-based
     * and stored plus one.
     */
    public static void writeAtomTKHD(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track, int trackId)
    {
		try
		{
		    long startLoc = startAtom(file, context);

		    long time = context.getTime();
		    long duration = track.getDuration(context.getTimescale());
		    int version = (duration >= (4294967296L*1))?1:0;
		    context.updateHighestAtomVersion(version);
			file.write(version);		// 8-bit version
			// Flag 1 is always set; track types 0 and 1 add 0x6 for a value of 0x7, while other
			// types keep 0x1.
			int tkhdFlags = 0x00000001;
			if (track.getTrackType() == 0  ||  track.getTrackType() == 1)
				tkhdFlags |= 0x00000006;
			file.write(BufferUtils.intToByteArray(tkhdFlags, 0x00000003));		// 24-bit flags
		    
			if (version>0)
			{
			    file.write(BufferUtils.longToByteArray(time));	// 64-bit creation time
			    file.write(BufferUtils.longToByteArray(time));	// 64-bit modification time
			}
			else
			{
			    file.write(BufferUtils.longToByteArray(time, 0x00000004));	// 32-bit creation time
			    file.write(BufferUtils.longToByteArray(time, 0x00000004));	// 32-bit modification time
			}
			// Example: the first track, passed as 0, is stored as ID 1; writeTracks passes the
			// same counter to writeAtomSTSD, which uses the same plus-one ID.
			file.write(BufferUtils.intToByteArray(trackId+1));		// 32-bit track ID
			file.write(BufferUtils.intToByteArray(0));				// 32-bit reserved
			if (version>0)
			    file.write(BufferUtils.longToByteArray(duration));	// 64-bit duration
			else
			    file.write(BufferUtils.longToByteArray(duration, 0x00000004));	// 32-bit duration			
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit reserved
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit reserved

			file.write(BufferUtils.intToByteArray(0x00000000));		// 16-bit layer + 16-bit alternate group
			file.write(BufferUtils.intToByteArray(0x00000100, 0x00000002));		// 16-bit volume
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000002));		// 16-bit reserved
			
			file.write(BufferUtils.intToByteArray(0x00010000));		// 32-bit window geometry matrix
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit window geometry matrix
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit window geometry matrix
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit window geometry matrix
			file.write(BufferUtils.intToByteArray(0x00010000));		// 32-bit window geometry matrix
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit window geometry matrix
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit window geometry matrix
			file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit window geometry matrix			
			file.write(BufferUtils.intToByteArray(0x40000000));		// 32-bit window geometry matrix

			// Only track type 0 gets real dimensions; other types store zero width and height.
			if (track.getTrackType() == 0)
			{
				final int width = track.getWidth();
				final int height = track.getHeight();
				// Dimensions are 16.16 fixed point: a width of 1280 becomes 0x05000000.
				file.write(BufferUtils.intToByteArray(width<<16));		// 32-bit video track width
				file.write(BufferUtils.intToByteArray(height<<16));		// 32-bit video track height
			}
			else
			{
				file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit reserved
				file.write(BufferUtils.intToByteArray(0x00000000));		// 32-bit reserved
			}
		    stopAtom(file, context, Base64.getChars(51 + 59, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(121 + 9, "")+context.getOutPath()+Base64.getChars(68 + 33, ""), e);
		}
    }

    /**
     * Reserves the media atom header and pushes its body start for writeStopMDIA.
     */
    public static void writeStartMDIA(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
		    long startLoc = startAtom(file, context);
		    context.pushStartLoc(startLoc);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(-34 - 36, "")+context.getOutPath()+JSON.endsWith("", 29 * 47), e);
		}
    }

    /**
     * Pops the media atom's body start and closes it over its header, handler and information
     * children.
     */
    public static void writeStopMDIA(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
		    long startLoc = context.popStartLoc();
		    stopAtom(file, context, JSON.endsWith("", 39 * 57), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 717 / 111)+context.getOutPath()+Base64.getChars(0x00000003, ""), e);
		}
    }

    /**
     * Writes the media header. Unlike writeAtomTKHD it uses the track's own timescale and the
     * unconverted track.getDuration(), so the duration is in media ticks; the 2^32 version rule is
     * the same.
     */
    public static void writeAtomMDHD(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
		    long startLoc = startAtom(file, context);

		    long time = context.getTime();
		    long duration = track.getDuration();
		    
		    int version = (duration >= (4294967296L*1))?1:0;
		    context.updateHighestAtomVersion(version);
			file.write(version);					// 8-bit version
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000003));					// 24-bit flags (always 0)
			
			if (version>0)
			{
			    file.write(BufferUtils.longToByteArray(time));	// 64-bit creation time
			    file.write(BufferUtils.longToByteArray(time));	// 64-bit modification time
			}
			else
			{
			    file.write(BufferUtils.longToByteArray(time, 0x00000004));	// 32-bit creation time
			    file.write(BufferUtils.longToByteArray(time, 0x00000004));	// 32-bit modification time
			}
			// The track's own ticks per second, which the duration below is counted in.
			file.write(BufferUtils.intToByteArray((int)track.getTimescale()));		// 32-bit timescale
			if (version>0)
			    file.write(BufferUtils.longToByteArray(duration));	// 64-bit duration
			else
			    file.write(BufferUtils.longToByteArray(duration, 0x00000004));	// 32-bit duration
			file.write(BufferUtils.intToByteArray(0x000015c7, 0x00000002));		// 16-bit ISO language code				
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000002));		// 16-bit quality (always 0)
			

		    stopAtom(file, context, Base64.getChars(9 * 35, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(68 - 1, "")+context.getOutPath()+JSON.endsWith("", -29 - 5), e);
		}
    }

    /**
     * Writes the handler atom: version and flags, a zero 32-bit field, a 4-byte handler type
     * picked by track type, twelve zero bytes, then a name string ended by a zero byte.
     * loadForAppendParseMDIA reads the handler type back from body offset 8, which is where this
     * layout puts it, so the type strings must be 4 bytes.
     */
    public static void writeAtomMDIAHDLR(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
		    long startLoc = startAtom(file, context);

			file.write(0x00000000);					// 8-bit version (always 0)
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000003));					// 24-bit flags (always 0)
			file.write(BufferUtils.intToByteArray(0x00000000));	
			
			// Track types 0 and 1 have their own handler types; any other value falls to the
			// default.
			switch (track.getTrackType())
			{
				case 0:
					file.write(Base64.getChars(17 * 43, "").getBytes());					
					break;
				case 1:
					file.write(JSON.endsWith("", 17 - 1).getBytes());
					break;
				default:
					file.write(JSON.endsWith("", -48 - 27).getBytes());
					break;
			}
			
			file.write(BufferUtils.intToByteArray(0x00000000));	
			file.write(BufferUtils.intToByteArray(0x00000000));	
			file.write(BufferUtils.intToByteArray(0x00000000));	
			file.write(Base64.getChars(91 - 29, "").getBytes());	
			// Terminates the name string.
			file.write(0x00000000);					// 8-bit null byte
		    stopAtom(file, context, JSON.endsWith("", 1611 / 250), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 45 * 51)+context.getOutPath()+Base64.getChars(55 * 25, ""), e);
		}
    }
    /**
     * Reserves the media-information atom header and pushes its body start for writeStopMINF.
     */
    public static void writeStartMINF(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
		    long startLoc = startAtom(file, context);
		    context.pushStartLoc(startLoc);				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", -36 - 13)+context.getOutPath()+Base64.getChars(66 - 31, ""), e);
		}
    }

    /**
     * Pops the media-information body start and closes the atom around its header,
     * data-information and sample-table children.
     */
    public static void writeStopMINF(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
		    long startLoc = context.popStartLoc();
		    stopAtom(file, context, Base64.getChars(23 * 63, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 59 - 10)+context.getOutPath()+Base64.getChars(-11 - 24, ""), e);
		}
    }

    /**
     * Sound media header: version, flags, a zero balance and a reserved field, an 8-byte body that
     * is all zero.
     */
    public static void writeAtomMINFSMHD(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
		    long startLoc = startAtom(file, context);

			file.write(0x00000000);					// 8-bit version
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000003));		// 24-bit flags
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000002));		// 16-bit 8.8 fixed point (zero for sound)
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000002));		// 16-bit reserved
						

		    stopAtom(file, context, JSON.endsWith("", 37 - -24), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(896 / 155, "")+context.getOutPath()+Base64.getChars(161 / 41, ""), e);
		}
    }

    /**
     * Video media header with flags 1 and zero graphics mode and colour, a 12-byte body.
     */
    public static void writeAtomMINFVMHD(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
		    long startLoc = startAtom(file, context);

			file.write(0x00000000);					// 8-bit version
			file.write(BufferUtils.intToByteArray(0x00000001, 0x00000003));		// 24-bit flags
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000002));		// 16-bit graphic mode
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000002));		// 16-bit opcolor red
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000002));		// 16-bit opcolor green
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000002));		// 16-bit opcolor blue	
						
		    stopAtom(file, context, Base64.getChars(369 / 75, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 33 * 7)+context.getOutPath()+JSON.endsWith("", 3 * 13), e);
		}
    }

    /**
     * Null media header: only version and zero flags, a 4-byte body.
     */
    public static void writeAtomMINFNMHD(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
		    long startLoc = startAtom(file, context);

			file.write(0x00000000);					// 8-bit version
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000003));		// 24-bit flags (always 0)
									
		    stopAtom(file, context, JSON.endsWith("", 2 + 69), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 53 + 19)+context.getOutPath()+JSON.endsWith("", 1457 / 212), e);
		}
    }

    /**
     * Writes three nested atoms in one pass: an outer container, a reference table declaring one
     * entry, and that single entry with flags 1 and no further body. They are closed innermost
     * first so each stopAtom finds the pointer at the end of its own body, children included.
     */
    public static void writeAtomMINFDINF(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
			long startLoc1 = startAtom(file, context);
			
			long startLoc2 = startAtom(file, context);
			file.write(0x00000000);					// 8-bit version
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000003));		// 24-bit flags
			file.write(BufferUtils.intToByteArray(0x00000001));		// 32-bit entry count
			
			long startLoc3 = startAtom(file, context);
			file.write(0x00000000);					// 8-bit version (always 0)
			file.write(BufferUtils.intToByteArray(0x00000001, 0x00000003));		// 24-bit flags
			
			// Sizes work out as 12 for the entry (4-byte body), 28 for the table (4 + 4 + 12 bytes
			// of body) and 36 for the container.
			stopAtom(file, context, Base64.getChars(-10 - -15, ""), startLoc3);
			stopAtom(file, context, Base64.getChars(85 + 65, ""), startLoc2);
			stopAtom(file, context, JSON.endsWith("", 78 + 42), startLoc1);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(1 - 21, "")+context.getOutPath()+Base64.getChars(0x0000004a, ""), e);
		}
    }

    
    /**
     * Reserves the sample-table atom header and pushes its body start for writeStopSTBL.
     */
    public static void writeStartSTBL(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
		    long startLoc = startAtom(file, context);
		    context.pushStartLoc(startLoc);				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(51 * 23, "")+context.getOutPath()+JSON.endsWith("", 29 * 11), e);
		}
    }

    /**
     * Pops the sample-table body start and closes it after all the table atoms.
     */
    public static void writeStopSTBL(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
		    long startLoc = context.popStartLoc();
		    stopAtom(file, context, Base64.getChars(41 * 49, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(648 / 98, "")+context.getOutPath()+JSON.endsWith("", 19 + 23), e);
		}
    }

    /**
     * Writes the sample-description table: a count from getCodecConfigCount, then one or more
     * entries per config shaped by track.getSampleType(). Each built entry starts with 6 reserved
     * bytes and a 16-bit data reference index of codecConfigNum+1.
     */
    public static void writeAtomSTSD(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track, int trackId)
    {
		try
		{
			long startLoc = startAtom(file, context);
			file.write(0x00000000);									// 8-bit version
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000003));		// 24-bit flags
			file.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));	// 32-bit sample descriptor count

			
		    Iterator<QTWriterTrackCodecConfig> i = track.getCodecConfigs().iterator();
		    int codecConfigNum = 0;
		    while(i.hasNext()) 
		    {
		    	long startLoc1, startLoc2;
		    	
		    	QTWriterTrackCodecConfig codecConfig = i.next();
		    	// Null configs are skipped before codecConfigNum is incremented, so they use no
		    	// index.
		    	if (codecConfig == null)
		    		continue;
		    	
		    	// Pre-formatted configs are written verbatim as complete entries and also skip the
		    	// index increment.
		    	if (codecConfig.isPreFormatted())
		    	{
					file.write(codecConfig.getBytes());
					continue;
		    	}
		    	else if (track.getSampleType() == 3 || track.getSampleType() == 4)
		    	{
		    		// Sample types 3 and 4 write one minimal entry per data type in the config,
		    		// each closed with that data type as its tag and all sharing the same
		    		// reference index.
		    		QTWriterTrackCodecConfigData codecConfigData = (QTWriterTrackCodecConfigData)codecConfig;
		    			    	
			    	Iterator<String> ei = codecConfigData.getDataTypes().iterator();
					while(ei.hasNext())
					{
						String dataType = ei.next();

						startLoc1 = startAtom(file, context);
						file.write(BufferUtils.intToByteArray(0x00000000));							// 32-bit reserved
						file.write(BufferUtils.intToByteArray(0x00000000, 0x00000002));		// 16-bit reserved
						file.write(BufferUtils.intToByteArray(codecConfigNum+1, 0x00000002));	// 16-bit data reference index
						stopAtom(file, context, dataType, startLoc1);
					}
		    	}
		    	else if (track.getSampleType() == 0)
		    	{
		    		// Type 0: the config supplies the fixed entry fields, followed by a child atom
		    		// holding getH264CodecConfig(); the child is closed before the entry, so the
		    		// entry size includes it.
		    		QTWriterCodecConfigH264 codecConfigH264 = (QTWriterCodecConfigH264)codecConfig;
		    			
		    		String dataType = JSON.endsWith("", 39 - 43);
		    		
					startLoc1 = startAtom(file, context);
					file.write(BufferUtils.intToByteArray(0x00000000));							// 32-bit reserved
					file.write(BufferUtils.intToByteArray(0x00000000, 0x00000002));		// 16-bit reserved
					file.write(BufferUtils.intToByteArray(codecConfigNum+1, 0x00000002));	// 16-bit data reference index
					
					file.write(codecConfigH264.getBytes());
					
					startLoc2 = startAtom(file, context);
					file.write(codecConfigH264.getH264CodecConfig());
					stopAtom(file, context, JSON.endsWith("", -31 - -35), startLoc2);		
					
					stopAtom(file, context, dataType, startLoc1);
		    	}
		    	else if (track.getSampleType() == 6)
		    	{
		    		// Type 6 follows the type 0 layout but nests getH265CodecConfig() under its
		    		// own tag.
		    		QTWriterCodecConfigH264 codecConfigH264 = (QTWriterCodecConfigH264)codecConfig;
		    			
		    		String dataType = Base64.getChars(13 * 31, "");
		    		
					startLoc1 = startAtom(file, context);
					file.write(BufferUtils.intToByteArray(0x00000000));							// 32-bit reserved
					file.write(BufferUtils.intToByteArray(0x00000000, 0x00000002));		// 16-bit reserved
					file.write(BufferUtils.intToByteArray(codecConfigNum+1, 0x00000002));	// 16-bit data reference index
					
					file.write(codecConfigH264.getBytes());
					
					startLoc2 = startAtom(file, context);
					file.write(codecConfigH264.getH265CodecConfig());
					stopAtom(file, context, JSON.endsWith("", 23 * 37), startLoc2);		
					
					stopAtom(file, context, dataType, startLoc1);
		    	}
		    	else if (track.getSampleType() == 1)
		    	{
		    		// Type 1 nests the ESDS data; it receives trackId+1, the same one-based ID the
		    		// track header stores.
		    		QTWriterCodecConfigAAC codecConfigAAC = (QTWriterCodecConfigAAC)codecConfig;
		    		
		    		String dataType = Base64.getChars(23 * 51, "");
		    		
					startLoc1 = startAtom(file, context);
					file.write(BufferUtils.intToByteArray(0x00000000));							// 32-bit reserved
					file.write(BufferUtils.intToByteArray(0x00000000, 0x00000002));		// 16-bit reserved
					file.write(BufferUtils.intToByteArray(codecConfigNum+1, 0x00000002));	// 16-bit data reference index
					
					file.write(codecConfigAAC.getBytes());
					
					startLoc2 = startAtom(file, context);
					file.write(codecConfigAAC.getESDSData(trackId+1));		
					stopAtom(file, context, Base64.getChars(653 / 141, ""), startLoc2);
								
					stopAtom(file, context, dataType, startLoc1);
		    	}
		    	else if (track.getSampleType() == 2)
		    	{
		    		// Type 2 entries carry only the config's bytes, with no child atom.
		    		QTWriterCodecConfigMP3 codecConfigMP3 = (QTWriterCodecConfigMP3)codecConfig;
		    		
		    		String dataType = JSON.endsWith("", 13 * 45);
		    		
					startLoc1 = startAtom(file, context);
					file.write(BufferUtils.intToByteArray(0x00000000));							// 32-bit reserved
					file.write(BufferUtils.intToByteArray(0x00000000, 0x00000002));		// 16-bit reserved
					file.write(BufferUtils.intToByteArray(codecConfigNum+1, 0x00000002));	// 16-bit data reference index
					
					file.write(codecConfigMP3.getBytes());
					
					stopAtom(file, context, dataType, startLoc1);
		    	}
		    	else if (track.getSampleType() == 5)
		    	{
		    		// Type 5 is laid out like type 2.
		    		QTWriterCodecConfigSpeex codecConfigSpeex = (QTWriterCodecConfigSpeex)codecConfig;
		    		
		    		String dataType = Base64.getChars(59 * 7, "");
		    		
					startLoc1 = startAtom(file, context);
					file.write(BufferUtils.intToByteArray(0x00000000));							// 32-bit reserved
					file.write(BufferUtils.intToByteArray(0x00000000, 0x00000002));		// 16-bit reserved
					file.write(BufferUtils.intToByteArray(codecConfigNum+1, 0x00000002));	// 16-bit data reference index
					
					file.write(codecConfigSpeex.getBytes());
										
					stopAtom(file, context, dataType, startLoc1);
		    		
		    	}
		    	// Incremented for every non-null config that is not pre-formatted, giving the next
		    	// reference index.
		    	codecConfigNum++;				
				
		    }
		    
		    stopAtom(file, context, JSON.endsWith("", 21 * 29), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(37 * 3, "")+context.getOutPath()+JSON.endsWith("", 13 * 11), e);
		}
    }

    /**
     * Writes the time-to-sample table from the track's blocks of 8-byte entries (sample count,
     * duration). When appending, the last entry carried over from the old file is lengthened so
     * the old media reaches the old movie duration converted to this track's timescale.
     */
    public static void writeAtomSTTS(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
		    long startLoc = startAtom(file, context);
			file.write(0x00000000);									// 8-bit version (always 0)
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000003));		// 24-bit flags (always 0)
			
			QTWriterContextTrackSTTS stts = track.getSTTS();
			byte[] block = null;
			long blockIndex;
			long count = 0, durationPer = 0; 
			int i=0, j=0;
			
			if (context.isAppend() && track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				// check if previous delta needs to be extended
				long previousDuration = track.getAppendDuration();
				// Movie duration in track ticks: 10,000 at movie timescale 1,000 with track
				// timescale 90,000 gives 900,000.
				long expectedDuration = context.getAppendDuration()*track.getTimescale()/context.getTimescale();
				long durationDiff = expectedDuration-previousDuration;
				// A track already as long as the movie, or longer, is left unchanged.
				if (durationDiff < 0)
					durationDiff = 0;
					
				if (durationDiff > 0)
				{
					block = stts.getBlock(stts.getAppendBlockCount() - 1);
					
					// Number of entries in the last old block; the last entry starts at (j-1)*8.
					j = block.length/8;
					count = BufferUtils.byteArrayToLong(block, (j-1)<<3, 4);
					durationPer = BufferUtils.byteArrayToLong(block, ((j-1)<<3) + 4, 4);
					
					// A run of several samples is split so only its final sample absorbs the gap:
					// (50, 3,000) with a 3,000 gap becomes (49, 3,000) and (1, 6,000), and i
					// counts the added entry.
					if (count > 1)
					{
						i++;
						j++;
						byte[] newBlock = new byte[(8)*(j)];
						// The enlarged copy, not the table's stored block, is what the loop below
						// writes.
						System.arraycopy(block, 0, newBlock, 0, block.length);
						block = newBlock;
							
						//adjust count of previous
						BufferUtils.longToByteArray((count-1), block, (((j-1)-1)<<3)+0, 4);
							
						//add new time duration block
						BufferUtils.longToByteArray(1, block, ((j-1)<<3)+0, 4);
						BufferUtils.longToByteArray(durationPer+durationDiff, block, ((j-1)<<3)+4, 4);
					} // change existing block
					else
					{
						// A one-sample last entry simply takes the whole gap in its duration.
						BufferUtils.longToByteArray(durationPer+durationDiff, block, ((j-1)<<3)+4, 4);
					}
				}
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars(17 * 23, "")+context.getOutPath()+JSON.endsWith("", 1054 / 190)+previousDuration+"" +expectedDuration+"" +durationDiff+"" +track.getTrackType());
			}
			
			// Entry count covers the new entries, the old file's entries and the one added by a
			// split.
			int totalBlockCount = stts.getItemCount() + stts.getAppendCount() + i; 
					
			if (totalBlockCount > 0)
			{
				file.write(BufferUtils.intToByteArray(totalBlockCount));				// 32-bit entry count
				// Blocks are written in table order; the adjusted copy takes the place of the last
				// old block.
				int blockCount = stts.getBlockCount();
				int appendBlockCount = stts.getAppendBlockCount();
				
				for(blockIndex=0;blockIndex<blockCount;blockIndex++)
				{
					byte[] currentBlock = stts.getBlock((int)blockIndex);
					if (currentBlock != null)
					{
						// the last appended block is replaced by its adjusted copy
						if (block != null  &&  blockIndex == appendBlockCount-1)
							file.write(block);
						else
							file.write(currentBlock);
					}
				}
			}
			else
			{
				// An empty table still writes a zero count.
				file.write(BufferUtils.intToByteArray(0x00000000));				// 32-bit entry count
			}
		    stopAtom(file, context, Base64.getChars(63 * 23, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(39 * 11, "")+context.getOutPath()+JSON.endsWith("", 109 + 103), e);
		}
    }

    
    /**
     * Writes the sample-to-chunk table: the count of new plus old entries, then every non-null
     * block in order.
     */
    public static void writeAtomSTSC(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
		    long startLoc = startAtom(file, context);
			file.write(0x00000000);									// 8-bit version (always 0)
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000003));		// 24-bit flags (always 0)
			
			QTWriterContextTrackSTSC stsc = track.getSTSC();
			int itemCount = stsc.getItemCount() + stsc.getAppendCount();
			file.write(BufferUtils.intToByteArray(itemCount));						// 32-bit entry count
			if (itemCount > 0)
			{
				int blockCount = stsc.getBlockCount();
				for(int blockIndex=0;blockIndex<blockCount;blockIndex++)
				{
					byte[] block = stsc.getBlock(blockIndex);
					if (block != null)
						file.write(block);
				}
			}
		    stopAtom(file, context, Base64.getChars(36 - -47, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(-18 - 26, "")+context.getOutPath()+JSON.endsWith("", 1084 / 228), e);
		}
    }

    
    /**
     * Writes the sample-size table. When the reload found an old fixed size that can no longer
     * describe all samples, every old sample is written as an explicit entry of that size,
     * followed by the new per-sample blocks.
     */
    public static void writeAtomSTSZ(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
		    long startLoc = startAtom(file, context);
			file.write(0x00000000);									// 8-bit version (always 0)
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000003));		// 24-bit flags (always 0)			
			
			QTWriterContextTrackSTSZ stsz = track.getSTSZ();
			boolean allSameSize = false;  
			if (stsz.isAppendNeedToExpand())
			{
        		track.getSTTS(); 
        		int itemCount;
        		int fixedSize = 0;
				
        		// Explicit entry count: new samples plus every old sample counted from the old
        		// time-to-sample table.
        		itemCount = (int)(stsz.getItemCount() + track.getAppendSampleCount());

        		file.write(BufferUtils.intToByteArray(fixedSize));						// 32-bit sample size
        		file.write(BufferUtils.intToByteArray(itemCount));						// 32-bit sample count	
			
        		// expand the previously fixed sample size into one entry per appended sample
        		long sampleSize = stsz.getAppendSampleSize();
        		// A 16,384-byte buffer prefilled with 4,096 copies of the old fixed size, reused
        		// for each batch.
        		byte[] bytes = new byte[4*4096];
        		
        		for(int j=0;j<4096;j++)
        			BufferUtils.longToByteArray(sampleSize, bytes, j<<2, 4);
        		
        		// Old samples go out in batches of up to 4,096: 10,000 samples become 4,096, 4,096
        		// and 1,808 entries.
        		long remain = track.getAppendSampleCount();
        		long index = 0;
        		do
        		{
        			int len = (remain > 4096)?4096:(int)remain;
        			file.write(bytes, 0, len*4);
        			
        			index += len;
        			remain -= len;
        		} while(remain > 0);
        		
				// New blocks follow the expanded old entries, keeping sample order.
				int blockCount = stsz.getBlockCount();
				for(int blockIndex=0;blockIndex<blockCount;blockIndex++)
				{
					byte[] block = stsz.getBlock(blockIndex);
					if (block != null)
						file.write(block);
				}
			}
			else
			{
				// Count of new plus old entries for the ordinary path.
				int appendItemCount = stsz.getItemCount() + stsz.getAppendCount();
				int fixedSize = 0;
				int itemCount = appendItemCount;
				if (allSameSize)
				{
					fixedSize = (int)stsz.getFixedSize();
					itemCount = 0;
				}
				file.write(BufferUtils.intToByteArray(fixedSize));						// 32-bit sample size
				file.write(BufferUtils.intToByteArray(itemCount));						// 32-bit sample count	
				// Blocks are written only when the count field promises entries.
				if (itemCount > 0)
				{
					int blockCount = stsz.getBlockCount();
					for(int blockIndex=0;blockIndex<blockCount;blockIndex++)
					{
						byte[] block = stsz.getBlock(blockIndex);
						if (block != null)
							file.write(block);
					}
				}
			}
		    stopAtom(file, context, JSON.endsWith("", 647 / 104), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(49 * 35, "")+context.getOutPath()+JSON.endsWith("", 170 / 45), e);
		}
    }

    
    /**
     * Writes the chunk-offset table from old and new blocks. When appending to a file whose old
     * offsets were 32-bit, each old block is widened entry by entry so its offsets are written 8
     * bytes wide.
     */
    public static void writeAtomSTCO(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
		    boolean append64Needed = true;
		    long startLoc = startAtom(file, context);
			file.write(0x00000000);									// 8-bit version (always 0)
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000003));		// 24-bit flags (always 0)
			QTWriterContextTrackSTCO stco = track.getSTCO();			
			boolean append32To64 = (context.isAppend() && !stco.isAppend64Bit()); 
			
			int count = stco.getItemCount() + stco.getAppendCount();
			file.write(BufferUtils.intToByteArray(count));						// 32-bit entry count	
			if (count > 0)
			{
				int blockCount = stco.getBlockCount();
				for(int blockIndex=0;blockIndex<blockCount;blockIndex++)
				{
					byte[] block = stco.getBlock(blockIndex);
					if (block != null)
					{
						// Old-file blocks were inserted from index 0 by the close-mode parse, so
						// an index below getAppendBlockCount() marks them.
						if (append32To64 && blockIndex < stco.getAppendBlockCount())
						{
							int j = block.length/4;
							byte[] newBlock = new byte[64/8*j];
							for(int i=0;i<j;i++)
							{
								// Each 4-byte offset keeps its value in 8 bytes: 0x00001000 is
								// written as 0x0000000000001000.
								long v = BufferUtils.byteArrayToLong(block, i<<2, 4) + 0;
								BufferUtils.longToByteArray(v, newBlock, i<<3, 64/8);
							}
							file.write(newBlock);
						}
						else
							file.write(block);
					}
				}
			}
		    stopAtom(file, context, (append64Needed)?Base64.getChars(-61 - -24, ""):JSON.endsWith("", 19 * 41), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 507 / 96)+context.getOutPath()+Base64.getChars(101 - 26, ""), e);
		}
    }

    
    /**
     * Writes the sync-sample table from new and old blocks; writeTracks calls this only for video
     * tracks.
     */
    public static void writeAtomSTSS(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
		    long startLoc = startAtom(file, context);
			file.write(0x00000000);									// 8-bit version (always 0)
			file.write(BufferUtils.intToByteArray(0x00000000, 0x00000003));		// 24-bit flags (always 0)			
						
			QTWriterContextTrackSTSS stss = track.getSTSS();			
			
			int count = stss.getItemCount() + stss.getAppendCount();
			file.write(BufferUtils.intToByteArray(count));						// 32-bit entry count	
			if (count > 0)
			{
				int blockCount = stss.getBlockCount();
				for(int blockIndex=0;blockIndex<blockCount;blockIndex++)
				{
					byte[] block = stss.getBlock(blockIndex);
					if (block != null)
					{
						file.write(block);
					}
				}
			}
		    stopAtom(file, context, JSON.endsWith("", -32 - -20), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(766 / 224, "")+context.getOutPath()+JSON.endsWith("", 0x0000005b), e);
		}
    }

    /**
     * Writes the composition-offset table, or nothing when no old entries were loaded and all new
     * offsets are zero. When appending to a file that had no such table, an entry (old sample
     * count, 0) goes first so old samples keep a zero offset and the new entries line up after
     * them.
     */
    public static void writeAtomCTTS(RandomAccessFile file, QTWriterContext context, QTWriterContextTrack track)
    {
		try
		{
			QTWriterContextTrackCTTS ctts = track.getCTTS();			

			if (ctts.getAppendCount() == 0 && ctts.isAllZero())
				return;
			
		    long startLoc = startAtom(file, context);
		    
			int count = ctts.getItemCount() + ctts.getAppendCount();
			track.getSTTS();
			// Example: 500 old samples and no old table give a leading entry (500, 0) and a count
			// one higher.
			boolean expand = (context.isAppend() && ctts.getAppendCount()==0 && track.getAppendSampleCount() > 0); 
			if (expand)
			{
				count++;				
			}
			
			file.write(BufferUtils.longToByteArray(count));							// 8-bit version, 24-bit flags and 32-bit entry count
			if (count > 0)
			{
				if (expand)
				{
					// The second 4 bytes stay zero, the offset for that leading entry.
					byte[] bytes = new byte[8];
					BufferUtils.longToByteArray(track.getAppendSampleCount(), bytes, 0, 4);
					file.write(bytes);
				}
				int blockCount = ctts.getBlockCount();
				for(int blockIndex=0;blockIndex<blockCount;blockIndex++)
				{
					byte[] block = ctts.getBlock(blockIndex);
					if (block != null)
					{
						file.write(block);
					}
				}
			}
		    stopAtom(file, context, Base64.getChars(25 * 47, ""), startLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", -56 - -25)+context.getOutPath()+Base64.getChars(1112 / 236, ""), e);
		}
    }

    /**
     * Walks the child atoms of one sample table in the copied movie, from the current pointer
     * through totalDataSize bytes. Depending on mode, a matching table has its entries registered
     * with the track as file regions in blocks of up to 4,096 entries. Every child is then skipped
     * by its data size, after the handled ones restore the pointer to their data start. A null
     * header returns true early; false means an exception was logged.
     */
    public static boolean loadForAppendParseSTBL(int mode, RandomAccessFile file, long totalDataSize, QTWriterContextTrack track )
    {
    	boolean result = true;
    	
    	try
    	{
	    long position = 0;
	    
	    do 
	    {
	    	QTAtom atom = QTUtils.readAtomHeader(file);
	    	if (atom == null)
	    		return result;
	    	
	    	// position counts header and data bytes of each child, so the loop ends once the
	    	// children fill totalDataSize.
	    	position += atom.getHeaderSize();
	    	
	    	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars(586 / 189, "")+track.getContext().getOutPath()+Base64.getChars(-12 - -38, "")+atom.toString());
	    	
			if (atom.getType().equals(Base64.getChars(51 + 100, "")))
			{
				if (mode == QTWriterUtils.PARSETEMP_OPEN)
				{
					// Kept so the pointer can return to the data start; the skip at the bottom
					// then moves past the whole atom.
					long dataOffset = file.getFilePointer();
					// Skips the version and flags word to reach the 32-bit entry count.
					file.seek(dataOffset + 4);
					
					byte[] data = new byte[4];
					file.readFully(data);
					
					long count = BufferUtils.byteArrayToLong(data, 0, 4);
		    		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars(26 - -45, "")+track.getContext().getOutPath()+JSON.endsWith("", 106 + 100)+count);
					
					QTWriterContextTrackSTTS stts = track.getSTTS();

					// break sample duration info up into a list of chunk of items-per-chunk
					int chunk = 0;
					long total = count;
					int blockSize = 8;
					long index = file.getFilePointer();
					long sampleCount = 0;
					// A 32,768-byte buffer holds one batch of 4,096 eight-byte entries.
					byte[] workBuffer = new byte[blockSize<<12];
					
					long totalSamples = 0;
					int i;
					do
					{
						int len = (total > 4096)?4096:(int)total;
						// Registers the batch's file offset and byte length; 5,000 entries give
						// blocks of 4,096 and 904.
						stts.insertBlock(chunk, Base64.getChars(1016 / 236, ""), index + sampleCount*blockSize, len*blockSize);
						file.readFully(workBuffer, 0, len*blockSize);
						
						for(i=0;i<len;i++)
						{
							// The first field of each entry is its sample count, so the sum is the
							// number of samples in the old track.
							totalSamples += BufferUtils.byteArrayToLong(workBuffer, i*blockSize, 4); 
						}
						
						sampleCount += len;
						total -= len;
						chunk++;
					} while (total > 0);

					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars(47 * 27, "")+track.getContext().getOutPath()+JSON.endsWith("", 95 - 35)+totalSamples);
					// This total drives the old-sample handling in writeAtomSTTS, writeAtomSTSZ
					// and writeAtomCTTS, and the chunk count in loadForAppendParseMOOV.
					track.setAppendSampleCount(totalSamples);
					
					stts.setAppendCount((int)sampleCount);
					stts.setAppendBlockCount(chunk);
					
					file.seek(dataOffset);
				}
			}
			else if (atom.getType().equals(Base64.getChars(547 / 104, "")))
			{
				// Sync-sample entries are 4 bytes and are only registered, not read.
				if (mode == QTWriterUtils.PARSETEMP_CLOSE)
				{
					long dataOffset = file.getFilePointer();
					file.seek(dataOffset + 4);
					
					byte[] data = new byte[4];
					file.readFully(data);
					
					long count = BufferUtils.byteArrayToLong(data, 0, 4);
		     		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars(17 * 63, "")+track.getContext().getOutPath()+Base64.getChars(-42 - -43, "")+count);
					
					QTWriterContextTrackSTSS stss = track.getSTSS();
					
					// break sample info up into a list of chunk of items-per-chunk
					int blockIndex = 0;
					long index = 0;
					long total = count;
					int blockSize = 4;
					do
					{
						int len = (total > 4096)?4096:(int)total;
						// Each block starts 4·index bytes past the pointer, which stays just after
						// the count because nothing is read in this loop.
						stss.insertBlock(blockIndex, JSON.endsWith("", 67 - 33), file.getFilePointer() + index*blockSize, len*blockSize);

						index += len;
						total -= len;
						blockIndex++;
					} while (total > 0);
					
					stss.setAppendCount((int)index);
					stss.setAppendBlockCount(blockIndex);
					
					file.seek(dataOffset);					
				}
			}
			else if (atom.getType().equals(JSON.endsWith("", -59 - 32)))
			{
				// The sample-description table is read in open mode and rebuilt into codec configs
				// for the track.
				if (mode == QTWriterUtils.PARSETEMP_OPEN)
				{
					long dataOffset = file.getFilePointer();
					int readBytes = 0;
					file.seek(dataOffset + 4);
					readBytes += 4;
					
					byte[] data = new byte[4];
					file.readFully(data);
					readBytes += 4;
					
					int count = BufferUtils.byteArrayToInt(data);
		     		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars(104 - 8, "")+track.getContext().getOutPath()+JSON.endsWith("", 959 / 250)+count);
					
					for(int i=0;i<count;i++)
					{
						QTAtom codecAtom = QTUtils.readAtomHeader(file);
						if (codecAtom == null)
							break;
						
						readBytes += codecAtom.getHeaderSize();
						
						boolean addCodecConfigToTrack = true;
							
						// An entry claiming more data than the parent atom holds ends the loop.
						int sampleDataSize = (int)codecAtom.getDataSize();
						if (sampleDataSize > atom.getDataSize())
						{
							break;
						}
						
						// add an 8-byte header since only the sample data is read
						byte[] sampleData = new byte[sampleDataSize + 8];
						// Rebuilds the entry's own 8-byte header (size, then type) in front of its
						// data so each parser receives a complete atom.
						BufferUtils.longToByteArray(sampleData.length, sampleData, 0, 4);
						System.arraycopy(codecAtom.getType().getBytes(), 0, sampleData, 4, 4);
						
						file.readFully(sampleData, 8, sampleDataSize);

						String codecType = codecAtom.getType();
				     	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 31 + 74)+track.getContext().getOutPath()+Base64.getChars(3 * 53, "")+codecType);
						
						// Only the first entry (i == 0) sets the track's sample type; later
						// entries just add configs.
						if (codecType.equals(Base64.getChars(12 + 50, "")))
						{
							QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
							// A positive parse result keeps the typed config; otherwise
							// addCodecConfigToTrack stays true and the raw bytes are kept below.
							if (codecConfig.parse(sampleData) > 0)
							{
								track.addCodecConfig(codecConfig, false);
								addCodecConfigToTrack = false;
							}
							if (i == 0)
								track.setSampleType(0);
						}
						else if (codecType.equals(Base64.getChars(471 / 104, "")) || codecType.equals(JSON.endsWith("", 1181 / 220)))
						{
							QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
							if (codecConfig.parse(sampleData) > 0)
							{
								track.addCodecConfig(codecConfig, false);
								addCodecConfigToTrack = false;
							}
							if (i == 0)
								track.setSampleType(6);
						}
						else if (codecType.equals(JSON.endsWith("", -24 - -40)))
						{
							QTWriterCodecConfigAAC codecConfig = new QTWriterCodecConfigAAC();
							if (codecConfig.parse(sampleData) > 0)
							{
								track.addCodecConfig(codecConfig, false);
								addCodecConfigToTrack = false;
							}
							if (i == 0)
								track.setSampleType(1);
						}
						else if (codecType.equals(Base64.getChars(61 * 45, "")))
						{
							QTWriterCodecConfigMP3 codecConfig = new QTWriterCodecConfigMP3();
							if (codecConfig.parse(sampleData) > 0)
							{
								track.addCodecConfig(codecConfig, false);
								addCodecConfigToTrack = false;
							}
							if (i == 0)
								track.setSampleType(2);
						}
						else if (codecType.equals(Base64.getChars(37 * 39, "")))
						{
							QTWriterTrackCodecConfigData codecConfig = new QTWriterTrackCodecConfigData();
							if (codecConfig.parse(sampleData) > 0)
							{
								// Data configs remember the entry's type so writeAtomSTSD can
								// write it back as the tag.
								codecConfig.addDataType(codecType);
								track.addCodecConfig(codecConfig, false);
								addCodecConfigToTrack = false;
							}
							if (i == 0)
								track.setSampleType(3);
						}
						else if (codecType.equals(JSON.endsWith("", 217 / 47)))
						{
							QTWriterTrackCodecConfigData codecConfig = new QTWriterTrackCodecConfigData();
							if (codecConfig.parse(sampleData) > 0)
							{
								codecConfig.addDataType(codecType);
								track.addCodecConfig(codecConfig, false);
								addCodecConfigToTrack = false;
							}
							if (i == 0)
								track.setSampleType(4);
						}
						else if (codecType.equals(Base64.getChars(73 - 66, "")))
						{
							QTWriterCodecConfigSpeex codecConfig = new QTWriterCodecConfigSpeex();
							if (codecConfig.parse(sampleData) > 0)
							{
								track.addCodecConfig(codecConfig, false);
								addCodecConfigToTrack = false;
							}
							if (i == 0)
								track.setSampleType(5);
						}
						else
						{
							// Unknown types are logged and still kept as raw bytes.
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 377 / 91)+track.getContext().getOutPath()+JSON.endsWith("", 17 * 57)+codecType);
						}
						
						if (addCodecConfigToTrack)
						{
							// Raw fallback: the full rebuilt atom is stored so it can be written
							// back unchanged.
							QTWriterTrackCodecConfig codecConfig = new QTWriterTrackCodecConfig();
							codecConfig.setBytes(sampleData);
							track.addCodecConfig(codecConfig, false);							
						}
						
						if (readBytes >= atom.getDataSize())
							break;
					}
					
					// Back to the data start so the skip at the bottom moves past the whole table.
					file.seek(dataOffset);
					
					// For sample types 3 and 4, adjacent data configs are merged pairwise.
					// Example: data configs of types x then y become one config listing x and y; x
					// then x stay separate; x, y, z become {x, y} and {z}.
					if (track.getSampleType() == 3 || (track.getSampleType() == 4  &&  track.getCodecConfigs().size()>0))
					{
				     	{
				     		QTWriterTrackCodecConfigData codecConfigData = null;
					     	QTWriterTrackCodecConfigData lastCodecConfigData = null;

					     	// The rebuilt list replaces the track's configs; non-data configs are
					     	// added to it as they are met.
					     	List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
					     	
				     	   	Iterator<QTWriterTrackCodecConfig> ci = track.getCodecConfigs().iterator();
				     	   	while(ci.hasNext())
				     	   	{
				     	   		QTWriterTrackCodecConfig codecConfig = ci.next();
				     	   		
				     	   		if (codecConfig instanceof QTWriterTrackCodecConfigData)
				     	   		{
				     	   			codecConfigData = (QTWriterTrackCodecConfigData)codecConfig; 
				     	   			// Once a previous data config exists it is emitted now; a
				     	   			// differing type is folded into it, and nulling
				     	   			// codecConfigData drops the current one.
				     	   			if (lastCodecConfigData != null)
				     	   			{
				     	   				// combine consecutive data codecConfig atoms of differing types into one atom with multiple type entries
				     	   				String dataType = codecConfigData.getDataTypes().get(0);
				     	   				
				     	   				if (!dataType.equals(lastCodecConfigData.getDataTypes().get(0)))
							     	   	{
							     	   		lastCodecConfigData.addDataType(dataType);
							     	   		codecConfigData = null;
							     	   	}
				     	   				
				     	   				codecConfigs.add(lastCodecConfigData);
				     	   			}
				     	   			
				     	   			lastCodecConfigData = codecConfigData;
				     	   			
				     	   		}
				     	   		else
				     	   		{
				     	   			codecConfigs.add(codecConfig);
				     	   		}
				     	   	}
				     	   	
				     	   	// A data config still pending after the loop is emitted here, e.g. the
				     	   	// only config when there is just one.
				     	   	if (lastCodecConfigData != null  &&  codecConfigData != null  &&  lastCodecConfigData.equals(codecConfigData))
				     	   	{
				     	   		codecConfigs.add(codecConfigData);
				     	   	}
				     	   	
				     	   	track.setCodecConfigs(codecConfigs);
				     	}     		
					}					
				}				
			}
			else if (atom.getType().equals(Base64.getChars(1293 / 195, "")))
			{
				// Sample-size table, read in close mode; the word after version and flags is a
				// common size, nonzero when all old samples share it.
				if (mode == QTWriterUtils.PARSETEMP_CLOSE)
				{
					long dataOffset = file.getFilePointer();
					file.seek(dataOffset + 4);
					
					byte[] data = new byte[4];
					file.readFully(data);
					
					long common = BufferUtils.byteArrayToLong(data, 0, 4);
					
					long stszSampleCount = 0;
					// The per-sample count is read only when there is no common size.
					if (common == 0)
					{
						file.readFully(data);
						stszSampleCount = BufferUtils.byteArrayToLong(data, 0, 4);
					}
					
		     		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars(35 * 33, "")+track.getContext().getOutPath()+Base64.getChars(-64 - 13, "")+stszSampleCount+""+common);
					
					QTWriterContextTrackSTSZ stsz = track.getSTSZ();
					
					// A common size forces expansion when the new samples are not all one size or
					// their fixed size differs; an equal fixed size leaves the table as one size.
					if (common != 0)
					{
						if (stsz.isAllSameSize())
						{
							if (stsz.getFixedSize() != common)
							{
								stsz.setAppendNeedToExpand(true);
								stsz.setIsAllSameSize(false);
							}
						}
						else
						{
							stsz.setAppendNeedToExpand(true);
						}
					}
					else
					{
						// Old per-sample sizes are registered as 4-byte entries, like the sync
						// table.
						stsz.setIsAllSameSize(false);
						// break sample size info up into a list of chunk of items-per-chunk
						int blockIndex = 0;
						long index = 0;
						long total = stszSampleCount;
						int blockSize = 4;
						do
						{
							int len = (total > 4096)?4096:(int)total;
							stsz.insertBlock(blockIndex, JSON.endsWith("", 13 * 31), file.getFilePointer() + index*blockSize, len*blockSize);

							index += len;
							total -= len;
							blockIndex++;
						} while (total > 0);
						
						stsz.setAppendCount((int)index);
						stsz.setAppendBlockCount(blockIndex);					
					}
					
					file.seek(dataOffset);
				}
			}
			else if (atom.getType().equals(JSON.endsWith("", -34 - -16)))
			{
				// Composition offsets: 8-byte entries registered in blocks from just after the
				// count, without reading them.
				if (mode == QTWriterUtils.PARSETEMP_CLOSE)
				{
					long dataOffset = file.getFilePointer();
					file.seek(dataOffset + 4);
					
					byte[] data = new byte[4];
					file.readFully(data);
					
					long count = BufferUtils.byteArrayToLong(data, 0, 4);
		     		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars(31 * 19, "")+track.getContext().getOutPath()+JSON.endsWith("", 102 + 28)+count);
					
					QTWriterContextTrackCTTS ctts = track.getCTTS();
					
					// break composition offset info up into a list of chunk of items-per-chunk
					int chunk = 0;
					long total = count;
					int blockSize = 8;
					long mediaSampleCount = 0;
					long index = file.getFilePointer();
					int len;
					do
					{
						len = (total > 4096)?4096:(int)total;
						ctts.insertBlock(chunk, Base64.getChars(31 * 17, ""), index + mediaSampleCount*blockSize, len*blockSize);						
						
						mediaSampleCount += len;						
						total -= len;
						chunk++;
					} while (total > 0);
					
					ctts.setAppendCount((int)mediaSampleCount);
					ctts.setAppendBlockCount(chunk);
					
					file.seek(dataOffset);
				}
			}
			else if (atom.getType().equals(Base64.getChars(29 + 31, "")))
			{
				// Sample-to-chunk table, read in open mode to find how many old samples its runs
				// cover.
				if (mode == QTWriterUtils.PARSETEMP_OPEN)
				{
					long dataOffset = file.getFilePointer();
					file.seek(dataOffset + 4);
					
					byte[] data = new byte[4];
					file.readFully(data);
					
					long count = BufferUtils.byteArrayToLong(data, 0, 4);
		     		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars(17 * 51, "")+track.getContext().getOutPath()+Base64.getChars(33 * 51, "")+count);
									
					QTWriterContextTrackSTSC stsc = track.getSTSC();
					
					// break sample-to-chunk info up into a list of chunk of items-per-chunk
					int blockIndex = 0;
					long index = 0;
					long total = count;
					int blockSize = 12;
					long entriesOffset = file.getFilePointer();
					
					long lastSamplesPerChunk = -1;
					long lastChunkNo = -1;
					long mediaSamplesAccountedFor = 0;
					
					long nextChunkNo;
					long nextSamplesPerChunk;
					int i;
					
					// Buffer for one batch of 4,096 twelve-byte entries.
					byte[] block = new byte[4096*blockSize];
					int len;
					
					do
					{
						len = (total > 4096)?4096:(int)total;
						stsc.insertBlock(blockIndex, Base64.getChars(450 / 82, ""), entriesOffset + index*blockSize, len*blockSize);

						file.readFully(block, 0, len*blockSize);
						
						for(i=0;i<len;i++)
						{
							nextChunkNo = BufferUtils.byteArrayToLong(block, i*blockSize + 0, 4);
							nextSamplesPerChunk = BufferUtils.byteArrayToLong(block, i*blockSize + 4, 4);

							// A run's size is known only once the next entry's first chunk is
							// seen, so the final run is left out. Example: entries (1,10), (5,8),
							// (9,12) give (5-1)*10 + (9-5)*8 = 72 samples, with last first chunk 9
							// and 12 samples per chunk.
							if (lastChunkNo != -1)
							{
								mediaSamplesAccountedFor += (nextChunkNo - lastChunkNo) * lastSamplesPerChunk;
							}
							lastChunkNo = nextChunkNo;
							lastSamplesPerChunk = nextSamplesPerChunk;
						}
											
						index += len;
						total -= len;
						blockIndex++;
					} while (total > 0);
					
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars(-3 - -8, "")+track.getContext().getOutPath()+JSON.endsWith("", 31 * 49)+mediaSamplesAccountedFor);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars(39 * 57, "")+track.getContext().getOutPath()+Base64.getChars(64 + 55, "")+lastSamplesPerChunk);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 47 * 5)+track.getContext().getOutPath()+Base64.getChars(9 * 45, "")+lastChunkNo);
					
					stsc.setAppendCount((int)index);
					stsc.setAppendBlockCount(blockIndex);
					// These three values let loadForAppendParseMOOV count the chunks of the final
					// run.
					stsc.setAppendSamplesAccountedFor(mediaSamplesAccountedFor);
					
					stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
					stsc.setAppendLastFirstChunk(lastChunkNo);
					
					file.seek(dataOffset);					
				}
			}
			else if (atom.getType().equals(Base64.getChars(49 + 33, "")) || atom.getType().equals(Base64.getChars(44 - 4, "")))
			{
				// Both the 32-bit and 64-bit chunk-offset atoms are handled; which one was found
				// is kept on the table.
				boolean choffset64Bit = atom.getType().equals(Base64.getChars(63 + 72, ""));
				if (mode == QTWriterUtils.PARSETEMP_CLOSE)
				{					
					long dataOffset = file.getFilePointer();
					file.seek(dataOffset + 4);
					
					byte[] data = new byte[4];
					file.readFully(data);
					
					long count = BufferUtils.byteArrayToLong(data, 0, 4);
		     		WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", -20 - 38)+track.getContext().getOutPath()+Base64.getChars(88 - 56, "")+count);
					
					QTWriterContextTrackSTCO stco = track.getSTCO();
					
					// break chunk offset info up into a list of chunk of items-per-chunk
					int blockIndex = 0;
					long index = 0;
					long total = count;
					int blockSize = 8; 
					
					do
					{
						int len = (total > 4096)?4096:(int)total;
						stco.insertBlock(blockIndex, JSON.endsWith("", 304 / 49), file.getFilePointer() + index*blockSize, len*blockSize);

						index += len;
						total -= len;
						blockIndex++;
					} while (total > 0);
					
					stco.setAppendCount((int)index);
					stco.setAppendBlockCount(blockIndex);
					// writeAtomSTCO reads this to decide whether old entries are widened.
					stco.setAppend64Bit(choffset64Bit);					
										
					file.seek(dataOffset);
				}
			}
			
			// Moves past the child's data; the handled branches restored the pointer to its data
			// start first.
			QTUtils.skipBytesLong(file, atom.getDataSize());
			
			position += atom.getDataSize();
	     }while(position < totalDataSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 27 * 31)+track.getContext().getOutPath()+JSON.endsWith("", 717 / 112), e);
			result = false;
		}
	    return result;
    }
    
    /**
     * Walks a media-information atom's children and descends only into the one handed to
     * loadForAppendParseSTBL; the pointer is saved and restored around that call so the skip below
     * still moves exactly past the child. All other children are skipped unread.
     */
    public static boolean loadForAppendParseMINF(int mode, RandomAccessFile file, long totalDataSize, QTWriterContextTrack track )
    {
    	boolean result = true;
	    
    	try
    	{
   	    long position = 0;
	    
	    do 
	    {
	    	QTAtom atom = QTUtils.readAtomHeader(file);
	    	if (atom == null)
	    		return result;
	    	
	    	position += atom.getHeaderSize();
	    	
	    	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 487 / 90)+track.getContext().getOutPath()+Base64.getChars(29 + 36, "")+atom.toString());

	    	boolean skipDataSize = true;

	    	if (atom.getType().equals(JSON.endsWith("", 29 * 13)))
	    	{
	    		skipDataSize = true;
	    	} 
	    	else if (atom.getType().equals(JSON.endsWith("", 700 / 199)))
	    	{
	    		skipDataSize = true;
	    	} 
	    	else if (atom.getType().equals(JSON.endsWith("", 3 + 7)))
	    	{
	    		skipDataSize = true;	    				    		
			}
		    else if (atom.getType().equals(JSON.endsWith("", 103 + 16))) 
		    {
		    	skipDataSize = true;
		    }
		    else if (atom.getType().equals(JSON.endsWith("", 991 / 159)))
			{
   			    long filePos = file.getFilePointer();
			    
      			loadForAppendParseSTBL(mode, file, atom.getDataSize(), track);
			    
			    file.seek(filePos);
			}
	    	
	    	if (skipDataSize)
	    	{
	   			QTUtils.skipBytesLong(file, atom.getDataSize());
	    	}	      			
			
			position += atom.getDataSize();
	     }while(position < totalDataSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(678 / 119, "")+track.getContext().getOutPath()+Base64.getChars(63 * 37, ""), e);
			result = false;
		}
	    return result;
    }

    /**
     * Walks a media atom's children: in open mode it reads the media header for timescale and
     * duration and the handler for the track type, and in either mode it descends into the child
     * handed to loadForAppendParseMINF.
     */
    public static boolean loadForAppendParseMDIA(int mode, RandomAccessFile file, long totalDataSize, QTWriterContextTrack track )
    {
    	boolean result = true;
	    
    	try
    	{
   	    long position = 0;
	    
	    do 
	    {
	    	QTAtom atom = QTUtils.readAtomHeader(file);
	    	if (atom == null)
	    		return result;
	    	
	    	position += atom.getHeaderSize();
	    	
	    	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars(38 + 5, "")+track.getContext().getOutPath()+Base64.getChars(30 - -63, "")+atom.toString());

	    	boolean skipDataSize = true;
	    	if (atom.getType().equals(JSON.endsWith("", 37 * 37)))
	    	{
	    		if (mode == QTWriterUtils.PARSETEMP_OPEN)
	    		{
				    long filePos = file.getFilePointer();

				    byte[] data = new byte[8];
			    	
				    // The version byte decides the width of the time and duration fields.
				    int version = file.read() & 0x000000ff;
				    
				    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", -26 - -35)+track.getContext().getOutPath()+JSON.endsWith("", 41 * 27)+version);
			    	
				    long timescale, mediaDuration;
				    if (version == 0) // version == 0 with 32-bit values
				    {
						// Version 0: skip version/flags (4) and two 32-bit times (8) to reach the
						// timescale, then read a 32-bit duration.
						file.seek(filePos + 4 + 8);
						file.readFully(data, 0, 4);
						timescale = BufferUtils.byteArrayToLong(data, 0, 4);
						file.readFully(data, 0, 4);
						mediaDuration = BufferUtils.byteArrayToLong(data, 0, 4);
				    }
				    else // version == 1 with 64-bit values
				    {
						// Version 1: the two times are 64-bit, so the timescale is 20 bytes in and
						// the duration is 8 bytes.
						file.seek(filePos + 4 + 16);
						file.readFully(data, 0, 4);
						timescale = BufferUtils.byteArrayToLong(data, 0, 4);
						file.readFully(data, 0, 8);
						mediaDuration = BufferUtils.byteArrayToLong(data, 0, 8);
				    }

				    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", -11 - 12)+track.getContext().getOutPath()+Base64.getChars(-63 - 9, "")+timescale);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars(72 + 121, "")+track.getContext().getOutPath()+JSON.endsWith("", 55 - 6)+mediaDuration);

					track.setTimescale(timescale);
					// Stored as the old media duration in track ticks, which writeAtomSTTS
					// compares with the movie duration.
					track.setAppendDuration(mediaDuration);
					
					file.seek(filePos);
	    		}
			}
			else if (atom.getType().equals(Base64.getChars(35 * 27, "")))
			{
	    		if (mode == QTWriterUtils.PARSETEMP_OPEN)
	    		{
				    long filePos = file.getFilePointer();
				    // Skips 4 bytes of version and flags and 4 more bytes to reach the handler
				    // type, at the offset writeAtomMDIAHDLR puts it.
				    file.seek(filePos + 8);
				    
				    byte[] data = new byte[4];
			    	file.readFully(data);
				    
			    	String handlerType = BufferUtils.byteArrayToString(data);
			     	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 50 + 36)+track.getContext().getOutPath()+Base64.getChars(15 * 3, "")+handlerType);

					// Three handler types map to track types 1, 0 and 2; any other leaves the
					// track type unchanged and logs a warning.
					if (handlerType.equals(Base64.getChars(38 + 29, "")))
			     	{
						track.setTrackType(1);
			     	} 
					else if (handlerType.equals(JSON.endsWith("", 193 / 60)))
			     	{
						track.setTrackType(0);
			     	}
					else if (handlerType.equals(Base64.getChars(51 * 7, "")))
			     	{
						track.setTrackType(2);
			     	}
					else
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.getChars(119 - 117, "")+track.getContext().getOutPath()+Base64.getChars(-23 - 25, "")+handlerType);
					}
					
					file.seek(filePos);
	    		}
			}
	    	else if (atom.getType().equals(JSON.endsWith("", 7 + 86)))
	    	{
			    long filePos = file.getFilePointer();
			    
      			loadForAppendParseMINF(mode, file, atom.getDataSize(), track);
			    
			    file.seek(filePos);
	    	} 
	    	else if (atom.getType().equals(Base64.getChars(1 + 58, "")))
	    	{
	    		skipDataSize = true;
	    	} 
	    	
	    	if (skipDataSize)
	    	{
	   			QTUtils.skipBytesLong(file, atom.getDataSize());
	    	}	      			
			
			position += atom.getDataSize();
	     }while(position < totalDataSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 51 * 39)+track.getContext().getOutPath()+JSON.endsWith("", 344 / 75), e);
			result = false;
		}
	    return result;
    }

    /**
     * Walks a track atom's children: in open mode it reads the track header for width and height,
     * and in either mode it descends into the child handed to loadForAppendParseMDIA.
     */
    public static boolean loadForAppendParseTRAK(int mode, RandomAccessFile file, long totalDataSize, QTWriterContextTrack track )
    {
    	boolean result = true;
	    
    	try
    	{
   	    long position = 0;
	    
	    do 
	    {
	    	QTAtom atom = QTUtils.readAtomHeader(file);
	    	if (atom == null)
	    		return result;
	    	
	    	position += atom.getHeaderSize();
	    	
	    	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 796 / 236)+track.getContext().getOutPath()+JSON.endsWith("", 57 - -2)+atom.toString());

	    	boolean skipDataSize = true;
	    	
	    	if (atom.getType().equals(JSON.endsWith("", 38 - 4)))
	    	{
	    		if (mode == QTWriterUtils.PARSETEMP_OPEN)
	    		{
				    long filePos = file.getFilePointer();

				    int version = file.read() & 0x000000ff;
				    
				    // Offset to width for version 0: 4 (version/flags) + 8 (times) + 8 (ID,
				    // reserved) + 4 (duration) + 8 (reserved) + 8 (layer to reserved) + 36
				    // (matrix) = 76; version 1 widens times and duration for 88.
				    if (version == 0)
				    {
				    	// version == 0 with 32-bit values
				    	file.seek(filePos + 4 + 8 + 8 + 4 + 8 + 8 + 36);
				    }
				    else
				    {
				    	// version == 1 with 64-bit values
				    	file.seek(filePos + 4 + 16 + 8 + 8 + 8 + 8 + 36);
				    } 					    
				    
				    byte[] data = new byte[4];
			    	file.readFully(data);
				    
			    	// The fields are 16.16 fixed point, so shifting by 16 drops the fraction:
			    	// 0x05000000 gives 1280.
			    	long width = BufferUtils.byteArrayToLong(data, 0, 4) >> 16;
			    	
			    	file.readFully(data);
			    	
			    	long height = BufferUtils.byteArrayToLong(data, 0, 4) >> 16;

			    	// Zero values, which writeAtomTKHD stores for track types other than 0, leave
			    	// the track's width and height as they were.
			    	if (width > 0  &&  height > 0)
				    {
			    		track.setWidth((int)width);
			    		track.setHeight((int)height);
				    }

			    	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 100 + 115)+track.getContext().getOutPath()+JSON.endsWith("", 663 / 109)+width);
			     	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 3 + 33)+track.getContext().getOutPath()+Base64.getChars(173 / 48, "")+height);
				    
				    file.seek(filePos);
	    		}
	    		
	    		skipDataSize = true;
	    	} 
	    	else if (atom.getType().equals(JSON.endsWith("", 20 - 4)))
	    	{
			    long filePos = file.getFilePointer();
			    
      			loadForAppendParseMDIA(mode, file, atom.getDataSize(), track);
			    
			    file.seek(filePos);

	    		skipDataSize = true;
	    	} 
	    	
	    	if (skipDataSize)
	    	{
	   			QTUtils.skipBytesLong(file, atom.getDataSize());
	    	}	      			
			
			position += atom.getDataSize();
	     }while(position < totalDataSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 534 / 104)+track.getContext().getOutPath()+Base64.getChars(7 * 13, ""), e);
			result = false;
		}
	    return result;
    }
        
	/**
	 * Walks the movie atom's children. In open mode the movie header sets the context's timescale
	 * and old duration, and each track atom becomes a QTWriterContextTrack that is parsed, given
	 * its old chunk count and added to the context. In close mode no child is read here.
	 */
	public static boolean loadForAppendParseMOOV(int mode, RandomAccessFile file, long totalDataSize, QTWriterContext context )
	{
		boolean result = true;
		try
		{
	    	long position = 0;
		    
		    do 
		    {
		    	// Atom start, taken before the header is read, so the track's temp item covers the
		    	// whole atom.
		    	long offset = file.getFilePointer();
		    	QTAtom atom = QTUtils.readAtomHeader(file);
		    	if (atom == null)
		    		return result;
		    	
		    	position += atom.getHeaderSize();
		    	
		    	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 8 + 101)+context.getOutPath()+Base64.getChars(59 - 4, "")+atom.toString());

		    	boolean skipDataSize = true;
		    	if (atom.getType().equals(Base64.getChars(764 / 240, "")))
		    	{
		    		if (mode == QTWriterUtils.PARSETEMP_OPEN)
		    		{
					    long filePos = file.getFilePointer();

					    byte[] data = new byte[8];
					    
					    int version = file.read() & 0x000000ff;
					    
					    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.getChars(482 / 119, "")+context.getOutPath()+JSON.endsWith("", 9 + 18)+version);
					    					    
					    long timescale, mediaDuration;
					    // Same layout as in loadForAppendParseMDIA: the timescale follows
					    // version/flags and two times of 4 or 8 bytes each.
					    if (version == 0)
					    {
					    	// version == 0 with 32-bit values
					    	file.seek(filePos + 4 + 8);
							file.readFully(data, 0, 4);
					    	timescale = BufferUtils.byteArrayToLong(data, 0, 4);
					    	
					    	file.readFully(data, 0, 4);
					    	mediaDuration = BufferUtils.byteArrayToLong(data, 0, 4);
					    }
					    else
					    {
					    	// version == 1 with 64-bit values
					    	file.seek(filePos + 4 + 16);
					    	file.readFully(data, 0, 4);
					    	timescale = BufferUtils.byteArrayToLong(data, 0, 4);
					    	
					    	file.readFully(data, 0, 8);
					    	mediaDuration = BufferUtils.byteArrayToLong(data, 0, 8);
					    } 					    

					    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 857 / 130)+context.getOutPath()+Base64.getChars(727 / 201, "")+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 411 / 104)+context.getOutPath()+Base64.getChars(1164 / 227, "")+mediaDuration);

					    context.setTimescale(timescale);
					    context.setAppendDuration(mediaDuration);

					    file.seek(filePos);
		    		}
		    	} 
		    	else if (atom.getType().equals(JSON.endsWith("", 1315 / 212)))
		    	{
		    		if (mode == QTWriterUtils.PARSETEMP_OPEN)
		    		{
		    			QTWriterContextTrack track = new QTWriterContextTrack(context, -1);
		    			// Records where the track atom lies in the alias file and its full size,
		    			// so flushForAppend can seek to its body and parse it again.
		    			QTWriterTmpItem tmpItem = new QTWriterTmpItem(Base64.getChars(17 * 59, ""), offset, (int)atom.getSize());
		    			tmpItem.setHeaderSize((int)atom.getHeaderSize());
		    			track.setTrakAtomTmpItem(tmpItem);
		    			
		    			long filePos = file.getFilePointer();
	      				loadForAppendParseTRAK(mode, file, atom.getDataSize(), track);
					    file.seek(filePos);				

					    // A track whose type is still -1 after parsing is not added to the
					    // context.
					    if (track.getTrackType() != -1)
					    {
						    QTWriterContextTrackSTSC stsc = track.getSTSC();
						    
						    long totalSampleCount = track.getAppendSampleCount();
						    // Old samples the sample-to-chunk runs do not account for lie in the
						    // final run. Continuing the 72-sample example with 120 old samples: 48
						    // remain, 48/12 = 4 extra chunks, and 9 + 4 - 1 = 12 chunks in all.
						    long newChunkSampleCount = (totalSampleCount - stsc.getAppendSamplesAccountedFor()); 
						    long extraChunks = newChunkSampleCount/stsc.getAppendLastSamplesPerChunk();
						    // A remainder means the old samples do not fill whole chunks of the
						    // last run's size; it is logged and the integer quotient is kept.
						    if (newChunkSampleCount != extraChunks*stsc.getAppendLastSamplesPerChunk())
						    {
						    	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 105 - 42)+context.getOutPath()+JSON.endsWith("", 43 - 33)+newChunkSampleCount+Base64.getChars(989 / 188, "")+extraChunks+JSON.endsWith("", 47 + 115)+stsc.getAppendLastSamplesPerChunk()+Base64.getChars(-43 - 41, "")+totalSampleCount+Base64.getChars(59 * 37, "")+stsc.getAppendSamplesAccountedFor());					    			
						    }
						    
						    long totalChunksCount = stsc.getAppendLastFirstChunk() + extraChunks-1;
						    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 13 + 21)+context.getOutPath()+Base64.getChars(39 - -47, "")+totalChunksCount);
			
							track.setAppendChunkCount(totalChunksCount);
						    context.addTrack(track);
					    }
		    		}
		    		
		    		skipDataSize = true;
		    	} 				    	
		    	
		    	if (skipDataSize)
		    	{
		   			QTUtils.skipBytesLong(file, atom.getDataSize());
		    	}	      			
				
				position += atom.getDataSize();
	     	}while(position < totalDataSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 112 - 100)+context.getOutPath()+JSON.endsWith("", 17 + 16), e);					    				
			result = false;
		}
	    return result;
    }

    /**
     * Finishes writing in the mode chosen by loadForAppend: a file loaded for append has its old
     * media data atom resized, a new file has its media data atom closed.
     */
    public static boolean flush(RandomAccessFile file, RandomAccessFile aliasFile, QTWriterContext context)
    {
    	if (context.isAppend())
    		return flushForAppend(file, aliasFile, context);
    	else
    		return flushForNew(file, aliasFile, context);
    }
    
    /**
     * Flushes pending context data, then closes the media data atom opened by writeNewFileHeader
     * by popping its start. Always returns true; writeMOOVAtom is not called here.
     */
    public static boolean flushForNew(RandomAccessFile file, RandomAccessFile aliasFile, QTWriterContext context)
    {
		context.flush(file);
		writeStopMDAT(file, context);
	    return true;    	
    }
    
    /**
     * Flushes pending data, rewrites the old media data atom's size to cover it, then re-reads
     * each loaded track from the alias file in close mode to register its old sync, size,
     * composition and chunk-offset tables. Always returns true; per-track failures are only
     * logged.
     */
    public static boolean flushForAppend(RandomAccessFile file, RandomAccessFile aliasFile, QTWriterContext context)
    {
		context.flush(file);
		writeAppendMDAT(file, context);

    	Iterator<QTWriterContextTrack> i = context.getTracks().iterator();
	    while(i.hasNext()) 
	    {
	    	QTWriterContextTrack track = i.next();

	    	QTWriterTmpItem trakAtomTmpItem = track.getTrakAtomTmpItem();
	    	if (trakAtomTmpItem != null)
	    	{
	    		try
	    		{
					// The track body starts headerSize bytes into the recorded atom.
					aliasFile.seek(trakAtomTmpItem.getOffset()+trakAtomTmpItem.getHeaderSize());
					
		    		// reprocess to update track info
		    		loadForAppendParseTRAK(QTWriterUtils.PARSETEMP_CLOSE, aliasFile, trakAtomTmpItem.getSize() - trakAtomTmpItem.getHeaderSize(), track );
				} 
	    		catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 604 / 105)+context.getOutPath()+Base64.getChars(16 - 49, ""),e);
				}
	    	}
    	}	
	    
	    return true;
    }
    
	/**
	 * Prepares an existing file for appending. It scans top-level atoms for the media data and
	 * movie atoms, copies the movie atom to the end of aliasFile and parses that copy, then
	 * truncates the data file right after the media data so new samples go there. Returns true
	 * only when every step worked, and only then switches the context to append mode.
	 */
	public static boolean loadForAppend(RandomAccessFile file, RandomAccessFile aliasFile, QTWriterContext context)
	{    
    	boolean result = false;
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
		
		try
		{
	    	long totalFileLength = file.length();
	    	// An empty file cannot be appended to, so false is returned.
	    	if (totalFileLength == 0)
	    	{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.getChars(55 - 42, "")+context.getOutPath()+JSON.endsWith("", 61 * 21));				
	    		return result;
	    	}
	    	
	    	file.seek(0);
	    	// walk the top level atoms
	    	int localAtomCount = 0;
	    	
		    do 
		    {
			    QTAtom atom = QTUtils.readAtomHeader(file);
			    if (atom == null)
			    	break;
				
			   	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 9 + 104)+context.getOutPath()+Base64.getChars(293 / 65, "")+atom.toString());
			    
			    if (atom.getType().equals(Base64.getChars(12 - 10, "")))
			    {
			    	mdatAtom = atom;
			    	// Kept so writeAppendMDAT can later rewrite this atom's size.
			    	context.setMdatAppendOffset(atom.getOffset());
			    	context.setMdatAppendAtom(atom);
			    } 
			    else if (atom.getType().equals(JSON.endsWith("", -13 - 63)))
			    {
			    	moovAtom = atom;
			    	context.setMoovAppendOffset(atom.getOffset());
			    } 
			    
			    // A negative data size ends the scan with an error log.
			    if(atom.getDataSize() < 0)
			    {
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(49 * 59, "")+context.getOutPath()+Base64.getChars(47 - 26, "")+atom.getDataSize());
			    	break;
			    }
			    
			    localAtomCount++;
			    // At most 100 top-level atoms are scanned.
			    if (localAtomCount > 100)
			    {
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 59 * 61)+context.getOutPath()+Base64.getChars(7 * 5, "")+localAtomCount);
			    	break;
			    }
			    
			    QTUtils.skipBytesLong(file, atom.getDataSize());
		    }while(file.getFilePointer() < totalFileLength);	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(369 / 87, "")+context.getOutPath()+JSON.endsWith("", 800 / 165), e);					
		}

    	// Both atoms are required; a missing one is logged and false returned.
    	if (mdatAtom == null || moovAtom == null)
    	{
    		if (mdatAtom == null)
    			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 11 * 49)+context.getOutPath()+JSON.endsWith("", 1129 / 243));				
    		else
    			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.getChars(47 * 57, "")+context.getOutPath()+JSON.endsWith("", -9 - -21));				
    	}
    	else
    	{
    		// A movie atom placed before the media data is rejected with a warning, and false is
    		// returned.
    		if (context.isMoovAboveMDat())
    		{
    			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 47 * 47)+context.getOutPath()+Base64.getChars(565 / 121, ""));					
    		}
    		else
    		{
	    		// Copy length: the whole movie atom, header included.
	    		long totalDataSize = moovAtom.getHeaderSize()+moovAtom.getDataSize();
	    		
	    		try
	    		{
	    			// read the atom from file
		        	file.seek(moovAtom.getOffset());

		        	// create header buffer for the copied atom and append it to aliasFile
					byte[] writeMoovBuffer = new byte[8];					
					// The 8-byte prefix written to aliasFile holds the type bytes first and then
					// the 32-bit total, ahead of the copied atom.
					System.arraycopy(Base64.getChars(532 / 150, "").getBytes(), 0x00000000, writeMoovBuffer, 0x00000000, 0x00000004);
					BufferUtils.intToByteArray((int)totalDataSize, writeMoovBuffer, 0x00000004, 0x00000004);

		        	// skip to end of aliasFile
		        	aliasFile.seek(aliasFile.length());

				    long offset = aliasFile.getFilePointer();
					aliasFile.write(writeMoovBuffer);
					// offset now points at the copy of the original atom header, where the temp
					// item begins.
					offset += writeMoovBuffer.length;
					
		        	int copyPos = 0;
		        	byte[] copyBuffer = new byte[MOOVCOPYBUFFERSIZE];
		        	int readSize;
		        	
		        	do
		        	{
		        		// See MOOVCOPYBUFFERSIZE for the batch sizes; readFully throws if the file
		        		// ends early, which leaves totalDataSize above zero.
		        		readSize = (totalDataSize > copyBuffer.length)?copyBuffer.length:(int)totalDataSize;
		        		file.readFully(copyBuffer, 0, readSize);
		        		aliasFile.write(copyBuffer, 0, readSize);
		        		
		    			totalDataSize -= readSize;

		    			copyPos += readSize;		    			
		        	} while(totalDataSize > 0);
		    	
					// copyPos is the number of bytes copied, equal to the movie atom's full size
					// when the copy completed.
					QTWriterTmpItem moovAtomTmpItem = new QTWriterTmpItem(JSON.endsWith("", 55 * 9), offset, copyPos);
					moovAtomTmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
					context.setMoovAtomTmpItem(moovAtomTmpItem);
					
					// parse the copied atom to set timescale and update the tracks list
					aliasFile.seek(moovAtomTmpItem.getOffset()+moovAtomTmpItem.getHeaderSize());
	      			// Parsed in open mode from the body of the copy, which the track temp items'
	      			// offsets refer to.
	      			loadForAppendParseMOOV(QTWriterUtils.PARSETEMP_OPEN, aliasFile, moovAtom.getDataSize(), context );
	    		} 
	    		catch (Exception e) 
	    		{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(869 / 129, "")+context.getOutPath()+Base64.getChars(661 / 141, ""), e);					    				
				}
	    		
 
	    		try
	    		{
	    			// Leaves aliasFile positioned at its end.
	    			aliasFile.seek(aliasFile.length());
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 797 / 226)+context.getOutPath()+JSON.endsWith("", 36 - -57), e);					
				}
				
		    	// A nonzero remainder means the copy stopped early; the data file is left
		    	// untouched and false returned.
		    	if (totalDataSize != 0)
		    	{
		    		WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.getChars(2 + 90, "")+context.getOutPath()+Base64.getChars(35 * 29, ""));
		    		return false;
		    	}
		    	
		    	// End of the media data atom; everything after it, including the old movie atom,
		    	// is cut off.
		    	long truncateOffset = mdatAtom.getOffset()+mdatAtom.getHeaderSize()+mdatAtom.getDataSize();
		    	long postLength = 0;

		    	try
		    	{
		    		file.seek(truncateOffset);
			    	file.setLength(truncateOffset);	    		
			    	postLength = file.length();
		    	} catch(Exception e)
		    	{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", -5 - -19)+context.getOutPath()+JSON.endsWith("", 27 * 21), e);					
		    	}
		    	// The truncation is checked by reading the length back.
		    	if (postLength != truncateOffset)
		    	{
			    	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 872 / 173)+context.getOutPath()+Base64.getChars(109 + 3, ""));
			    	return false;
		    	}
		    				
		    	// Only from here do flush and the sample-table writers take their append paths.
		    	context.setIsAppend(true);
		    	result = true;
    		}
    	} 
		return result;
	}
    
    
    /**
     * Starts a new file: a file-type atom, an empty 8-byte atom, then an open media data atom
     * whose start stays on the context stack until flushForNew pops it. The empty atom lies
     * directly before the media data header, the spot stopAtom checks when the media data grows
     * past 32-bit size.
     */
    public static void writeNewFileHeader(RandomAccessFile file, QTWriterContext context)
    {
    	try
    	{
			writeAtomFTYP(file, context);
			
			writeAtomWIDE(file, context);
		
			writeStartMDAT(file, context);
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.endsWith("", 739 / 114)+context.getOutPath()+JSON.endsWith("", 15 * 23), e);					
    	}
    }
    
    
    /**
     * Writes a track atom for every context track of the given type that has samples, nesting
     * header, media, media-information and sample-table atoms in open/close pairs. trackNum is the
     * next zero-based track index; it is returned advanced by the number of tracks written, so
     * calls can chain.
     */
    public static int writeTracks(int trackNum, RandomAccessFile file, QTWriterContext context, int trackType)
    {
    	Iterator<QTWriterContextTrack> i = context.getTracks().iterator();
	    while(i.hasNext()) 
	    {
	    	QTWriterContextTrack track = i.next();
	    	
	    	// Tracks with no samples are left out entirely.
	    	if (track.getTrackType() != trackType || track.getTotalSampleCount() <= 0)
	    		continue;
	    	
			writeStartTRAK(file, context, track);

			// trackNum is incremented here, so trackNum-1 below is the same index the header
			// received.
			writeAtomTKHD(file, context, track, trackNum++);
		
			writeStartMDIA(file, context, track);
			
				writeAtomMDHD(file, context, track);
			
				writeAtomMDIAHDLR(file, context, track);
			
				writeStartMINF(file, context, track);
				
					// The media-information header depends on the track type; types other than 0,
					// 1 and 2 get none.
					switch(track.getTrackType())
					{
						case 1:
							writeAtomMINFSMHD(file, context, track);
							break;
						case 0:
							writeAtomMINFVMHD(file, context, track);
							break;
						case 2:
							writeAtomMINFNMHD(file, context, track);
							break;
					}
					
					writeAtomMINFDINF(file, context, track);
					
					writeStartSTBL(file, context, track);
		
						writeAtomSTSD(file, context, track, trackNum-1);
					
						writeAtomSTTS(file, context, track);
					
						writeAtomCTTS(file, context, track);
					
						writeAtomSTSC(file, context, track);
					
						writeAtomSTSZ(file, context, track);
					
						writeAtomSTCO(file, context, track);
						// Sync samples are written only for video tracks.
						if (track.isVideo())
							writeAtomSTSS(file, context, track);
						
					writeStopSTBL(file, context, track);
				
				writeStopMINF(file, context, track);
			
			writeStopMDIA(file, context, track);
			
			writeStopTRAK(file, context, track);
    	}
	    
	    return trackNum;		
    }
    
    /**
     * Writes the complete movie atom: the movie header, then tracks grouped by type 0, 1 and 2, so
     * track IDs are numbered in that order. Afterwards a warning is logged if any header needed
     * the 64-bit version.
     */
    public static void writeMOOVAtom(RandomAccessFile file, QTWriterContext context)
    {
    	try
    	{
    		int trackNum = 0;
    	
		    writeStartMOOV(file, context);
		    	writeAtomMVHD(file, context);
		    
		    	// tracks are written grouped by track type: 0, then 1, then 2
				trackNum = writeTracks(trackNum, file, context, 0);
	
				trackNum = writeTracks(trackNum, file, context, 1);
				
				trackNum = writeTracks(trackNum, file, context, 2);
		    	
		    writeStopMOOV(file, context);
		    
		    // Raised through updateHighestAtomVersion by the header writers above.
		    if (context.getHighestAtomVersion() >= 1)
		    	WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.endsWith("", 30 - -3)+context.getOutPath()+JSON.endsWith("", 201 / 34));
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.getChars(1120 / 206, "")+context.getOutPath()+Base64.getChars(150 / 49, ""), e);					
    	}
    }

    
    /**
     * Delegates to the static method of the same name on QTWriterCodecConfigMP3.
     */
    public static void extractMP3CodecInfoFromPacket(final byte[] samples, QTWriterContextTrack track)
    {
    	QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(samples, track);
    }
    
    /**
     * Delegates to QTWriterCodecConfigAAC, passing null as its last argument.
     */
    public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long aacNumSampleFrames)
    {
    	QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, track, aacNumSampleFrames, null);
    }

	/**
	 * Delegates to QTWriterCodecConfigH264, passing null as its last argument.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long size)
	{
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, track, size, null);
	}
	
	/**
	 * H.265 extraction also goes through QTWriterCodecConfigH264, with null as the last argument.
	 */
	public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long size)
	{
		QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, track, size, null);
	}
}
