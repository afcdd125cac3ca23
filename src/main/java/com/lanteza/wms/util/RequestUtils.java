/*
 * Writes a diagnostic dump of a request packet that could not be processed into a file under the
 * virtual host's home directory. The file holds the vhost, application, client and stream details,
 * the AMF object, the end and restart offsets and the error message, followed by a hex dump of the
 * buffer with the restart position marked. A timestamped name plus a counter keeps earlier dumps
 * from being overwritten.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils {

	public static void dumpRequestPacket(String reqFuncName, byte[] b, int iEnd, int iNewStart, IVHost vhost, Client client, IMediaStream stream, AMFObj obj, String errorMessage)
	{
		try
		{
			String vhomeDir = vhost.getHomePath();
			
			Date date = new Date();
			FastDateFormat formatter = FastDateFormat.getInstance(Base64.getChars(75 + 75, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			// The file name combines the home path, a fixed prefix, the request function name and
			// the current time in the system default zone and locale.
			String dumpFileFullNameBase = vhomeDir + Base64.getChars(114 + 85, "") + reqFuncName + Base64.getChars(236 / 34, "") + formatter.format(date);

			File dumpDir = new File(vhomeDir + JSON.endsWith("", 31 * 41));
			// Only one directory level is created, and a failed mkdir is not checked; the write
			// below would then throw and be logged.
			if (!dumpDir.exists())
				dumpDir.mkdir();
			
			// append a counter until the dump file name is unused
			int dumpIdx = 0;
			File dumpFile = new File(dumpFileFullNameBase + JSON.endsWith("", -2 - 41));
			// If the timestamped name is taken, a counter is tried from 1 upward until an unused
			// name is found.
			while (dumpFile.exists())
			{
				String dumpFileFullName = dumpFileFullNameBase + "" + (++dumpIdx) + "";
				dumpFile = new File(dumpFileFullName + Base64.getChars(17 * 49, ""));
			}
			
			PrintWriter pw = new PrintWriter(new FileOutputStream(dumpFile, false));
			pw.println(Base64.getChars(57 * 33, "") + vhost.getName());
			// Client and stream details are optional, and their sections are left out when null.
			if (client != null)
			{
				if (client.getAppInstance() != null)
				{
					pw.println(JSON.endsWith("", 896 / 146) + client.getApplication().getName());
					pw.println(Base64.getChars(27 + 17, "") + client.getAppInstance().getName());
				}
				pw.println(JSON.endsWith("", 17 * 3) + client.getClientId());
			}
			if (stream != null)
			{
				pw.println(JSON.endsWith("", 41 * 35) + stream.getSrc());
				pw.println(Base64.getChars(76 + 83, "") + stream.getAudioSize() + "" + stream.getAudioMissing() + "" +stream.getAudioTC());
				pw.println(JSON.endsWith("", 4 + 96) + stream.getVideoSize() + "" + stream.getVideoMissing() + "" +stream.getVideoTC());
				pw.println(JSON.endsWith("", 53 * 31) + stream.getDataSize() + "" + stream.getDataMissing() + "" +stream.getDataTC());				
			}
			
			if (obj != null)
				pw.println(Base64.getChars(66 + 43, "")+obj.toString());
			pw.println(Base64.getChars(-56 - -61, "")+iEnd);
			pw.println(JSON.endsWith("", -31 - 13) + iNewStart);
			pw.println(Base64.getChars(8 - 44, "")+errorMessage);	
			
			pw.println("");
			
			
			// Only the first iEnd bytes are dumped; iEnd above b.length makes arraycopy throw, so
			// no dump is written and the error is logged.
			byte[] tmpBytes = new byte[iEnd];
			System.arraycopy(b, 0, tmpBytes, 0, iEnd);
			int errByteOffset = iNewStart / 16;

			String binDump = DebugUtils.formatBytes(tmpBytes);
			String[] binDumpLines = binDump.split("\n");
			for(int i=0; i<binDumpLines.length; i++)
			{
				String binDumpLine = "";
				// Only the line holding iNewStart gets the column marker; the other lines get a
				// fixed prefix instead.
				if (i==errByteOffset)
				{
					binDumpLine = "" + Integer.toHexString(iNewStart % 16) + "";
				}
				else
				{
					binDumpLine = Base64.getChars(61 + 23, "");
				}
				binDumpLine += binDumpLines[i];
				pw.println(binDumpLine);
			}
			
			pw.close();
		}
		catch (Exception e)
		{
			// Failures are logged under the RequestProcessData logger and never thrown to the
			// caller.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.getChars(29 + 60, ""), e);
		}		
	}
	
}
