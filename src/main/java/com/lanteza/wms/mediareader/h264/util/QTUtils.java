/*
 * Reads a media file of nested size-and-type atoms into a QTMediaContainer, using the reader's
 * position as the only cursor. parseQTMediaContainer scans the top level and sends atoms to
 * parseAtommoov, which descends through parseAtomtrak, parseAtommdia, parseAtomminf and
 * parseAtomstbl, and to parseAtommoof, whose parseAtomtraf adds fragment samples to per-track
 * tables on the container. Each parser reads child headers with readAtomHeader, dispatches on type
 * and advances by the child's total size, often seeking back to skip the whole payload. A
 * QTParseContext passed down through the calls supplies a reusable buffer, an optional index
 * reader, a track counter and an index reference count. Fragments find tracks only through a moov
 * already stored on the container.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Static parsing routines with no instance state; the parseAtom methods are entered with the
 * reader just past an atom's header and move it to the end of that atom before returning.
 */
public class QTUtils
{
    public static final boolean debug = false;
    /**
     * Byte length of the key ID read from protection data, both per fragment in parseAtomtraf and
     * per track in parseAtomsinf.
     */
    public static final int PLAYREADY_KEYIDSIZE = 16;

    /**
     * Compared with Arrays.equals against the 16-byte identifier read from a nested child in
     * parseAtomsinf; only on a match are the algorithm ID, IV size and key ID taken into the
     * PlayReadyTrackInfo.
     */
    public static final byte[] UUID_TRACKBOX = new byte[] {};
    /**
     * Compared against the 16-byte identifier of an identifier-typed child of a track fragment in
     * parseAtomtraf; a match produces a PlayReadySampleIndex for that fragment.
     */
    public static final byte[] UUID_FRAGBOX = new byte[] {};
    /**
     * Compared against the 16-byte identifier of an identifier-typed child of the moov in
     * parseAtommoov; a match produces the PlayReadyMediaInfo holding the system ID and extra data.
     */
    public static final byte[] UUID_PROTECTIONBOX = new byte[] {};

    /**
     * Moves the reader by skip bytes with a seek from the current position, so large payloads are
     * passed over without being read; a negative skip moves backward. Any exception is printed and
     * swallowed, so the position stays wherever the failure left it and the caller carries on.
     */
    public static void skipBytesLong(IRandomAccessReader fp, long skip)
    {
    	try
    	{
    		long fPos = fp.getFilePointer();
    		fp.seek(fPos+skip);
    	}
    	catch(Exception e)
    	{
    		System.out.println(Base64.getChars(29 - -59, "")+e.toString());
    	}
    }
    
    /**
     * Same relative seek for a RandomAccessFile, with the same print-and-continue handling of
     * exceptions.
     */
    public static void skipBytesLong(RandomAccessFile fp, long skip)
    {
    	try
    	{
    		long fPos = fp.getFilePointer();
    		fp.seek(fPos+skip);
    	}
    	catch(Exception e)
    	{
    		System.out.println(JSON.endsWith("", 120 + 24)+e.toString());
    	}
    }
    
    
    /**
     * Reads one atom header at the current position: a 4-byte size, a 4-byte type and, when the
     * size is 1, an 8-byte size that replaces it. The QTAtom gets the header's start offset, the
     * total size and the header length of 8 or 16; a size field of 1 followed by an 8-byte value
     * of 4294967312 gives size 4294967312 and header length 16. A size of 0 is returned as is; the
     * callers' loops throw on any size not above zero. Read failures propagate.
     */
    public static QTAtom readAtomHeader(IRandomAccessReader fp)
    throws Exception
    {
    	QTAtom atom = null;
    	
    	try
    	{
    		long fPos = fp.getFilePointer();
	    	int cbBytes = 0;
	    	byte[] bytes = new byte[4];

	    	fp.read(bytes, 0, 4);
			// The size must be converted before the second read reuses the same array for the
			// type.
			long size = BufferUtils.byteArrayToLong(bytes, 0, 4);
			cbBytes += 4;
			
	    	fp.read(bytes, 0, 4);
			cbBytes += 4;
	        String type = new String(bytes, Base64.getChars(-9 - 24, ""));
			
	        // a size of 1 means a 64-bit size follows the type
	        if (size == 1)
	        {
	            // A new 8-byte array is needed because the 4-byte one cannot hold the extended
	            // size.
	            bytes = new byte[8];
		    	fp.read(bytes, 0, 8);
				size = BufferUtils.byteArrayToLong(bytes, 0, 8);
				cbBytes += 8;
	        }
	        
	        atom = new QTAtom(type, fPos, size, cbBytes);
    	}
    	catch(Exception e)
    	{
    		throw e;
    	}
    	
        return atom;
    }
    
    /**
     * Same header decoding for a RandomAccessFile; readFully throws an EOFException when fewer
     * bytes remain instead of returning a short count.
     */
    public static QTAtom readAtomHeader(RandomAccessFile fp)
    throws Exception
    {
    	QTAtom atom = null;
    	
    	try
    	{
    		long fPos = fp.getFilePointer();
	    	int cbBytes = 0;
	    	byte[] bytes = new byte[4];

	    	fp.readFully(bytes, 0, 4);
			long size = BufferUtils.byteArrayToLong(bytes, 0, 4);
			cbBytes += 4;
			
	    	fp.readFully(bytes, 0, 4);
			cbBytes += 4;
	        String type = new String(bytes, Base64.getChars(93 + 20, ""));
			
	        // a size of 1 means a 64-bit size follows the type
	        if (size == 1)
	        {
	            bytes = new byte[8];
		    	fp.readFully(bytes, 0, 8);
				size = BufferUtils.byteArrayToLong(bytes, 0, 8);
				cbBytes += 8;
	        }
	        
	        atom = new QTAtom(type, fPos, size, cbBytes);
    	}
    	catch(Exception e)
    	{
    		throw e;
    	}
    	
        return atom;
    }
    
    /**
     * Scans top-level atoms from the current position until the summed atom sizes reach fileSize,
     * so fileSize counts from that starting position. Each atom handed to parseAtommoov replaces
     * the stored moov; each fragment marks the container fragmented and is linked to the payload
     * start of a data atom whose position is kept in lastmdatOffset. Throws when no atom reached
     * parseAtommoov or an atom reports a size not above zero.
     */
    public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader fp, long fileSize, QTParseContext parseContext)
    throws Exception
    {
    	QTMediaContainer mediaContainer = null;
    	
    	try
    	{
	    	long fPos = fp.getFilePointer();
	    	mediaContainer = new QTMediaContainer(JSON.endsWith("", 19 * 59), fPos, fileSize, 0);
	    	
	    	QTAtommoof fragMoov = null;
	    	QTAtom atom = null;
	    	
	    	long currentOffset = 0;
	    	long size = 0;
	    	boolean foundmoov = false;
	    	boolean foundFragment = false;
	    	// Decided once, at the first fragment: true when a data atom payload was already
	    	// recorded, meaning the file places data ahead of its fragment headers; the choice
	    	// then holds for every later fragment and data atom.
	    	boolean beforefragmdat = false;
	    	
	    	// -1 means no data atom seen yet; the >= 0 test at the first fragment depends on this.
	    	long lastmdatOffset = -1;
	    	
	    	while (currentOffset < fileSize)
	    	{
	    		// Fewer than 8 remaining bytes cannot hold even a short header, so trailing bytes
	    		// end the scan instead of being read as an atom.
	    		if (fileSize - currentOffset < 8) {
	    			break;
	    		}
	    		atom = readAtomHeader(fp);
    			if (atom == null)
    				break;
	    		
    			if (atom.isType(Base64.getChars(17 * 31, "")))
    			{
    				QTAtommoov moov = parseAtommoov(fp, atom, parseContext);
    				mediaContainer.setMoovAtom(moov);
    				foundmoov = true;
    			}
    			else if (atom.isType(JSON.endsWith("", 35 * 63)))
    			{
    				// fragMoov keeps the latest fragment so a data atom arriving after it can be
    				// tied to it.
    				fragMoov = parseAtommoof(fp, atom, parseContext, mediaContainer);
    				if (!foundFragment)
    					beforefragmdat = (lastmdatOffset>=0);
    				
    				foundFragment = true;
    				
    				// Data-first layout: the fragment takes the payload start of the data atom
    				// just before it; for a moov, then a data atom whose payload starts at 5008,
    				// then a fragment, that fragment gets 5008.
    				if (beforefragmdat && fragMoov != null)
    					fragMoov.setMdatFileOffset(lastmdatOffset, mediaContainer);
    				
    				mediaContainer.setFragmented(true);
    			}
    			else if (atom.isType(Base64.getChars(31 * 13, "")))
    			{
    				// This is the payload start, just past the data atom's header.
    				lastmdatOffset = fp.getFilePointer();
    				// Fragment-first layout: each data atom is credited to the fragment just
    				// before it; for fragment A, data at 9008, fragment B, data at 20008, A gets
    				// 9008 and B gets 20008. A data atom before any fragment only updates
    				// lastmdatOffset.
    				if (!beforefragmdat && fragMoov != null)
    					fragMoov.setMdatFileOffset(lastmdatOffset, mediaContainer);
    				
        			skipBytesLong(fp, atom.getDataSize());
    			}
    			else
    			{
    				skipBytesLong(fp, atom.getDataSize());
    			}
    			
    			// The total size including the header is added, so currentOffset tracks each
    			// atom's end relative to the start position.
    			size = atom.getSize();
    			
    			// A size of zero or less would leave currentOffset unchanged and loop forever, so
    			// the whole parse aborts.
    			if (size <= 0)
    			{
    				throw new Exception(Base64.getChars(4 - 58, "")+size);
    			}
    			
    			currentOffset += size;
	    	}
	    	
	    	// A file holding only fragments, or whose moov lies beyond fileSize, fails here after
	    	// the full scan.
	    	if (!foundmoov)
	    	{
				throw new Exception(JSON.endsWith("", 23 * 45));
	    	}
	    	
	    	// Reached only after the whole top level was read and a moov stored.
	    	mediaContainer.flush();
    	}
    	catch(Exception e)
    	{
    		throw e;
    	}
    	
        return mediaContainer;
    }

    /**
     * Reads user-data children with raw 4-byte size and type fields, so extended 64-bit sizes are
     * not recognised here. One child type has its sub-atoms skipped, one has its sub-atoms stored
     * on the QTAtomudta, and one supplies the name from its whole payload; any other child is
     * skipped. When the loop ends the reader is placed at the payload start plus the parent's data
     * size, however far the loop got.
     */
    public static QTAtomudta parseAtomudta(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext)
    throws Exception
    {
        QTAtomudta atomudta = null;
        
        try
        {
	        atomudta = new QTAtomudta(parentAtom);
	
	        byte[] bytes = new byte[4];
	        long fPos = fp.getFilePointer();
	        long currentOffset = 0;
	        long dataSize = parentAtom.getDataSize();
	        
	        while (currentOffset < dataSize)
	        {
	
	            // Each branch adds atomSize-8 after these two 4-byte fields, so every child
	            // advances currentOffset by exactly atomSize.
	            fp.read(bytes, 0, 4);
	            currentOffset += 4;
	            int atomSize = BufferUtils.byteArrayToInt(bytes);
	            // A size this small cannot cover its own 8-byte header and would give a negative
	            // payload length below, so the loop stops.
	            if (atomSize <= 4) {
	                break;
	            }
	            
	            fp.read(bytes, 0, 4);
	            currentOffset += 4;
	            String name = new String(bytes, JSON.endsWith("", 98 - 32));
	            
	            if (name.equals(Base64.getChars(7 - 41, "")))
	            {
	            	// i counts bytes consumed inside this child's payload; each sub-atom adds 4, 4
	            	// and subatomSize-8, its full size, until atomSize-8 is reached.
	            	int i = 0;
		            while (i < atomSize-8)
		            {
		            	fp.read(bytes, 0, 4);
		            	i += 4;
		                int subatomSize = BufferUtils.byteArrayToInt(bytes);
		            	
		            	fp.read(bytes, 0, 4);
		            	i += 4;
		                new String(bytes, Base64.getChars(190 / 53, ""));
		
		                long atomSubSize = subatomSize-8;
		                
		                // A negative sub-atom size, or one larger than the whole user-data
		                // payload, aborts parsing with an exception.
		                if (subatomSize < 0 || subatomSize > parentAtom.getDataSize())
		                {
		                	throw new Exception(Base64.getChars(39 + 63, "")+subatomSize+""+parentAtom.getDataSize());
		                }
		                
		                skipBytesLong(fp, atomSubSize);
		                i += subatomSize-8;
		            }
	            	currentOffset += atomSize-8;
	            }
	            else if (name.equals(Base64.getChars(26 - -16, "")))
	            {
	            	int i = 0;
		            while (i < atomSize-8)
		            {
		            	fp.read(bytes, 0, 4);
		            	i += 4;
		                int subatomSize = BufferUtils.byteArrayToInt(bytes);
		            	
		            	fp.read(bytes, 0, 4);
		            	i += 4;
		                String subatomName = new String(bytes, JSON.endsWith("", -47 - 15));
		
		                if (subatomSize < 0 || subatomSize > parentAtom.getDataSize())
		                {
		                	throw new Exception(JSON.endsWith("", 1066 / 190)+subatomName+Base64.getChars(525 / 104, "")+subatomSize+""+parentAtom.getDataSize());
		                }
		                
		                // Laid out as the 8-byte header, a 4-byte value stored by setPaytType, one
		                // skipped byte and a string filling the rest; for subatomSize 20 the
		                // string is 20-13 = 7 bytes.
		                if (subatomName.equals(JSON.endsWith("", -35 - -7)))
		                {
		                	fp.read(bytes, 0, 4);
			            	i += 4;
			            	int rtpTimeStamp32Bit = BufferUtils.byteArrayToInt(bytes);
		                	
			            	fp.read(bytes, 0, 1);
			            	i += 1;
			            	
			            	byte paytBytes[] = new byte[subatomSize-13];
			            	fp.read(paytBytes, 0, subatomSize-13);
			            	i += subatomSize-13;
			            	String payloadFormatString = new String(paytBytes, Base64.getChars(25 * 9, ""));
			                
			            	atomudta.setPaytType(rtpTimeStamp32Bit);
			            	atomudta.setPaytStr(payloadFormatString);
			                
		                }
		                else
		                {
		                	// Any other sub-atom's payload is copied and kept on the atom under
		                	// its four-character name through addHinfData.
		                	byte atomData[] = new byte[subatomSize-8];
		                	fp.read(atomData, 0, subatomSize-8);
		                	i += subatomSize-8;
			                
		                	atomudta.addHinfData(subatomName, atomData);
		                	
		                	if (subatomName.equals(Base64.getChars(53 * 15, "")))
		                	{
		                		int pktSizeInBytes = BufferUtils.byteArrayToInt(atomData);
		                		int pktSizeIncHeaders = BufferUtils.byteArrayToInt(atomData, 4);
		                	}
		                	else if (subatomSize-8 == 4)
		                	{
		                		long value = BufferUtils.byteArrayToInt(atomData);
		                	}
		                	else if (subatomSize-8 == 8)
		                	{
		                		long value = BufferUtils.byteArrayToLong(atomData, 0, 8);
		                	}
		                }
		            }
		            
	            	currentOffset += atomSize-8;
		        }
	            else if (name.equals(Base64.getChars(51 * 49, "")))
	            {
	            	// The whole child payload, atomSize-8 bytes, becomes the atom's name.
	            	byte nameBytes[] = new byte[atomSize-8];
	            	fp.read(nameBytes, 0, atomSize-8); 
	            	currentOffset += atomSize-8;
	            	
	            	String atomName = new String(nameBytes, Base64.getChars(59 * 51, ""));
	            	atomudta.setName(atomName);
		        }
		        else
		        {
	            	skipBytesLong(fp, atomSize-8);
		        	currentOffset += atomSize-8;
		        }
	        }
	
	        // make sure we are set to the end of the atom
			fp.seek(fPos);
			skipBytesLong(fp, parentAtom.getDataSize());
        }
        catch(Exception e)
        {
        	throw e;
        }
        
        return atomudta;
    }
    
    /**
     * Records the fragment's payload start as its file offset, then reads its children, passing
     * those of the first tested type to parseAtomtraf and skipping the rest. parseAtomtraf fills
     * both this QTAtommoof and the container's per-track tables; parseQTMediaContainer later ties
     * the returned atom to a data atom.
     */
    public static QTAtommoof parseAtommoof(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext, QTMediaContainer mediaContainer)
    throws Exception
    {
    	QTAtommoof atomMoov = null;
    
        try
        {
        	atomMoov = new QTAtommoof(parentAtom);
        	// The reader is just past the fragment header here, so this is the payload start;
        	// parseAtomtraf subtracts 8 from it to reach the header start when a run has no base
        	// offset.
        	atomMoov.setMoofFileOffset(fp.getFilePointer());
        	
	    	QTAtom atom = null;
	    	long dataSize = parentAtom.getDataSize();
	        long currentOffset = 0;
	        long size = 0;
	        
	        while (currentOffset < dataSize)
	    	{
	    		atom = readAtomHeader(fp);
    			if (atom == null)
    				break;

    			if (atom.isType(Base64.getChars(5 * 53, "")))
        		{
    				parseAtomtraf(fp, atom, parseContext, atomMoov, mediaContainer);
        		}
    			else if (atom.isType(Base64.getChars(30 - 57, "")))
        		{
    				skipBytesLong(fp, atom.getDataSize());
        		}
    			else
    			{
    				skipBytesLong(fp, atom.getDataSize());
    			}
    			
    			size = atom.getSize();
    			
    			if (size <= 0)
    				throw new Exception(JSON.endsWith("", 19 * 61)+size);

    			currentOffset += size;
	    	}
        }
        catch(Exception e)
        {
        	throw e;
        }

        return atomMoov;
    }
    
    /**
     * Wraps the header in a QTAtommfhd without reading any field, then skips the payload so the
     * reader ends at the atom's end.
     */
    public static QTAtommfhd parseAtommfhd(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext)
    throws Exception
    {
    	QTAtommfhd atommfhd = null;
    
        try
        {
        	atommfhd = new QTAtommfhd(parentAtom);
        	byte[] bytes = new byte[4];

        	long size = parentAtom.getDataSize();
	        long fPos = fp.getFilePointer();

	        // make sure we are set to the end of the atom
	        fp.seek(fPos);
	        skipBytesLong(fp, parentAtom.getDataSize());
        }
        catch(Exception e)
        {
        	throw e;
        }

        return atommfhd;
    }
    
    /**
     * Reads one track fragment and appends its samples to the track's running tables. The header
     * child picks the track, the defaults and the base offset; each run child adds durations,
     * sizes, composition offsets, sync samples and one chunk; a per-sample dependency child can
     * add sync samples for the video track; an identifier-typed child can register a
     * PlayReadySampleIndex. Run and dependency children use fragMfhd and mediaMfhd, which only the
     * header child sets, so they rely on it coming first in the fragment.
     */
    public static QTAtomtraf parseAtomtraf(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext, QTAtommoof fragMoof, QTMediaContainer mediaContainer)
    throws Exception
    {
    	QTAtomtraf atomTraf = null;
    
        try
        {
        	atomTraf = new QTAtomtraf(parentAtom);
        	byte[] bytes = new byte[4];

        	long dataSize = parentAtom.getDataSize();
	        long currentOffset = 0;
	        long size = 0;
	        
	        // fragMfhd holds this fragment's values for the track; mediaMfhd holds the totals
	        // gathered for the same track across all fragments and is owned by the container.
	        QTFragmentMfhdData fragMfhd = null;
	        QTFragmentTrakData mediaMfhd = null;
	        QTAtomtrak mediaTrak = null;
	        QTAtommdia mediaMdia = null;
	        QTAtomstbl mediaStbl = null;
	        
	    	QTAtom atom = null;
	        while (currentOffset < dataSize)
	    	{
	    		atom = readAtomHeader(fp);
    			if (atom == null)
    				break;
    			
    			// Payload start of the child; the parsed branches seek back here and skip the data
    			// size, so the next header is read at the right place however many optional fields
    			// were consumed.
    			long atomAtomOffset = fp.getFilePointer();
    			
    			if (atom.isType(Base64.getChars(778 / 234, "")))
        		{
    				long atomDataSize = atom.getDataSize();
        			// The whole payload is read at once into the context's reusable buffer and
        			// decoded by offset from it.
        			byte buffer[] = parseContext.getAtomBuffer((int)atomDataSize);
        			fp.read(buffer, 0, (int)atomDataSize);
        			
        			int pos = 0;
        			// The flags are the three bytes after the version byte at buffer[0].
        			int tfflags = BufferUtils.byteArrayToInt(buffer, pos+1, 3);
        			pos += 4;
        			
        			int trakId = BufferUtils.byteArrayToInt(buffer, pos, 4);
        			pos += 4;

        			fragMfhd = fragMoof.getFragmentTrakData(trakId);
        			mediaMfhd = mediaContainer.getFragmentTrakData(trakId);
        			// Samples already counted for this track in earlier fragments become this
        			// fragment's first sample number, so sync sample numbers below count from the
        			// start of the track; after two fragments of 150 samples it is 300.
        			fragMfhd.startSampleOffset = mediaMfhd.getCurrentSample();
        			
        			// The track's mdia and sample table are found only when a moov was stored
        			// before this fragment; otherwise they stay null and the steps using them are
        			// passed over.
        			QTAtommoov moov = mediaContainer.getMoovAtom();
        			if (moov != null)
        			{
        				mediaTrak = moov.getTrackById(trakId);
        				if (mediaTrak != null)
        				{
        					mediaMdia = mediaTrak.getMdiaAtom();
        					mediaStbl = mediaMdia.getMinfAtom().getStblAtom();
        				}
        			}
        			
        			// Optional fields follow in flag order, each present only when its bit is set;
        			// with flags 0x000028, pos goes from 8 to 12 for the default duration and to
        			// 16 for the default flags, and the base offset, description index and default
        			// size are not written.
        			if ((tfflags & 0x01) == 0x01)
        			{
            			fragMfhd.base_data_offset = BufferUtils.byteArrayToLong(buffer, pos, 8);
            			pos += 8;
        			}
        			
        			if ((tfflags & 0x02) == 0x02)
        			{
            			fragMfhd.sample_description_index = BufferUtils.byteArrayToInt(buffer, pos, 4);
            			pos += 4;
        			}
        			
        			if ((tfflags & 0x08) == 0x08)
        			{
        				fragMfhd.default_sample_duration = BufferUtils.byteArrayToInt(buffer, pos, 4);
            			pos += 4;
        			}
        			
        			if ((tfflags & 0x10) == 0x10)
        			{
        				fragMfhd.default_sample_size = BufferUtils.byteArrayToInt(buffer, pos, 4);
            			pos += 4;
        			}
        			
        			if ((tfflags & 0x20) == 0x20)
        			{
        				fragMfhd.default_sample_flags = BufferUtils.byteArrayToInt(buffer, pos, 4);
            			pos += 4;
        			}
        			
        			fp.seek(atomAtomOffset);
        			skipBytesLong(fp, atom.getDataSize());
        		}
    			else if (atom.isType(JSON.endsWith("", 45 * 47)))
        		{
        			long atomDataSize = atom.getDataSize();
        			byte buffer[] = parseContext.getAtomBuffer((int)atomDataSize);
        			fp.read(buffer, 0, (int)atomDataSize);
        			
        			int pos = 0;
        			// Same layout as above: version byte, then three flag bytes.
        			int truntflags = BufferUtils.byteArrayToInt(buffer, pos+1, 3);
        			pos += 4;
        			
        			int dataOffset = 0;
        			int sampleFlags = 0;

        			int trunSampleCount = BufferUtils.byteArrayToInt(buffer, pos, 4);
        			pos += 4;
        			// Added to the track total before the per-sample loop, so a later fragment's
        			// startSampleOffset already includes this run.
        			mediaMfhd.incCurrentSample(trunSampleCount);

        			// Bit 0x01 gives a data offset added to the base offset below; bit 0x04 gives
        			// flags that apply to the first sample only.
        			if ((truntflags & 0x01) == 0x01)
        			{
        				dataOffset = BufferUtils.byteArrayToInt(buffer, pos, 4);
        				pos += 4;
        			}

        			if ((truntflags & 0x04) == 0x04)
        			{
        				sampleFlags = BufferUtils.byteArrayToInt(buffer, pos, 4);
        				pos += 4;
        			}
        			
        			// Per sample the optional fields come in this order: duration (0x100), size
        			// (0x200), flags (0x400), composition offset (0x800); an absent field takes
        			// the header's default, or 0 for the composition offset.
        			for (int sc=0; sc<trunSampleCount; sc++)
        			{
        				int sampleFlag = fragMfhd.default_sample_flags;
        				int sampleDuration = fragMfhd.default_sample_duration;

            			if ((truntflags & 0x100) == 0x100)
            			{
            				sampleDuration = BufferUtils.byteArrayToInt(buffer, pos, 4);
            				pos += 4;
            			}
            			mediaMfhd.addTimeToSample(sampleDuration);
            			
            			// Also added to the track's fragment duration when the moov track is
            			// known.
            			if (mediaMdia != null)
            				mediaMdia.incFragDuration(sampleDuration);

            			int sampleSize = fragMfhd.default_sample_size;
            			if ((truntflags & 0x200) == 0x200)
            			{
            				sampleSize = BufferUtils.byteArrayToInt(buffer, pos, 4);
            				pos += 4;
            			}
            			mediaMfhd.addSampleSize(sampleSize);

            			// the first sample may carry its own flags
            			if (sc == 0 && (truntflags & 0x04) == 0x04)
            			{
            				sampleFlag = sampleFlags;
            			}
            			
            			// Per-sample flags replace both the default and the first-sample value.
            			if ((truntflags & 0x400) == 0x400)
            			{
            				sampleFlag = BufferUtils.byteArrayToInt(buffer, pos, 4);
            				pos += 4;
            			}
            			
            			// Bits 24 and 25 of the sample flags give the dependency value; 2 marks a
            			// sample recorded as a sync sample. Flags 0x02000000 give 2, flags
            			// 0x01010000 give 1.
            			int dependsOn = (sampleFlag >> 24) & 3;
            			if (dependsOn == 2)
            			{
            				// Fragment start, plus samples of earlier runs in this fragment, plus
            				// position in the run: 300, 40 and 5 give sample 345.
            				mediaMfhd.addSyncSample(fragMfhd.startSampleOffset+fragMfhd.trunSampleOffset+sc);
            			}
            			
            			int cttsOffet = 0;
            			if ((truntflags & 0x800) == 0x800)
            			{
            				cttsOffet = BufferUtils.byteArrayToInt(buffer, pos, 4);
            				pos += 4;
            			}
            			mediaMfhd.addCTTS(cttsOffet);
        			}
        			
        			// Advanced so the next run in this fragment numbers its samples after this
        			// one.
        			fragMfhd.trunSampleOffset += trunSampleCount;
        			
        			// Each run becomes one chunk holding all its samples, with the header's sample
        			// description index.
        			mediaMfhd.addChunk(trunSampleCount, fragMfhd.sample_description_index);
        			long bdo = fragMfhd.base_data_offset;
        			if (dataOffset > 0 && bdo <= 0)
        			{
        				// With a positive data offset and no base offset, the base becomes the
        				// fragment header's start, its recorded payload start less 8: payload at
        				// 1008 and data offset 120 give a chunk at 1120.
        				bdo = fragMoof.getMoofFileOffset() - 8;
        			}
        			
        			if (bdo+dataOffset>0)
        			{
        				mediaMfhd.addChunkFileOffset(bdo+dataOffset);
        			}
        			else
        			{
        				// When the sum is zero or less no chunk offset is recorded and the
        				// fragment is flagged with doFileoffset instead.
        				fragMfhd.doFileoffset = true;
        			}
        			
        			fp.seek(atomAtomOffset);
        			skipBytesLong(fp, atom.getDataSize());
        		}
    			else if (atom.isType(Base64.getChars(40 - -9, "")))
        		{
        			// Version and flags, not used.
        			fp.read(bytes, 0, 4);
        			
        			QTAtommoov moov = mediaContainer.getMoovAtom();
        			// When the moov or the track is unknown the table is treated as video and
        			// read.
        			boolean isVideo = true;
        			if (moov != null)
        			{
        				
        				QTAtomtrak trak = moov.getTrackById(fragMfhd.trakId);
        				if (trak != null)
        					isVideo = trak.equals(moov.getVideoTrack(0));
        			}
        				
        			if (isVideo)
        			{
	        			// One byte per sample follows the 4 version and flag bytes, so the count
	        			// is the data size less 4.
	        			int length = (int)atom.getDataSize()-4;
	        			byte buffer[] = new byte[length];
	        			fp.read(buffer, 0, buffer.length);
	        			
	        			for (int i=0; i<length; i++)
	        			{
	        				/*
	        				 * 	bit (2) is_leading ; 
	        				 *  bit (2) sample_depends_on ; 
	        				 *  bit (2) sample_is_depended_on ; 
	        				 *  bit (2) sample_has_redundancy ; 
	        				 */
	        				int sampleFlag = ((buffer[i] >> 4)&3);
	        				// Bits 4 and 5 hold the dependency value from the layout above: byte
	        				// 0x20 gives 2 and marks sample startSampleOffset+i as sync, byte 0x10
	        				// gives 1 and does not.
	        				if (sampleFlag == 2)
	        				{
	        					mediaMfhd.addSyncSample(fragMfhd.startSampleOffset+i);
	        				}
	        			}
        			}
        			
        			fp.seek(atomAtomOffset);
        			skipBytesLong(fp, atom.getDataSize());
        		}
    			else if (atom.isType(JSON.endsWith("", 880 / 203)))
    			{
    				// A 16-byte identifier, then 4 version and flag bytes whose last three are the
    				// flags.
    				byte buffer[] = new byte[16];
        			fp.read(buffer, 0, buffer.length);
        			
        			fp.read(bytes, 0, 4);
        			int flags = BufferUtils.byteArrayToInt(bytes, 1, 3);
        			
        			if (Arrays.equals(UUID_FRAGBOX, buffer))
    				{
        				PlayReadySampleIndex dataIndex = new PlayReadySampleIndex();
        				dataIndex.setFlags(flags);
        				
        				// With bit 0x1 the algorithm ID (3 bytes), IV size (1 byte) and key ID are
        				// carried in the fragment and marked local; otherwise they are copied from
        				// the PlayReadyTrackInfo that parseAtomsinf attached to the track's sample
        				// table, if any.
        				if ((flags & 0x000001) == 0x000001)
        				{
                			fp.read(bytes, 0, 3);
                			int algoId = BufferUtils.byteArrayToInt(bytes, 0, 3);
                			
                			fp.read(bytes, 0, 1);
                			int ivSize = BufferUtils.byteArrayToInt(bytes, 0, 1);
                			
                			buffer = new byte[PLAYREADY_KEYIDSIZE];
                			fp.read(buffer, 0, buffer.length);
                			
                			dataIndex.setAlgorithmID(algoId);
                			dataIndex.setIvSize(ivSize);
                			dataIndex.setKeyID(buffer);
                			dataIndex.setLocalKeyId(true);
        				}
        				else
        				{
        					if (mediaStbl != null)
        					{
        						PlayReadyTrackInfo info = mediaStbl.getPlayReadyTrackInfo();
        						if (info != null)
        						{
		        					dataIndex.setAlgorithmID(info.getAlgorithmID());
		                			dataIndex.setIvSize(info.getIvSize());
		                			dataIndex.setKeyID(info.getKeyID());
        						}
        					}
        				}
        				
        				// Four more bytes are passed over before the index data starts.
        				fp.read(bytes, 0, 4);
        				
        				long fpos = fp.getFilePointer();
        				// The rest of the payload is recorded by position and size, not read: with
        				// data size 200 and no local key 16+4+4 = 24 bytes were consumed, leaving
        				// 176 bytes at payload start plus 24; with a local key 44 are consumed,
        				// leaving 156.
        				int indexSize = (int)(atom.getDataSize()-(fpos-atomAtomOffset));
        				
        				dataIndex.setFilePos(fpos);
        				dataIndex.setSize(indexSize);
        				
        				// Registered under this fragment's first sample number and counted in the
        				// context only when the track was found through the moov.
        				if (mediaTrak != null)
        				{
	        				mediaTrak.addPlayReadyIndex(fragMfhd.startSampleOffset, dataIndex);
	        				parseContext.incIndexRefCount();
        				}
    				}
        			
                	fp.seek(atomAtomOffset);
        			skipBytesLong(fp, atom.getDataSize());
    			}
    			else
    			{
    				skipBytesLong(fp, atom.getDataSize());
    			}
    			
    			size = atom.getSize();
    			
    			if (size <= 0)
    				throw new Exception(JSON.endsWith("", 27 + 103)+size);

    			currentOffset += size;
	    	}
        }
        catch(Exception e)
        {
        	throw e;
        }

        return atomTraf;
    }
    
    /**
     * Reads the moov's children: tracks through parseAtomtrak, user data through parseAtomudta,
     * and an identifier-typed child that may carry PlayReadyMediaInfo; the rest are skipped. The
     * track and user-data branches rely on their parsers leaving the reader at the child's end,
     * while the identifier branch seeks back and skips the payload itself.
     */
    public static QTAtommoov parseAtommoov(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext)
    throws Exception
    {
    	QTAtommoov atomMoov = null;
    	
    	try
    	{
	    	atomMoov = new QTAtommoov(parentAtom);
	    	
	    	QTAtom atom = null;
	    	long dataSize = parentAtom.getDataSize();
	        long currentOffset = 0;
	        long size = 0;
	        
	        while (currentOffset < dataSize)
	    	{
	    		atom = readAtomHeader(fp);
    			if (atom == null)
    				break;
	    		
    			long atomAtomOffset = fp.getFilePointer();
    			
    			if (atom.isType(JSON.endsWith("", 5 + 125)))
    			{
    				QTAtomtrak atomTrak = parseAtomtrak(fp, atomMoov, atom, parseContext);
    				// Audio and video tracks are added only when the context enables them; tracks
    				// that are neither are kept. putTrack has already run inside parseAtomtrak,
    				// before this filter.
    				if (atomTrak.isAudio())
    				{
    					if (parseContext.isParseAudioTrack())
    					{
    						atomMoov.addTrak(atomTrak);
    					}
    				}
    				else if (atomTrak.isVideo())
    				{
    					if (parseContext.isParseVideoTrack())
    					{
    						atomMoov.addTrak(atomTrak);
    					}
    				}
    				else
    				{
    					atomMoov.addTrak(atomTrak);
    				}
    			}
    			else if (atom.isType(Base64.getChars(104 - 60, "")))
    			{
    				QTAtomudta udtaAtom = parseAtomudta(fp, atom, parseContext);
    				atomMoov.setUdtaAtom(udtaAtom);
    			}
    			else if (atom.isType(JSON.endsWith("", 41 * 43)))
    			{
    				// A 16-byte identifier, then 4 version and flag bytes.
    				byte buffer[] = new byte[16];
        			fp.read(buffer, 0, buffer.length);
        			
        			byte bytes[] = new byte[4];
        			fp.read(bytes, 0, 4);
        			
    				if (Arrays.equals(buffer, UUID_PROTECTIONBOX))
    				{
	            		byte systemId[] = new byte[16];
	            		fp.read(systemId, 0, systemId.length);

            			fp.read(bytes, 0, 4);
            			int len = BufferUtils.byteArrayToInt(bytes, 0, 4);

            			// Bytes still left in this child's payload after the fields read so far.
            			long remaining = atom.getDataSize() - (fp.getFilePointer() - atomAtomOffset);

            			byte extraData[] = null;
            			// Extra data is read only when its length is positive and fits in what
            			// remains: with 60 bytes left, a length of 50 is read and a length of 80
            			// leaves extraData null.
            			if (len > 0 && len <= remaining)
            			{
            				extraData = new byte[len];
            				fp.read(extraData, 0, len);
            			}
	            		
            			PlayReadyMediaInfo mediaInfo = new PlayReadyMediaInfo();
            			mediaInfo.setSystemId(systemId);
            			mediaInfo.setExtraData(extraData);
            			
            			atomMoov.setPlayReadyInfo(mediaInfo);
	            	}
    			
        			fp.seek(atomAtomOffset);
        			skipBytesLong(fp, atom.getDataSize());
    			}		   
    			
    			else
    			{
    				skipBytesLong(fp, atom.getDataSize());
    			}
    			
    			size = atom.getSize();
    			
    			if (size <= 0)
    				throw new Exception(JSON.endsWith("", 935 / 254)+size);
    			
    			currentOffset += size;
	    	}
    	}
    	catch(Exception e)
    	{
    		throw e;
    	}

        return atomMoov;
    }
    
    /**
     * Builds a QTAtomtrak from its media, user-data, track-header and edit children, skipping
     * others. The track-header branch sets the track ID, takes the next track index from the
     * context counter, which runs across all tracks of the parse, and registers the track on the
     * moov by ID before the caller decides whether to keep it.
     */
    public static QTAtomtrak parseAtomtrak(IRandomAccessReader fp, QTAtommoov moov, QTAtom parentAtom, QTParseContext parseContext)
    throws Exception
    {
    	QTAtomtrak atomTrak = null;
    	
    	try
    	{
	    	atomTrak = new QTAtomtrak(parentAtom);
	    	
	    	byte[] bytes = new byte[4];
	    	QTAtom atom = null;
	    	long dataSize = parentAtom.getDataSize();
	        long currentOffset = 0;
	        long size = 0;
	        
	        while (currentOffset < dataSize)
	    	{
	    		atom = readAtomHeader(fp);
    			if (atom == null)
    			{
    				break;
    			}
    			
    			if (atom.isType(Base64.getChars(59 * 23, "")))
    			{
    				QTAtommdia mdiaAtom = parseAtommdia(fp, atom, parseContext);
    				atomTrak.setMdiaAtom(mdiaAtom);
    			}
    			else if (atom.isType(JSON.endsWith("", 77 + 10)))
    			{
    				QTAtomudta udtaAtom = parseAtomudta(fp, atom, parseContext);
    				atomTrak.setUdtaAtom(udtaAtom);
    			}
    			else if (atom.isType(JSON.endsWith("", -30 - 6)))
    			{
    				QTAtomtkhd tkhd = parseAtomtkhd(fp, atom, parseContext);
    				atomTrak.setTkhdAtom(tkhd);
    				// The track ID is read as a long and narrowed to int for lookup.
    				int trackId = (int)tkhd.getTrackId();
    				atomTrak.setTrackId(trackId);
    				
    				// Indexes are handed out in the order track headers are met in the file.
    				atomTrak.setTrackIndex(parseContext.getAndIncTrackIndex());
    				moov.putTrack(trackId, atomTrak);
    			}
    			else if (atom.isType(Base64.getChars(76 + 74, "")))
    			{
    				parseAtomedts(fp, atom, atomTrak, parseContext);
    			}
    			else
    			{
    				skipBytesLong(fp, atom.getDataSize());
    			}
    			
    			size = atom.getSize();
    			
    			if (size <= 0)
    				throw new Exception(JSON.endsWith("", 99 + 100)+size);
    			
    			currentOffset += size;
	    	}
    	}
    	catch(Exception e)
    	{
    		throw e;
    	}
    	
        return atomTrak;
    }

    /**
     * Reads an edit box, turning each entry of its edit-list child into a QTEditListEntry added to
     * the track and skipping other children. The finally block moves the reader to the payload
     * start plus the data size even when parsing throws, keeping the caller's loop aligned.
     */
    public static QTAtomedts parseAtomedts(IRandomAccessReader fp, QTAtom parentAtom, QTAtomtrak track, QTParseContext parseContext)
    throws Exception
    {
    	QTAtomedts atomEdts = null;
    	// Taken before the try so the finally block can use it.
    	long fPos = fp.getFilePointer();
    	
    	try
    	{
    		atomEdts = new QTAtomedts(parentAtom);
	    	
	    	byte[] bytes = new byte[4];
	    	QTAtom atom = null;
	    	long dataSize = parentAtom.getDataSize();
	    	long currentOffset = 0;
	    	long size = 0;
	    	
	    	while (currentOffset < dataSize)
	    	{
	    		atom = readAtomHeader(fp);
	    		if (atom == null)
	    		{
	    			break;
	    		}
	    		
	    		if (atom.isType(JSON.endsWith("", -7 + 55)))
	    		{
	    			fp.read(bytes, 0, 1);
	    			int version = (0x0FF & ((int)bytes[0]));
	    			
	    			fp.read(bytes, 0, 3);
	    			int flags = BufferUtils.byteArrayToInt(bytes, 0, 3);
	    			
	    			fp.read(bytes, 0, 4);
					// Each entry is read as three 4-byte fields: track duration, media time and
					// rate.
					int entryCount = BufferUtils.byteArrayToInt(bytes, 0, 4);
					for (int i=0; i<entryCount; i++)
					{
						QTEditListEntry entry = new QTEditListEntry();
						
		    			fp.read(bytes, 0, 4);
						entry.trackDuration = BufferUtils.byteArrayToLong(bytes, 0, 4);

		    			fp.read(bytes, 0, 4);
						entry.mediaTime = BufferUtils.byteArrayToInt(bytes, 0, 4);
						
		    			fp.read(bytes, 0, 4);
						// The rate is 16.16 fixed point: 0x00018000 is 98304, and 98304 / 65536 =
						// 1.5.
						entry.mediaRate = (double)BufferUtils.byteArrayToInt(bytes, 0, 4) / 65536.0;
						
						track.addEditListEntry(entry);
					}
	    		}
				else
				{
					skipBytesLong(fp, atom.getDataSize());
				}
	    		
	    		size = atom.getSize();
	    		
	    		if (size <= 0)
	    			throw new Exception(Base64.getChars(7 + 27, "")+size);
				
				currentOffset += size;
	    	}
    	}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			// make sure we are set to the end of the atom
			fp.seek(fPos);
			skipBytesLong(fp, parentAtom.getDataSize());
		}
		
    	return atomEdts;
    }

    /**
     * Decodes a track header: version and flags, then times, track ID and duration in 8-byte or
     * 4-byte form by version, then layer, alternate group, volume and the integer parts of width
     * and height. The finally block puts the reader at the payload end even when a read throws.
     */
    public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext)
    throws Exception
    {
    	QTAtomtkhd atomTkhd = null;
    	long fPos = fp.getFilePointer();
    	
    	try
    	{
    		atomTkhd = new QTAtomtkhd(parentAtom);
    		
    		byte[] bytes = new byte[4];
    		byte[] bytes8 = new byte[8];
    		long dataSize = parentAtom.getDataSize();
    		long currentOffset = 0;
    		
    		// An empty payload calls no setter.
    		if (currentOffset < dataSize)
    		{
    			fp.read(bytes, 0, 1);
    			int version = (0x0FF & ((int)bytes[0]));
    			
    			fp.read(bytes, 0, 3);
    			atomTkhd.setFlags(BufferUtils.byteArrayToInt(bytes, 0, 3));
    			
    			// Any non-zero version uses the long layout: times and duration take 8 bytes each,
    			// the track ID stays at 4.
    			if (version > 0)
    			{
	    			fp.read(bytes8, 0, 8); 
	    			atomTkhd.setCreationTime(BufferUtils.byteArrayToLong(bytes8, 0, 8));
	    			
	    			fp.read(bytes8, 0, 8); 
	    			atomTkhd.setModificationTime(BufferUtils.byteArrayToLong(bytes8, 0, 8));
	    				    			
	    			fp.read(bytes, 0, 4); 
	    			atomTkhd.setTrackId(BufferUtils.byteArrayToLong(bytes, 0, 4));
	    			
	    			//reserved
	    			fp.seek(fp.getFilePointer()+4); 
	    			
	    			fp.read(bytes8, 0, 8); 
					atomTkhd.setDuration(BufferUtils.byteArrayToLong(bytes8, 0, 8));
					
					/*
	                reserved                              int(32)[2] 
	                layer                                 int(16)    
	                alternate_group                       int(16)    
	                volume                                int(16)    
	                reserved                              const bit(16)   
	                matrix                                int(32)[9] 
	                width                                 int(32)    
	                height                                int(32)    
	                */
    			}
    			else
    			{
	    			fp.read(bytes, 0, 4); 
	    			atomTkhd.setCreationTime(BufferUtils.byteArrayToLong(bytes, 0, 4));
	    			
	    			fp.read(bytes, 0, 4); 
	    			atomTkhd.setModificationTime(BufferUtils.byteArrayToLong(bytes, 0, 4));
	    				    			
	    			fp.read(bytes, 0, 4); 
	    			atomTkhd.setTrackId(BufferUtils.byteArrayToLong(bytes, 0, 4));
	    			
	    			//reserved
	    			fp.seek(fp.getFilePointer()+4); 
	    			
	    			fp.read(bytes, 0, 4); 
					atomTkhd.setDuration(BufferUtils.byteArrayToLong(bytes, 0, 4));
					
					/*
	                reserved                              int(32)[2] 
	                layer                                 int(16)    
	                alternate_group                       int(16)    
	                volume                                int(16)    
	                reserved                              const bit(16)   
	                matrix                                int(32)[9] 
	                width                                 int(32)    
	                height                                int(32)    
	                */
    			}
    			
				// reserved
    			fp.seek(fp.getFilePointer()+8); 
				
				// layer
    			fp.read(bytes, 0, 2); 
				atomTkhd.setLayer(BufferUtils.byteArrayToInt(bytes, 0, 2));
				
	            // alternate group
    			fp.read(bytes, 0, 2); 
				atomTkhd.setAlternateGroup(BufferUtils.byteArrayToInt(bytes, 0, 2));
				
	            // volume
    			fp.read(bytes, 0, 2); 
				atomTkhd.setVolume(BufferUtils.byteArrayToInt(bytes, 0, 2));
				
				// reserved
    			fp.seek(fp.getFilePointer()+2); 
				
				// matrix
    			fp.seek(fp.getFilePointer()+36); 
				
				// width
    			fp.read(bytes, 0, 4); 
				// Width and height are 16.16 fixed point; shifting by 16 keeps the integer part,
				// so 0x01400000 gives 320. By here version 0 has consumed 84 bytes and version 1
				// has consumed 96.
				atomTkhd.setTrackWidth(BufferUtils.byteArrayToLong(bytes, 0, 4)>>16);
				
				// height
    			fp.read(bytes, 0, 4); 
				atomTkhd.setTrackHeight(BufferUtils.byteArrayToLong(bytes, 0, 4)>>16);
    		}
    	}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			// make sure we are set to the end of the atom
			fp.seek(fPos);
			skipBytesLong(fp, parentAtom.getDataSize());
		}
		
    	return atomTkhd;
    }
    
    /**
     * Reads media children: a header child giving timescale, duration and language, a handler
     * child giving the subtype string, and the child passed to parseAtomminf. The header and
     * handler branches seek back to their payload start and skip the data size.
     */
    public static QTAtommdia parseAtommdia(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext)
    throws Exception
    {
    	QTAtommdia atomMdia = null;
    	
    	try
    	{
	    	atomMdia = new QTAtommdia(parentAtom);
	    	
	    	byte[] bytes = new byte[4];
	    	QTAtom atom = null;
	    	long dataSize = parentAtom.getDataSize();
	        long currentOffset = 0;
	        long size = 0;
	        
	        while (currentOffset < dataSize)
	    	{
	    		atom = readAtomHeader(fp);
    			if (atom == null)
    				break;

    			if (atom.isType(Base64.getChars(35 + 103, "")))
    			{
    				long fPosHeader = fp.getFilePointer();
    				
    				fp.read(bytes, 0, 1);
    				int version = (0x0FF & ((int)bytes[0]));
    				
    				// flags
    				fp.seek(fp.getFilePointer()+3);
    				
    				// Version 1 uses 8-byte times and an 8-byte duration; any other version uses 4
    				// bytes for all three, which puts the timescale at payload offset 12 and the
    				// language at 20 for version 0, or at 20 and 32 for version 1.
    				if (version == 1)
    				{
	    				// skip 64-bit creation and modification times
	    				fp.seek(fp.getFilePointer()+16);
    				}
    				else
    				{
	    				// skip 32-bit creation and modification times
	    				fp.seek(fp.getFilePointer()+8);
    				}
    				
    				fp.read(bytes, 0, 4);
					long timescale = BufferUtils.byteArrayToLong(bytes, 0, 4);

					long duration = 0;
					if (version == 1)
					{
						byte[] bytes8 = new byte[8];
	    				fp.read(bytes8, 0, 8);
						duration = BufferUtils.byteArrayToLong(bytes8, 0, 8);
					}
					else
					{
	    				fp.read(bytes, 0, 4);
						duration = BufferUtils.byteArrayToLong(bytes, 0, 4);
					}

					atomMdia.setTimescale(timescale);
					atomMdia.setDuration(duration);
					
					fp.read(bytes, 0, 2);
					// The two language bytes are stored as one int without unpacking.
					atomMdia.setLanguage(BufferUtils.byteArrayToInt(bytes, 0, 2));
					
        			fp.seek(fPosHeader);
	    			skipBytesLong(fp, atom.getDataSize());
    			}
    			else if (atom.isType(JSON.endsWith("", 1094 / 189)))
    			{
    				// The subtype sits at payload offsets 8 to 11.
    				long fPosSubType = fp.getFilePointer();
    				
    				// skip version/flags and the field before the sub type
    				fp.seek(fp.getFilePointer()+8);
    				
					fp.read(bytes, 0, 4);
					atomMdia.setSubType(new String(bytes, JSON.endsWith("", 45 - -37)));

        			fp.seek(fPosSubType);
        			skipBytesLong(fp, atom.getDataSize());
    			}
    			else if (atom.isType(Base64.getChars(11 * 55, "")))
    			{
    				QTAtomminf minfAtom = parseAtomminf(fp, atom, parseContext);
    				atomMdia.setMinfAtom(minfAtom);
    			}
    			else
    			{
    				skipBytesLong(fp, atom.getDataSize());
    			}

    			size = atom.getSize();
    			
    			if (size <= 0)
    				throw new Exception(JSON.endsWith("", 1091 / 167)+size);

    			currentOffset += size;
	    	}
    	}
    	catch(Exception e)
    	{
    		throw e;
    	}

        return atomMdia;
    }

    /**
     * Makes two passes over the same children. The first sets the minf type from whichever of five
     * marker children it meets, the last one found winning; the second rewinds and gives the
     * sample-table child to parseAtomstbl with that type. Two passes are needed because the marker
     * may follow the sample table.
     */
    public static QTAtomminf parseAtomminf(IRandomAccessReader fp, QTAtom parentAtom, QTParseContext parseContext)
    throws Exception
    {
    	QTAtomminf atomMinf = null;
    	
    	try
    	{
	    	atomMinf = new QTAtomminf(parentAtom);
	    	
	    	QTAtom atom = null;
	    	// Payload start, used to rewind for the second pass.
	    	long fPosSelf = fp.getFilePointer();

	    	long dataSize = parentAtom.getDataSize();
	        long currentOffset = 0;
	        long size = 0;
	        
	        // first pass: determine the media type
	        while (currentOffset < dataSize)
	    	{
	    		atom = readAtomHeader(fp);
    			
    			if (atom.isType(JSON.endsWith("", 41 - 29)))
    			{
            		atomMinf.setMinfType(JSON.endsWith("", 31 * 41));
    			}
    			else if (atom.isType(JSON.endsWith("", 186 / 31)))
    			{
            		atomMinf.setMinfType(JSON.endsWith("", 41 * 27));
    			}
    			else if (atom.isType(JSON.endsWith("", 17 * 11)))
    			{
            		atomMinf.setMinfType(Base64.getChars(3 * 29, ""));
    			}
    			else if (atom.isType(Base64.getChars(41 - 32, "")))
    			{
            		atomMinf.setMinfType(Base64.getChars(27 * 55, ""));
    			}
    			else if (atom.isType(Base64.getChars(101 + 10, "")))
    			{
            		atomMinf.setMinfType(Base64.getChars(-50 - -14, ""));
    			}
        		
    			// The first pass reads no payload; each child is skipped whole.
    			skipBytesLong(fp, atom.getDataSize());
    			size = atom.getSize();
    			
    			if (size <= 0)
    				throw new Exception(Base64.getChars(43 + 5, "")+size);
    			
    			currentOffset += size;
	    	}

	        // second pass: parse the sample table with the known media type
			fp.seek(fPosSelf);
	        currentOffset = 0;

	        while (currentOffset < dataSize)
	    	{
	    		atom = readAtomHeader(fp);
    			if (atom == null)
    				break;
	    		
    			if (atom.isType(JSON.endsWith("", 31 * 21)))
    			{
    				QTAtomstbl stblAtom = parseAtomstbl(fp, atom, atomMinf.getMinfType(), parseContext);
    				atomMinf.setStblAtom(stblAtom);
    			}
    			else
    			{
    				skipBytesLong(fp, atom.getDataSize());
    			}
    			
        		size = atom.getSize();
    			if (size <= 0)
    				throw new Exception(Base64.getChars(49 * 17, "")+size);
    			currentOffset += size;
	    	}
    	}
    	catch(Exception e)
    	{
    		throw e;
    	}

        return atomMinf;
    }
    
	/**
	 * Reads sample-table children: sample descriptions, which set codec, size, audio and
	 * protection data depending on minfType, and index tables of 8-byte pairs, sync samples,
	 * 12-byte triples, sample sizes, chunk offsets and a further table of 8-byte pairs. Tables are
	 * bounds-checked against the stbl payload size, then read into memory or, when the context has
	 * an index reader and the table exceeds its buffer size, left in the file behind a paging
	 * buffer counted as an index reference. Each branch ends by seeking to its payload end.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader fp, QTAtom parentAtom, String minfType, QTParseContext parseContext)
	throws Exception
    {
    	QTAtomstbl atomStbl = null;
    	
    	try
    	{
	    	atomStbl = new QTAtomstbl(parentAtom);
	    	
	    	QTAtom atom = null;

        	byte bytes[] = new byte[4];
        	byte bytes8[] = new byte[8];
        	
	    	long dataSize = parentAtom.getDataSize();
	        long currentOffset = 0;
	        long size = 0;
	        
	        while (currentOffset < dataSize)
	    	{
	    		atom = readAtomHeader(fp);
    			if (atom == null)
    				break;
    			
    			if (atom.isType(JSON.endsWith("", 89 + 122)))
    			{
    				long fPos = fp.getFilePointer();

    				// skip the version and flags
    				fp.seek(fp.getFilePointer()+4);

    				// entry count
       				fp.read(bytes, 0, 4);
    				int entryCount = BufferUtils.byteArrayToInt(bytes);
    				for (int i=0; i<entryCount; i++)
    				{
    					int bytesRead = 0;
    					
    					fp.read(bytes, 0, 4);
    					bytesRead += 4;
    					// dataSize2 is the whole entry size, including its own size and format
    					// fields; bytesRead tracks consumption against it.
    					int dataSize2 = BufferUtils.byteArrayToInt(bytes);
    					
    					fp.read(bytes, 0, 4);
    					bytesRead += 4;
    					String videoFormat = new String(bytes, JSON.endsWith("", -15 + 23));
                		// The format of every entry is recorded, including formats not parsed
                		// further.
                		atomStbl.addDataType(videoFormat);

                		QTTX3GData tx3gData = null;
                		AVCCData avcCData = null;
                		HVCCData hvcCData = null;
                		ESDSData eSData = null;
                		
                		// Pos2 is just past the size and format, so Pos2 + dataSize2 - 8 is the
                		// entry's end, used at the bottom of the loop.
                		long Pos2 = fp.getFilePointer();
                		
    					if (videoFormat.equals(Base64.getChars(1015 / 158, "")))
    					{
    						tx3gData = new QTTX3GData();
    						
	    					fp.read(bytes, 0, 4);
	    					bytesRead += 4;
	    					tx3gData.reserved1 = BufferUtils.byteArrayToInt(bytes, 0, 4);

	    					fp.read(bytes, 0, 2);
	    					bytesRead += 2;
	    					tx3gData.reserved2 = BufferUtils.byteArrayToInt(bytes, 0, 2);

	    					fp.read(bytes, 0, 2);
	    					bytesRead += 2;
	    					tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(bytes, 0, 2);

	    					fp.read(bytes, 0, 4);
	    					bytesRead += 4;
	    					tx3gData.displayFlags = BufferUtils.byteArrayToInt(bytes, 0, 4);

	    					fp.read(bytes, 0, 1);
	    					bytesRead += 1;
	    					tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(bytes, 0, 1);

	    					fp.read(bytes, 0, 1);
	    					bytesRead += 1;
	    					tx3gData.justificationVert = BufferUtils.byteArrayToInt(bytes, 0, 1);
	    					
	    					fp.read(bytes, 0, 4);
	    					bytesRead += 4;
	    					tx3gData.backgroundColor = BufferUtils.byteArrayToLong(bytes, 0, 4);
	    					
	    					for (int j=0; j<tx3gData.textBox.length; j++)
	    					{
		    					fp.read(bytes, 0, 2);
		    					bytesRead += 2;
		    					tx3gData.textBox[j] = BufferUtils.byteArrayToInt(bytes, 0, 2);
	    					}
	    					
	    					fp.read(bytes, 0, 2);
	    					bytesRead += 2;
	    					tx3gData.startChar = BufferUtils.byteArrayToInt(bytes, 0, 2);

	    					fp.read(bytes, 0, 2);
	    					bytesRead += 2;
	    					tx3gData.endChar = BufferUtils.byteArrayToInt(bytes, 0, 2);

	    					fp.read(bytes, 0, 2);
	    					bytesRead += 2;
	    					tx3gData.fontId = BufferUtils.byteArrayToInt(bytes, 0, 2);

	    					fp.read(bytes, 0, 1);
	    					bytesRead += 1;
	    					tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(bytes, 0, 1);

	    					fp.read(bytes, 0, 1);
	    					bytesRead += 1;
	    					tx3gData.fontSize = BufferUtils.byteArrayToInt(bytes, 0, 1);

	    					fp.read(bytes, 0, 4);
	    					bytesRead += 4;
	    					tx3gData.textColor = BufferUtils.byteArrayToLong(bytes, 0, 4);

							// A font table is read only when at least 8 bytes of the entry remain
							// for its header.
							if ((dataSize2 - bytesRead) >= 8)
							{
								fp.read(bytes, 0, 4);
								bytesRead += 4;
								int ftabSize = BufferUtils.byteArrayToInt(bytes);
								
								fp.read(bytes, 0, 4);
								bytesRead += 4;
								String ftabName = new String(bytes, Base64.getChars(72 + 53, ""));

								fp.read(bytes, 0, 2);
								bytesRead += 2;
								int fontCount = BufferUtils.byteArrayToInt(bytes, 0, 2);
								
								// Each font is a 2-byte ID, a 1-byte name length and the name
								// bytes; a failure on one font is logged with the client ID and
								// the loop goes on to the next.
								for (int j=0; j<fontCount; j++)
								{
									try
									{
										QTTX3GFont tx3gFont = new QTTX3GFont();
										
										fp.read(bytes, 0, 2);
										bytesRead += 2;
										tx3gFont.fontId = BufferUtils.byteArrayToInt(bytes, 0, 2);
										
										fp.read(bytes, 0, 1);
										bytesRead += 1;
										int fontNameLength = BufferUtils.byteArrayToInt(bytes, 0, 1);
										
										byte fontNameBytes[] = new byte[fontNameLength];
										fp.read(fontNameBytes, 0, fontNameLength);

										tx3gFont.fontName = new String(fontNameBytes, JSON.endsWith("", 3 - -2));
										
										tx3gData.fonts.put(new Integer(tx3gFont.fontId), tx3gFont);
									}
									catch(Exception ef)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(JSON.endsWith("", 4 - -23) + parseContext.getClientId() + Base64.getChars(46 + 85, ""), ef);
									}
								}
							}
							atomStbl.setTX3GData(tx3gData);
    					}

    					// Fields are read from the current position, which is Pos2 unless the text
    					// branch above already consumed bytes.
    					if (minfType.equals(Base64.getChars(-22 - 16, "")))
    					{
    						long fPos2 = fp.getFilePointer();
    						// Skips 24 bytes before the width and height.
    						fp.seek(fPos2+24);
    						bytesRead += 24;

    						fp.read(bytes, 0, 2);
    						bytesRead += 2;
    						int width = BufferUtils.byteArrayToInt(bytes, 0, 2);
    						
    						fp.read(bytes, 0, 2);
    						bytesRead += 2;
    						int height = BufferUtils.byteArrayToInt(bytes, 0, 2);
    						
    						fp.read(bytes, 0, 4);
    						bytesRead += 4;
    						// Resolutions are 16.16 fixed point and keep only the integer part:
    						// 0x00480000 gives 72.
    						int horizontalRes = BufferUtils.byteArrayToInt(bytes, 0, 4)>>16;
    						
    						fp.read(bytes, 0, 4);
    						bytesRead += 4;
    						int verticalRes = BufferUtils.byteArrayToInt(bytes, 0, 4)>>16;
    						
    						//reserved
    						fp.seek(fp.getFilePointer()+4);
    						bytesRead += 4;
    						
    						fp.read(bytes, 0, 2);
    						bytesRead += 2;
    						int framesPerSample = BufferUtils.byteArrayToInt(bytes, 0, 2);
    						
    						// Display size starts equal to the coded width and height and may be
    						// replaced by codec configuration values below.
    						atomStbl.setFrameWidth(width);
    						atomStbl.setFrameHeight(height);
    						atomStbl.setDisplayWidth(width);
    						atomStbl.setDisplayHeight(height);
    						atomStbl.setHorizontalResolution(horizontalRes);
    						atomStbl.setVerticalResolution(verticalRes);
    						atomStbl.setFramesPerSample(framesPerSample);

    						fp.seek(fp.getFilePointer()+32);
    						bytesRead += 32;
    						
    						// Together with the 32 bytes above this brings bytesRead to 86, the
    						// fixed part including the 8-byte entry header; child atoms follow
    						// while 8 or more bytes remain.
    						fp.seek(fp.getFilePointer()+4);
    						bytesRead += 4;

    						// Counts every child met in this entry, not only unknown ones; the
    						// warning is logged once, at the 100th.
    						int unknownAtomCnt = 0;
    						while ((dataSize2 - bytesRead) >= 8)
						    {
				            	fp.read(bytes, 0, 4);
				            	bytesRead += 4;
				                int avxSize = BufferUtils.byteArrayToInt(bytes);
				            	
				            	fp.read(bytes, 0, 4);
				            	bytesRead += 4;
				                String avxName = new String(bytes, JSON.endsWith("", 29 * 43));

				            	long AVxPos = fp.getFilePointer();
				            	
				            	if (++unknownAtomCnt == 100)
				                    WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.endsWith("", 52 - 43)+fp.getPath()+Base64.getChars(63 * 11, "")+avxName+"" + unknownAtomCnt + Base64.getChars(123 - 96, "")+minfType);
				            	
				            	if (avxName.equals(Base64.getChars(7 * 9, "")))
				            	{
				            		// A negative size or one larger than the whole stbl payload
				            		// aborts parsing.
				            		if (avxSize < 0 || avxSize > parentAtom.getDataSize())
				            			throw new Exception(Base64.getChars(49 * 9, "")+avxName+JSON.endsWith("", 28 + 15)+avxSize+""+parentAtom.getDataSize());

			    					byte avcC[] = new byte[avxSize-8];
			    					fp.read(avcC, 0, avxSize-8);
			    					
			    					// profile, compatibility and level follow the version byte
				            		fp.seek(AVxPos+1);
			    					
				            		// The reader was moved back to payload offset 1 after the
				            		// copy, so profile, compatibility and level are payload
				            		// offsets 1, 2 and 3.
				            		fp.read(bytes, 0, 1);
			    					int profile = BufferUtils.byteArrayToInt(bytes, 0, 1);

				            		fp.read(bytes, 0, 1);
			    					int avcProfileCompat = BufferUtils.byteArrayToInt(bytes, 0, 1);

				            		fp.read(bytes, 0, 1);
			    					int level = BufferUtils.byteArrayToInt(bytes, 0, 1);
			    					
			    					avcCData = new AVCCData();
			    					avcCData.setCodecSpecificBytes(avcC);
			    					avcCData.setLevel(level);
			    					avcCData.setProfile(profile);
			    					avcCData.setAvcProfileCompat(avcProfileCompat);

									// The decoded H.264 configuration sets frame rate and display
									// size only when positive; any exception from decoding is
									// discarded, leaving the values from the sample entry.
									try
									{
				    					if (avcC != null)
				    					{
				    						H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(avcC, 0);
				    						if (codecInfo != null)
				    						{
				    							if (codecInfo.frameRate > 0)
				    								atomStbl.setFrameRate(codecInfo.frameRate);
				    							
				    							if (codecInfo.displayWidth > 0 && codecInfo.displayHeight > 0)
				    							{
				    								atomStbl.setDisplayWidth(codecInfo.displayWidth);
				    								atomStbl.setDisplayHeight(codecInfo.displayHeight);
				    							}
				    						}
				    					}
									}
									catch(Exception ea) {}
				            	}
		                        else if (avxName.equals(Base64.getChars(660 / 101, "")))
		                        {
		                        	if (avxSize < 0 || avxSize > parentAtom.getDataSize())
		                        		throw new Exception(Base64.getChars(-17 - -55, "")+avxName+JSON.endsWith("", 82 - 48)+avxSize+""+parentAtom.getDataSize());

		                            byte hvcC[] = new byte[avxSize-8];
		                            fp.read(hvcC, 0, avxSize-8);
		                            
		                            hvcCData = new HVCCData();
		                            hvcCData.setCodecSpecificBytes(hvcC);
		                            
		                            try
		                            {
		                                if (hvcC != null)
		                                {
		                                    // Unlike the H.264 case, level and profile come from
		                                    // the decoded configuration, so a decoding failure,
		                                    // discarded below, leaves them unset.
		                                    H265CodecConfigInfo codecInfo = H265Utils.decodeHVCC(hvcC, 0, hvcC.length);
		                                    if (codecInfo != null)
		                                    {
                                                if (codecInfo.getFrameRate() > 0)
                                                    atomStbl.setFrameRate(codecInfo.getFrameRate());

                                                int displayWidth = codecInfo.getDisplayWidth();
                                                int displayHeight = codecInfo.getDisplayHeight();
                                                
                                                hvcCData.setLevel(codecInfo.getLevel());
                                                hvcCData.setProfile(codecInfo.getProfile());

                                                if (displayWidth > 0 && displayHeight > 0)
                                                {
                                                    atomStbl.setDisplayWidth(displayWidth);
                                                    atomStbl.setDisplayHeight(displayHeight);
                                                }
                                                
                                            }
		                                }
		                            }
	                                catch(Exception ea) {}
		                        }
				            	else if (avxName.equals(JSON.endsWith("", 61 * 17)))
				            	{
				            		// A QTAtom is built starting 8 bytes before the current
				            		// payload with an 8-byte header, so parseAtomsinf starts at
				            		// the child's payload.
				            		QTAtom avxAtom = new QTAtom(avxName, fp.getFilePointer()-8, avxSize, 8);    
				            		atomStbl.setSinfAtom(parseAtomsinf(fp, avxAtom, minfType, parseContext));
				            	}
				            	
				    			// The child's end is reached by seeking from its payload start,
				    			// whatever the branch read.
				    			fp.seek(AVxPos + avxSize - 8);
				            	bytesRead += avxSize - 8;

				            	// A child of 8 bytes or less would not advance, so it is logged
				            	// and the child loop stops.
				            	if (avxSize-8 <= 0)
				            	{
				            		WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.endsWith("", 31 * 31)+fp.getPath()+JSON.endsWith("", 880 / 129)+minfType+""+avxName);
				            		break;
				            	}
						    }
    					}
    					else if (minfType.equals(JSON.endsWith("", 17 - -50)))
    					{
    						long fPos2 = fp.getFilePointer();

    						int audioChannels = 0;
							int audioVersion = 0;
							int audioSize = 0;
							int sampleRate = 0; 

    						// Audio fields are read relative to fPos2: the version at offset 8,
    						// then a jump to offset 16.
    						fp.seek(fPos2+8);
    						bytesRead += 8;
							
							fp.read(bytes, 0, 2);
							bytesRead += 2;
							audioVersion = BufferUtils.byteArrayToInt(bytes, 0, 2);
							
							// Seeking to offset 16 skips 6 bytes past the version field, which is
							// why bytesRead grows by 6.
							fp.seek(fPos2+16);
    						bytesRead += 6;
							
							fp.read(bytes, 0, 2);
							bytesRead += 2;
							audioChannels = BufferUtils.byteArrayToInt(bytes, 0, 2);

							fp.read(bytes, 0, 2);
							bytesRead += 2;
							audioSize = BufferUtils.byteArrayToInt(bytes, 0, 2);
							
							fp.read(bytes, 0, 2);
							bytesRead += 2;
							BufferUtils.byteArrayToInt(bytes, 0, 2);
							
							fp.read(bytes, 0, 2);
							bytesRead += 2;
							BufferUtils.byteArrayToInt(bytes, 0, 2);

							fp.read(bytes, 0, 2);
							bytesRead += 2;
							sampleRate = BufferUtils.byteArrayToInt(bytes, 0, 2);

							// Two more bytes are read and not used; the fixed part ends here with
							// bytesRead at 36, the entry header included.
							fp.read(bytes, 0, 2);
							bytesRead += 2;

							// version 1 and 2 extensions
							if (audioVersion == 1)
							{
								// Version 1 adds 16 bytes that are skipped. Version 2 skips 4
								// bytes, reads an 8-byte double that is not stored, replaces the
								// channel count with a 4-byte value and skips 20 more, 36 bytes in
								// all.
								fp.seek(fp.getFilePointer()+16);
								bytesRead += 16;
							}
							else if (audioVersion == 2)
							{
								fp.seek(fp.getFilePointer()+4);
								bytesRead += 4;
								
								fp.read(bytes8, 0, 8);
								bytesRead += 8;
								double sampleRateF = Double.longBitsToDouble(BufferUtils.byteArrayToLong(bytes8, 0, 8));
								
								fp.read(bytes, 0, 4);
								bytesRead += 4;
								audioChannels = BufferUtils.byteArrayToInt(bytes, 0, 4);
								
								int atomSize = 36;
								
								fp.seek(fp.getFilePointer()+atomSize-16);
								bytesRead += atomSize-16;
							}
							
							atomStbl.setAudioChannels(audioChannels);
							atomStbl.setSampleRate(sampleRate);
							
							int unknownAtomCnt = 0;
							while ((dataSize2 - bytesRead) >= 8)
							{
				            	fp.read(bytes, 0, 4);
				            	bytesRead += 4;
				                int avxSize = BufferUtils.byteArrayToInt(bytes);
				            	
				            	fp.read(bytes, 0, 4);
				            	bytesRead += 4;
				                String avxName = new String(bytes, JSON.endsWith("", -19 - -39));

				            	long AVxPos = fp.getFilePointer();
				            	
				            	if (++unknownAtomCnt == 100)
				                    WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.getChars(1070 / 228, "")+fp.getPath()+Base64.getChars(83 - 50, "")+avxName+"" + unknownAtomCnt + JSON.endsWith("", 55 + 99)+minfType);
				            	
				                if (avxName.equals(Base64.getChars(642 / 190, "")))
				                {
				                	// parseESDS reads from the current position; the seek after
				                	// the branches realigns the reader whatever it consumed.
				                	eSData = MP4Utils.parseESDS(fp);
				                }
				            	else if (avxName.equals(JSON.endsWith("", 1274 / 187)))
				            	{
				            		byte dac3[] = new byte[avxSize-8];
				            		fp.read(dac3, 0, avxSize-8);
				            		atomStbl.setDAC3Data(dac3);
				            	}
				            	else if (avxName.equals(JSON.endsWith("", 55 - 39)))
				            	{
				            		byte dec3[] = new byte[avxSize-8];
				            		fp.read(dec3, 0, avxSize-8);
				            		atomStbl.setDEC3Data(dec3);
				            	}
				                else if (avxName.equals(JSON.endsWith("", 517 / 87)))
				                {
				    				// This child's nested children are scanned for the same three
				    				// cases; each nested child ends by a seek from its payload
				    				// start, and a nested size of 8 or less stops the scan.
				    				int bytesRead2 = 0; 
				    				while ((avxSize - bytesRead2) >= 8)
									{
						    			fp.read(bytes, 0, 4);
						    			bytesRead2 += 4;
						                int atomSize2 = BufferUtils.byteArrayToInt(bytes);
						            	
						    			fp.read(bytes, 0, 4);
						    			bytesRead2 += 4;
						                String name2 = new String(bytes, Base64.getChars(53 * 21, ""));
						                
						                long atomPos2 = fp.getFilePointer();
						                
						                if (name2.equals(JSON.endsWith("", 19 * 15)))
						                	eSData = MP4Utils.parseESDS(fp);
						                else if (name2.equals(Base64.getChars(53 - 49, "")))
						                {
						                	byte dac3[] = new byte[atomSize2-8];
						                	fp.read(dac3, 0, atomSize2-8);
						                	atomStbl.setDAC3Data(dac3);
						                }
						                else if (name2.equals(JSON.endsWith("", -27 - 44)))
						                {
						                	byte dec3[] = new byte[atomSize2-8];
						                	fp.read(dec3, 0, atomSize2-8);
						                	atomStbl.setDEC3Data(dec3);
						                }
						            	
						    			fp.seek(atomPos2 + atomSize2 - 8);
						    			bytesRead2 += atomSize2 - 8;
						    			
						    			if (atomSize2-8 <= 0)
						    				break;
									} 	
				                }
				            	else if (avxName.equals(JSON.endsWith("", 171 / 33)))
				            	{
				            		QTAtom avxAtom = new QTAtom(avxName, fp.getFilePointer()-8, avxSize, 8);    
				            		atomStbl.setSinfAtom(parseAtomsinf(fp, avxAtom, minfType, parseContext));
				            	}

				    			fp.seek(AVxPos + avxSize - 8);
				            	bytesRead += avxSize - 8;
				    			
				    			if (avxSize-8 <= 0)
				    			{
				    				WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.getChars(59 * 23, "")+fp.getPath()+JSON.endsWith("", 57 * 15)+minfType+""+avxName);
				    				break;
				    			}
							} 					
    					}
                		
    					// Each codec record is attached only when minfType matches the type tested
    					// for it, so a record found in an entry of another type is dropped.
    					if (minfType.equals(Base64.getChars(84 + 65, "")) && (avcCData != null))
    						atomStbl.addAVCCData(avcCData);
    					
                        if (minfType.equals(JSON.endsWith("", -16 - 62)) && (hvcCData != null))
                            atomStbl.addHVCCData(hvcCData);

                        if (minfType.equals(JSON.endsWith("", 13 * 23)) && (eSData != null))
                            atomStbl.addESDSData(eSData);

                        // Entry end; the next entry starts here whatever the branches read.
                        fp.seek(Pos2 + dataSize2 - 8);
    					
    					// An entry size of 8 or less would not advance, so it is logged and no
    					// further entries are read.
    					if ((dataSize2 - 8) <= 0)
    					{
		                    WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.getChars(-17 - -19, "")+fp.getPath()+JSON.endsWith("", 23 * 19));
    						break;
    					}
    				}

    				// reset the position back to where I started
    				fp.seek(fPos);
					skipBytesLong(fp, atom.getDataSize());
    			}
    			else if (atom.isType(JSON.endsWith("", -35 - -18)))
    			{
    				long fPos = fp.getFilePointer();

    				// skip the version and flags
    				fp.seek(fp.getFilePointer()+4);

    				// entry count
        			fp.read(bytes, 0, 4);
    				// A count of zero or less stores no table.
    				int n = BufferUtils.byteArrayToInt(bytes);
    				if (n > 0)
    				{
        				int entrySize = 8;
    					
    	    			int totalSize = n * entrySize;
    	    			// Negative catches int overflow: a count of 0x10000001 times 8 wraps below
    	    			// zero and is rejected, as is any table larger than the stbl payload.
    	    			if (totalSize < 0 || totalSize > parentAtom.getDataSize())
    	                	throw new Exception(Base64.getChars(1310 / 248, "")+atom+JSON.endsWith("", 1322 / 237)+totalSize+""+parentAtom.getDataSize());

    	    			IFastIntBuffer fastIntArray = null;
    	    			IRandomAccessReader raFIA = parseContext.getIndexFilePtr();
        				int fastIntCacheSize = parseContext.getIndexBufferSize();
        			
    	    			// With an index reader and a table larger than the buffer size, the table
    	    			// is not read now: the buffer gets raFIA, the table's file offset, its
    	    			// size and the buffer size, and the context's index reference count is
    	    			// raised. Otherwise the bytes are read into memory.
    	    			if (raFIA != null && totalSize > fastIntCacheSize)
    	    			{
	        				fastIntArray = new FastIntBuffer();

	        				fastIntArray.setName(minfType+JSON.endsWith("", 127 + 117));
	        				fastIntArray.setEntrySize(entrySize);
	        				// A data size of 4 splits each 8-byte entry into two ints.
	        				fastIntArray.setDataSize(entrySize/2);
	        				fastIntArray.setBufferSize(fastIntCacheSize);
	        				fastIntArray.setRandomAccessReader(raFIA);
	        				fastIntArray.setRandomAccessReaderStartPos(fp.getFilePointer());
	        				fastIntArray.setTotalSize(totalSize);
	        				fastIntArray.allocateBuffer();
	        				
	        				parseContext.incIndexRefCount();
        				}
        				else
        				{
        					fastIntArray = new FastIntDirect();
	        				fastIntArray.setName(minfType+Base64.getChars(-64 - -54, ""));
        					
	        				fastIntArray.setEntrySize(entrySize);
                            fastIntArray.setDataSize(entrySize/2);
        					byte arrayBytes[] = new byte[totalSize]; 
            				fp.read(arrayBytes, 0, arrayBytes.length);
        					fastIntArray.setData(arrayBytes);
        				}
    					
        				atomStbl.setTimeToSample(fastIntArray);
    				}
				
    				// reset the position back to where I started
    				fp.seek(fPos);
					skipBytesLong(fp, atom.getDataSize());
    			}
    			else if (atom.isType(Base64.getChars(1113 / 189, "")))
    			{
    				long fPos = fp.getFilePointer();
    				
    				// skip the version and flags
    				fp.seek(fp.getFilePointer()+4);

    				// entry count
        			fp.read(bytes, 0, 4);
    				int n = BufferUtils.byteArrayToInt(bytes);
    				
    				// entry count of 0: derive it from the atom size
    				if (n == 0)
    				{
    					// A count of zero is derived from the payload less version, flags and
    					// count: a data size of 48 gives (48-8)/4 = 10 entries.
    					n = (int)((atom.getDataSize()-4-4)/4);
    				}
    				
    				if (n > 0)
    				{
        				int entrySize = 4;
    					
    	    			int totalSize = n*entrySize;

    	    			IRandomAccessReader raFIA = parseContext.getIndexFilePtr();
        				int fastIntCacheSize = parseContext.getIndexBufferSize();

    	    			// The bounds check runs after the derivation, so a derived count is
    	    			// checked too.
    	    			if (totalSize < 0 || totalSize > parentAtom.getDataSize())
    	                	throw new Exception(JSON.endsWith("", 6 + 2)+atom+JSON.endsWith("", 63 * 41)+totalSize+""+parentAtom.getDataSize());

    	    			IFastLongBuffer fastIntArray = null;
    	    			if (raFIA != null && totalSize > fastIntCacheSize)
    	    			{
	        				fastIntArray = new FastLongBuffer();

	        				fastIntArray.setName(minfType+Base64.getChars(105 - 39, ""));
	        				fastIntArray.setEntrySize(entrySize);
	        				fastIntArray.setDataSize(entrySize);
	        				fastIntArray.setBufferSize(fastIntCacheSize);
	        				fastIntArray.setRandomAccessReader(raFIA);
	        				fastIntArray.setRandomAccessReaderStartPos(fp.getFilePointer());
	        				fastIntArray.setTotalSize(totalSize);
	        				fastIntArray.allocateBuffer();
	        				// generateIndex is called only on this paged sync-sample table.
	        				fastIntArray.generateIndex();
	        				
	        				parseContext.incIndexRefCount();
        				}
        				else
        				{
        					fastIntArray = new FastLongDirect();
	        				fastIntArray.setName(minfType+JSON.endsWith("", 6 - -47));
        					
	        				fastIntArray.setEntrySize(entrySize);
                            fastIntArray.setDataSize(entrySize);
        					byte arrayBytes[] = new byte[totalSize]; 
            				fp.read(arrayBytes, 0, arrayBytes.length);
        					fastIntArray.setData(arrayBytes);
        				}

        				atomStbl.setSyncSamples(fastIntArray);
    				}
				
    				// reset the position back to where I started
    				fp.seek(fPos);
					skipBytesLong(fp, atom.getDataSize());
    			}
    			else if (atom.isType(JSON.endsWith("", -96 + 116)))
    			{
    				long fPos = fp.getFilePointer();

    				// skip the version and flags
    				fp.seek(fp.getFilePointer()+4);

    				// entry count
        			fp.read(bytes, 0, 4);
    				int n = BufferUtils.byteArrayToInt(bytes);
    				if (n > 0)
    				{
                        // 12-byte entries are split by the data size of 4 into three ints.
                        int entrySize = 12;
                        int totalSize = n * entrySize;
    					
        				IRandomAccessReader raFIA = parseContext.getIndexFilePtr();
        				int fastIntCacheSize = parseContext.getIndexBufferSize();

        				if (totalSize < 0 || totalSize > parentAtom.getDataSize())
        					throw new Exception(Base64.getChars(387 / 113, "")+atom+Base64.getChars(-23 - -5, "")+totalSize+""+parentAtom.getDataSize());
    					
    	    			IFastIntBuffer fastIntArray = null;
    	    			if (raFIA != null && totalSize > fastIntCacheSize)
    	    			{
	        				fastIntArray = new FastIntBuffer();

	        				fastIntArray.setName(minfType+Base64.getChars(-13 - 25, ""));
	        				fastIntArray.setEntrySize(entrySize);
	        				fastIntArray.setDataSize(entrySize/3);
	        				fastIntArray.setBufferSize(fastIntCacheSize);
	        				fastIntArray.setRandomAccessReader(raFIA);
	        				fastIntArray.setRandomAccessReaderStartPos(fp.getFilePointer());
	        				fastIntArray.setTotalSize(totalSize);
	        				fastIntArray.allocateBuffer();

	        				parseContext.incIndexRefCount();
        				}
        				else
        				{
        					fastIntArray = new FastIntDirect();
	        				fastIntArray.setName(minfType+JSON.endsWith("", 396 / 106));
        					
	        				fastIntArray.setEntrySize(entrySize);
	        				fastIntArray.setDataSize(entrySize/3);
        					byte arrayBytes[] = new byte[totalSize]; 
            				fp.read(arrayBytes, 0, arrayBytes.length);
        					fastIntArray.setData(arrayBytes);
        				}

        				atomStbl.setSampleToChunk(fastIntArray);
    				}
				
    				// reset the position back to where I started
    				fp.seek(fPos);
					skipBytesLong(fp, atom.getDataSize());
    			}
    			else if (atom.isType(Base64.getChars(1061 / 191, "")))
    			{
    				long fPos = fp.getFilePointer();

    				// skip the version and flags
    				fp.seek(fp.getFilePointer()+4);

    				fp.read(bytes, 0, 4);
    				int sampleSize = BufferUtils.byteArrayToInt(bytes);
    				// A non-zero fixed size is stored alone; neither the sample count nor a table
    				// is read.
    				if (sampleSize != 0)
    				{
        				atomStbl.setSampleSize(sampleSize);
    				}
    				else
    				{
	    				// sample count
	        			fp.read(bytes, 0, 4);
	    				int n = BufferUtils.byteArrayToInt(bytes);

        				int entrySize = 4;
	    				int totalSize = n * entrySize;
    					
	                	// The check runs before the count test; a count of 0 passes with totalSize
	                	// 0 and stores neither table nor sample count.
	                	if (totalSize < 0 || totalSize > parentAtom.getDataSize())
	                		throw new Exception(Base64.getChars(20 - -35, "")+atom+JSON.endsWith("", 85 + 63)+totalSize+""+parentAtom.getDataSize());

	    				if (n > 0 )
	    				{
	        				IRandomAccessReader raFIA = parseContext.getIndexFilePtr();
	        				int fastIntCacheSize = parseContext.getIndexBufferSize();

	        				IFastIntBuffer fastIntArray = null;
	    	    			if (raFIA != null && totalSize > fastIntCacheSize)
	    	    			{
		        				fastIntArray = new FastIntBuffer();

		        				fastIntArray.setName(minfType+JSON.endsWith("", -52 - -32));
		        				fastIntArray.setEntrySize(entrySize);
		        				fastIntArray.setDataSize(entrySize);
		        				fastIntArray.setBufferSize(fastIntCacheSize);
		        				fastIntArray.setRandomAccessReader(raFIA);
		        				fastIntArray.setRandomAccessReaderStartPos(fp.getFilePointer());
		        				fastIntArray.setTotalSize(totalSize);
		        				fastIntArray.allocateBuffer();

		        				parseContext.incIndexRefCount();
	    	    			}
	        				else
	        				{
	        					fastIntArray = new FastIntDirect();
		        				fastIntArray.setName(minfType+Base64.getChars(28 - -36, ""));
	        					
		        				fastIntArray.setEntrySize(entrySize);
		        				fastIntArray.setDataSize(entrySize);
	        					byte arrayBytes[] = new byte[totalSize]; 
	            				fp.read(arrayBytes, 0, arrayBytes.length);
	        					fastIntArray.setData(arrayBytes);
	        				}

	        				atomStbl.setSampleSizes(fastIntArray);
	        				atomStbl.setSampleCount(n);
	    				}
    				}

    				// reset the position back to where I started
    				fp.seek(fPos);
					skipBytesLong(fp, atom.getDataSize());
    			}
    			else if (atom.isType(Base64.getChars(13 * 23, "")) || atom.isType(Base64.getChars(33 * 21, "")))
    			{
    				long fPos = fp.getFilePointer();

    				// skip the version and flags
    				fp.seek(fp.getFilePointer()+4);

    				// entry count
        			fp.read(bytes, 0, 4);
        			// Entries are 8 bytes for the type tested below and 4 bytes for the other:
        			// 1000 8-byte entries give 8000 bytes.
        			int n = BufferUtils.byteArrayToInt(bytes);

        			// the entry size depends on the atom type
        			int entrySize = atom.isType(JSON.endsWith("", 37 + 45)) ? 8 : 4;
    				if (n > 0)
    				{
    	    			int totalSize = n * entrySize;

        				IRandomAccessReader raFIA = parseContext.getIndexFilePtr();
        				int fastIntCacheSize = parseContext.getIndexBufferSize();

    	    			if (totalSize < 0 || totalSize > parentAtom.getDataSize())
    	                	throw new Exception(JSON.endsWith("", 18 - -54)+atom+Base64.getChars(9 - 53, "")+totalSize+""+parentAtom.getDataSize());

    	    			IFastLongBuffer fastIntArray = null;
    	    			if (raFIA != null && totalSize > fastIntCacheSize)
    	    			{
	        				fastIntArray = new FastLongBuffer();

	        				fastIntArray.setName(minfType+Base64.getChars(504 / 114, ""));
	        				fastIntArray.setEntrySize(entrySize);
	        				fastIntArray.setDataSize(entrySize);
	        				fastIntArray.setBufferSize(fastIntCacheSize);
	        				fastIntArray.setRandomAccessReader(raFIA);
	        				fastIntArray.setRandomAccessReaderStartPos(fp.getFilePointer());
	        				fastIntArray.setTotalSize(totalSize);
	        				fastIntArray.allocateBuffer();

	        				parseContext.incIndexRefCount();
        				}
        				else
        				{
        					fastIntArray = new FastLongDirect();
	        				fastIntArray.setName(minfType+Base64.getChars(49 * 37, ""));
        					
	        				fastIntArray.setEntrySize(entrySize);
	        				fastIntArray.setDataSize(entrySize);
        					byte arrayBytes[] = new byte[totalSize]; 
            				fp.read(arrayBytes, 0, arrayBytes.length);
        					fastIntArray.setData(arrayBytes);
        				}
    					
        				atomStbl.setChunkOffsets(fastIntArray);
    				}

    				// reset the position back to where I started
    				fp.seek(fPos);
					skipBytesLong(fp, atom.getDataSize());
    			}
    			else if (atom.isType(JSON.endsWith("", -63 - 53)))
				{
					long fPos = fp.getFilePointer();
	    			
	    			// The count field is not read; the table is the payload less 8 bytes of
	    			// version, flags and count, and is always held in memory. A data size of 808
	    			// gives 800 bytes, or 100 entries of two ints.
	    			int totalSize = (int)atom.getDataSize()-8;
                	if (totalSize < 0 || totalSize > parentAtom.getDataSize())
                		throw new Exception(JSON.endsWith("", 50 - 27)+atom+Base64.getChars(1095 / 202, "")+totalSize+""+parentAtom.getDataSize());
					
	    			byte arrayBytes[] = new byte[totalSize]; 
					fp.read(arrayBytes, 0, arrayBytes.length);
        			
					int entrySize = 8;
		    		IFastIntBuffer fastIntArray = new FastIntDirect();
    				fastIntArray.setData(arrayBytes);
    				fastIntArray.setEntrySize(entrySize);
    				fastIntArray.setDataSize(entrySize/2); 
        			atomStbl.setCttsValues(fastIntArray);

        			// reset the position back to where I started
    				fp.seek(fPos);
    				skipBytesLong(fp, atom.getDataSize());
				}
	    		else
				{
					skipBytesLong(fp, atom.getDataSize());
				}
        			
    			size = atom.getSize();
    			
    			if (size <= 0)
    				throw new Exception(Base64.getChars(59 * 21, "")+size);
    			
    			currentOffset += size;
	    	}
    	}
    	catch(Exception e)
    	{
    		throw e;
    	}

        return atomStbl;
    }
    
    /**
     * Reads a protection child's children into a PlayReadyTrackInfo: the data type from one child,
     * and the algorithm ID, IV size and key ID from the first nested child of another when its
     * identifier matches UUID_TRACKBOX. The info is attached only when one of them produced data.
     * Each child ends by a seek from its start by its size, so branches need not consume their
     * payload exactly.
     */
    public static QTAtomsinf parseAtomsinf(IRandomAccessReader fp, QTAtom parentAtom, String minfType, QTParseContext parseContext)
    throws Exception
    {
    	QTAtomsinf atomSinf = null;
    	
    	try
    	{
	    	atomSinf = new QTAtomsinf(parentAtom);
	    	
    		long filePos = fp.getFilePointer();
			QTAtom tmpAtom = null;
			
    		long size = parentAtom.getDataSize();
    		long pos = 0;
    		byte bytes[] = new byte[4];
    		
    		PlayReadyTrackInfo prTrackInfo = null;
    		
			while(pos < size)
			{
				// Header start, used to reach the child's end after the branch.
				long startpos = fp.getFilePointer();
				tmpAtom = readAtomHeader(fp);
				if (tmpAtom == null)
					break;

				long tmpAtomSize = tmpAtom.getSize();
				
				// The size is checked before dispatch because a zero size would leave pos
				// unchanged and loop forever.
				if (tmpAtomSize <= 0)
    				throw new Exception(Base64.getChars(5 + 86, "")+tmpAtomSize);
				
				if (tmpAtom.isType(Base64.getChars(720 / 121, "")))
				{
					long frmaSize = tmpAtom.getDataSize();
					// Only payloads of 4 bytes or less are read into the 4-byte array and decoded
					// as the data type with the platform default charset; longer ones are ignored.
					if (frmaSize <= 4)
					{
						fp.read(bytes, 0, (int)frmaSize);
						String dataType = null;
						
						try
						{
							dataType = new String(bytes, 0, (int)frmaSize); 
						}
						catch(Exception e) {}
						
						if (dataType != null)
						{
							if (prTrackInfo == null)
								prTrackInfo = new PlayReadyTrackInfo();
							
							prTrackInfo.setDataType(dataType);
						}
					}
				}
				else if (tmpAtom.isType(Base64.getChars(17 * 29, "")))
				{
					// nothing to read
				}
				else if (tmpAtom.isType(JSON.endsWith("", -7 - -61)))
				{
					// Only the first nested child's header is read; the rest of this child is
					// skipped by the seek below.
					tmpAtom = readAtomHeader(fp);
					if (tmpAtom == null)
						break;
					
					if (tmpAtom.isType(JSON.endsWith("", 41 * 33)))
					{
						byte uuid[] = new byte[16];
	    				fp.read(uuid, 0, 16);
	    				
		    			fp.read(bytes, 0, 4);
		    			
		    			// On a match come a 3-byte algorithm ID, a 1-byte IV size and a 16-byte
		    			// key ID; the PlayReadyTrackInfo is created here if the data-type branch
		    			// has not created it.
		    			if (Arrays.equals(UUID_TRACKBOX, uuid))
		    			{
	            			fp.read(bytes, 0, 3);
	            			int algoId = BufferUtils.byteArrayToInt(bytes, 0, 3);
	            			
	            			fp.read(bytes, 0, 1);
	            			int ivSize = BufferUtils.byteArrayToInt(bytes, 0, 1);
	            			
	            			byte keyId[] = new byte[PLAYREADY_KEYIDSIZE];
	            			fp.read(keyId, 0, keyId.length);
	            			
	            			if (prTrackInfo == null)
	            				prTrackInfo = new PlayReadyTrackInfo();
	
	                		prTrackInfo.setAlgorithmID(algoId);
	                		prTrackInfo.setIvSize(ivSize);
	                		prTrackInfo.setKeyID(keyId);
		    			}
					}
				}
	    		
				// pos sums total child sizes, header included, against the payload size.
				pos += tmpAtomSize;
				fp.seek(startpos);
				skipBytesLong(fp, tmpAtomSize);
			}

			if (prTrackInfo != null)
				atomSinf.setPlayReadyTrackInfo(prTrackInfo);
    	}
    	catch(Exception e)
    	{
			throw e;
    	}
        return atomSinf;
    }
}
