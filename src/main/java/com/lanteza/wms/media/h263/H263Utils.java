/*
 * Reads and writes video picture headers through BitReader and BitWriter, in two layouts: the one
 * handled by encodeSorensonSparkHeader and decodeSorensonSparkHeader, and standard H.263. Each
 * encoder picks a format code from H263Frame width and height and writes fields in a fixed order,
 * and the matching decoder reads them back in that order into a new H263Frame. The decoders catch
 * every exception and return the frame filled only up to the point of failure. decodeH263Header
 * also follows the extended PLUSPTYPE path, using the tables below for picture size, pixel aspect
 * and macroblock address width.
 */
package com.lanteza.wms.media.h263;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.JSON;

public class H263Utils
{
	
	/**
	 * H263FRAMESIZES is indexed by the 3-bit source format (1 gives 128x96, 3 gives 352x288).
	 * PIXELASPECT is indexed by the 4-bit aspect code.
	 */
	public static final int[][] H263FRAMESIZES = {{0, 0}, {128, 96}, {176, 144}, {352, 288}, {704, 576}, {1408, 1152}};
	public static final int[][]  PIXELASPECT = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}};
	/**
	 * Each MBAMAX entry pairs with the MBAMAXLEN bit width at the same index, used to size the
	 * macroblock address field.
	 */
	public static final int[] MBAMAX = {47, 98, 395, 1583, 6335, 9215};
	public static final int[] MBAMAXLEN = {6, 7, 9, 11, 13, 14};

	
	public static H263Frame decodeH263Header(byte[] b, int offset, int length)
	{
		BitReader br = new BitReader(b, offset, length);
		return decodeH263Header(br);		
	}

	/**
	 * Writes a 17-bit start code of value 1, a 5-bit zero field, an 8-bit timestamp, a 3-bit
	 * format, optional explicit size, a 2-bit frame type, deblocking flag 1, a 5-bit qscale and a
	 * 0 flag.
	 */
	public static void encodeSorensonSparkHeader(BitWriter bw, H263Frame frame)
	{
		bw.putInt(17, 1);
		bw.putInt(5, 0);
		bw.putInt(8, frame.timeStamp);
		
		// Known sizes get codes 2 to 6. Other sizes get code 0 with 8-bit dimensions when both fit
		// in 255, so 200x150 writes 200 and 150. Otherwise they get code 1 with 16-bit dimensions,
		// as for 640x480.
		int format = -1;
		if (frame.width == 352 && frame.height == 288)
			format = 2;
		else if (frame.width == 176 && frame.height == 144)
			format = 3;
		else if (frame.width == 128 && frame.height == 96)
			format = 4;
		else if (frame.width == 320 && frame.height == 240)
			format = 5;
		else if (frame.width == 160 && frame.height == 120)
			format = 6;
		else if (frame.width <= 255 && frame.height <= 255)
			format = 0;
		else
			format = 1;

		bw.putInt(3, format);
		if (format == 0) {
			bw.putInt(8, frame.width);
			bw.putInt(8, frame.height);
		}
		if (format == 1) {
			bw.putInt(16, frame.width);
			bw.putInt(16, frame.height);
		}

		bw.putInt(2, frame.frameType);
		bw.putInt(1, 1);	//deblocking flag
		bw.putInt(5, frame.qscale);
		bw.putInt(1, 0); // extra info follows
		
	}
	/**
	 * Reads the fields in the same order encodeSorensonSparkHeader writes them, printing the
	 * escape code, timestamp and format to standard output.
	 */
	public static H263Frame decodeSorensonSparkHeader(BitReader br)
	{
		H263Frame frame = new H263Frame();

		try
		{
			br.skip(17);						//picture start code
			frame.escape_code_type = br.getInt(5);
			System.out.println(Base64.getChars(39 - -36, "") + frame.escape_code_type);
			frame.timeStamp = br.getInt(8);
			System.out.println(JSON.endsWith("", 57 + 25) + frame.timeStamp);
			frame.format = br.getInt(3);
			System.out.println(Base64.getChars(35 - 15, "") + frame.format);

			// Format 7 matches no branch, so width and height keep the new frame's values and no
			// size bits are read.
			if (frame.format == 2)
			{
				frame.width = 352;
				frame.height = 288;
			}
			else if (frame.format == 3)
			{
				frame.width = 176;
				frame.height = 144;
			}
			else if (frame.format == 4)
			{
				frame.width = 128;
				frame.height = 96;
			}
			else if (frame.format == 5)
			{
				frame.width = 320;
				frame.height = 240;
			}
			else if (frame.format == 6)
			{
				frame.width = 160;
				frame.height = 120;
			}
			else if (frame.format == 0)
			{
				frame.width = br.getInt(8);
				frame.height = br.getInt(8);	
			}
			else if (frame.format == 1)	
			{
				frame.width = br.getInt(16);
				frame.height = br.getInt(16);	
			}
			
			frame.frameType = br.getInt(2);
			br.getInt(1);						//deblocking flag
			frame.qscale = br.getInt(5);
			br.getInt(1);						//bit of info follows
		}
		catch(Exception e)
		{
		
		}

		return frame;
	}

	
	/**
	 * Writes fixed PTYPE flags and then a 3-bit source format. The format stays 0 unless the size
	 * is one of the five standard H.263 sizes in H263FRAMESIZES.
	 */
	public static void encodeH263Header(BitWriter bw, H263Frame frame)
		{
		try
		{
			bw.putInt(6, 32);	// picture start code
			bw.putInt(8, frame.timeStamp);
			bw.putInt(1, 1); //marker
			bw.putInt(1, 0); //h.263
			bw.putInt(1, 0); //split screen
			bw.putInt(1, 0); //document camera
			bw.putInt(1, 0); //full picture freeze
			System.out.println(Base64.getChars(521 / 88, "") + frame.width + "" + frame.height);

			int format = 0;	
			if (frame.width == 128 && frame.height == 96)
				format = 1;
			else if (frame.width == 176 && frame.height == 144)
				format = 2;
			else if (frame.width == 352 && frame.height == 288)
				format = 3;
			else if (frame.width == 704 && frame.height == 576)
				format = 4;
			else if (frame.width == 1408 && frame.height == 1152)
				format = 5;
			bw.putInt(3, format);	//picture width (format)
			if (format == 7 || format == 6)
			{
				// TODO: unsupported h.263 stuff
				System.out.println(JSON.endsWith("", -18 - 47) + frame.width + "" + frame.height);

			}
			else
			{
				// frameType 0 writes 0,0, frameType 1 writes 1,0 and frameType 2 writes 1,1 into
				// these two bits.
				bw.putInt(1, frame.frameType >= 1 ? 1 : 0); //RTYPE 0:"INTER" / 1:"INTRA
				bw.putInt(1, 0); //field pictures
				bw.putInt(1, 0); //deblocking flag
				bw.putInt(1, 0); //image slice structure
				bw.putInt(1,frame.frameType > 1 ? 1 : 0); //IMOD 0:B / 1:P
				bw.putInt(5,frame.qscale);
				bw.putInt(1, 0); // extra info follows
			}

			bw.putInt(1, 0); // Pei
		}
		catch(Exception e)
		{
			
		}
	}

	
	/**
	 * Mirrors encodeH263Header for formats 0 to 5 and adds the extended header path for formats 6
	 * and 7. Every read in the extended path is preceded by a check of remaining bits. A break out
	 * of the labelled block still runs the PEI and MBA handling after it.
	 */
	public static H263Frame decodeH263Header(BitReader br)
	{
		H263Frame frame = new H263Frame();
		
		int pbcontrol = 0;
		int plusptype = 0;
		int PLCI      = 0;
		int MBAS      = 0;

		try
		{
			br.getInt(6);	// picture start code
			frame.timeStamp = br.getInt(8);
			br.getInt(1); //marker
			br.getInt(1); //h.263
			br.getInt(1); //split screen
			br.getInt(1); //document camera
			br.getInt(1); //full picture freeze
			frame.format = br.getInt(3);

			// leaving this block early still runs the trailing bit handling below
			header:
			{
				// Standard formats take their size from the table, so format 0 yields 0x0. The
				// first PTYPE bit selects frameType 2 when set and 1 otherwise.
				if (frame.format != 7 && frame.format != 6)
				{
					frame.width = H263FRAMESIZES[frame.format][0];
					frame.height = H263FRAMESIZES[frame.format][1];
					if (br.getInt(1) == 1)
						frame.frameType = 2;
					else
						frame.frameType = 1;
					frame.unrestrictedMotionVector = br.getInt(1);
					br.getInt(1);
					int advancedPrediction = br.getInt(1);
					int extendedMotion = frame.unrestrictedMotionVector <= 0 && advancedPrediction <= 0 ? 0 : 1;
					br.getInt(1);
					frame.qscale = br.getInt(5);
					br.getInt(1);
				}
				else if (br.remaining() >= 3)
				{
					// A plusptype of 1 means an optional part follows. Its 18 bits are a 3-bit
					// format, twelve 1-bit flags and 3 trailing bits, hence the guard.
					plusptype = br.getInt(3);
					if (plusptype == 1)
					{
						if(br.remaining()<18)
							break header;

						frame.format = br.getInt(3);
						pbcontrol = br.getInt(1);
						PLCI = br.getInt(1);
						br.getInt(1);
						int DBQUANT = br.getInt(1);
						br.getInt(1);
						int PEI = br.getInt(1);
						int IMV = PLCI <= 0 && (DBQUANT <= 0 && PEI <= 0) ? 0 : 1;
						MBAS = br.getInt(1) > 0 ? 1 : 0;
						br.getInt(1);
						br.getInt(1);
						br.getInt(1);
						br.getInt(1);
						br.getInt(1);
						br.getInt(3);
					}

					if (br.remaining() >= 10)
					{
						// Picture type codes 0 and 7 map to frameType 1, 1 to 2 and 3 to 3; other
						// codes leave frameType unchanged. This read and the following 2, 1 and 4
						// bits make up the 10 bits checked above.
						int npictype = br.getInt(3);
						switch (npictype)
						{
							case 0: frame.frameType = 1; break;
							case 1: frame.frameType = 2; break;
							case 7: frame.frameType = 1; break;
							case 3: frame.frameType = 3; break;
							default:
								break;
						}
						br.skip(2);
						br.getInt(1);
						br.skip(4);

						if (plusptype > 0)
						{
							
							if (frame.format == 6)
							{
								if(br.remaining()<22)
									break header;
			
								frame.aspect_ratio_info = br.getInt(4);

								// The width field stores (width/4)-1 and the height field stores
								// height/4: a width field of 87 gives (87+1)<<2 = 352, and a
								// height field of 72 gives 288.
								frame.width = (br.getInt(9) + 1) << 2;
								br.skip(1);
								frame.height = br.getInt(9) << 2;

								if (frame.aspect_ratio_info == 15)
								{
									if(br.remaining()<16)
										break header;
									
									frame.aspect_ratio_num = br.getInt(8);
									frame.aspect_ratio_den = br.getInt(8);
								}
								else
								{
									// Codes other than 15 use the table, for example code 2 gives
									// 12:11.
									frame.aspect_ratio_num = PIXELASPECT[frame.aspect_ratio_info][0];
									frame.aspect_ratio_den = PIXELASPECT[frame.aspect_ratio_info][1];
								}
							}
							else
							{
								frame.width = H263FRAMESIZES[frame.format][0];
								frame.height = H263FRAMESIZES[frame.format][1];
								frame.aspect_ratio_num = 12;
								frame.aspect_ratio_den = 11;
							}
							
							if (pbcontrol > 0)
							{
								if(br.remaining()<8)
									break header;

								// The tick length is (1000 + flag) * divisor / 1800000 seconds:
								// flag 1 and divisor 60 give 60060/1800000, about 29.97 frames per
								// second.
								frame.time_base_den = 1800000;
								frame.time_base_num = 1000 + br.getInt(1);
								frame.time_base_num *= br.getInt(7);
							}
							else
							{
								frame.time_base_den = 1001;
								frame.time_base_num = 30000;
							}

						}

						if (pbcontrol > 0)
						{
							if(br.remaining()<2)
								break header;

							br.skip(2);
						}

						if (plusptype > 0)
						{
							if (PLCI > 0)
							{
								if(br.remaining()<1)
									break header;

								if (br.getInt(1) == 0)
								{
									if(br.remaining()<1)
										break header;

									br.skip(1);
								}
							}
							
							if (MBAS != 0)
							{
								if(br.remaining()<2)
									break header;

								br.skip(2);
							}
							
						}

						if(br.remaining()>=5)
							frame.qscale = br.getInt(5);
					}
				}
			}

			// Counts 16x16 macroblocks rounded up: 352x288 gives 22*18 = 396.
			int numSlices = ((frame.width + 15) / 16) * ((frame.height + 15) / 16);

			// Each set PEI bit is followed by an 8-bit PSUPP byte, which is skipped. The flag bit
			// is read before the remaining-bits check.
			while ((br.getInt(1) != 0) && (br.remaining()>=8))
			{
				br.skip(8);
			}
			
			if (MBAS != 0 && br.remaining() >= 1)
			{
				br.skip(1);
				int i;
				// Finds the first index whose MBAMAX is at least numSlices-1: 396 macroblocks give
				// 395, which passes 47 and 98 and stops at 395, so a 9-bit field is read.
				for (i = 0; i < 6 && numSlices - 1 > MBAMAX[i]; i++) {}
				br.getInt(MBAMAXLEN[i]);
				
				if (br.remaining()>=1)
				{
					br.skip(1);
				}
			}

		}
		catch(Exception e)
		{
			
		}
		
		return frame;
	}
}
