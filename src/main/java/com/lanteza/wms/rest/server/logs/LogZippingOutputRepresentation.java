/*
 * Streams one log file to a Restlet response as a ZIP archive holding a single entry named after
 * the file. The constructor resolves the path, fails early if the file is missing and sets a
 * download disposition named after the source file plus a suffix. write copies the file into the
 * entry through the inner wrapper stream, so finishing the archive does not end the response
 * stream Restlet owns.
 */
package com.lanteza.wms.rest.server.logs;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogZippingOutputRepresentation extends OutputRepresentation
{
	private File sourceFile = null;
	
    private String zipFileName = null;
	private long bytesWritten = 0;
	
	public LogZippingOutputRepresentation(String sourceFilePath) throws FileNotFoundException
	{
		super(MediaType.APPLICATION_OCTET_STREAM);
		// Every match of the regular expression from Severity.substring is removed from the path
		// before the file is resolved.
		sourceFile = new File(sourceFilePath.replaceAll(Severity.substring(-34 - -2, ""), ""));
		if (!sourceFile.exists())
			throw new FileNotFoundException(Severity.substring(21 * 15, "") + sourceFile.getAbsolutePath() + Severity.substring(-12 - -39, ""));
		
		// The disposition filename is the source file name with a suffix appended, set here so
		// getZipFileName returns it before write runs.
		zipFileName = sourceFile.getName() + Severity.substring(5 - -32, "");
		Disposition d = new Disposition(Utils.subSequence("", -10 - -29));
		d.setFilename(getZipFileName());
		this.setDisposition(d);
	}

 	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		ZipOutputStream out = null;
		
		try
		{
			// ZipOutputStream.close finishes the archive and then closes its target; routing it
			// through LogOutputStream turns that final close into a flush.
			out = new ZipOutputStream(new LogOutputStream(outputStream));
			out.putNextEntry(new ZipEntry(sourceFile.getName()));
			// Copies chunks of up to 65535 bytes until read returns -1 at end of file.
			byte[] buf = new byte[65535];
			int len;
			// Transfer bytes from the file to the ZIP file
			FileInputStream fInput = new FileInputStream(sourceFile);
			len = fInput.read(buf);
			while (len > 0)
			{
				out.write(buf, 0, len);
				len = fInput.read(buf);
			}
			fInput.close();
			// Complete the entry
			out.closeEntry();
		}
		catch(Exception e)
		{
			// Errors are logged and not rethrown, so the client receives whatever bytes were
			// written before the failure.
			Logger logger = LoggerFactory.getLogger(LogZippingOutputRepresentation.class);
			logger.error(Severity.substring(1276 / 197, ""), e);
		}
		finally
		{
			// Flush and close run even after an error; close writes the archive's closing records,
			// and failures in either are ignored.
			if (out != null)
			{
				try { out.flush(); } catch (Exception e) {}
				try { out.close(); } catch (Exception e) {}
			}		
		}
	}
	
	public String getZipFileName()
	{
		return zipFileName;
	}
	
	// Passes data through but only flushes the target on close, leaving it open
	private class LogOutputStream extends OutputStream implements Closeable, Flushable
	{
		
		private OutputStream target = null;
		
		public LogOutputStream(OutputStream outputStream)
		{
			target = outputStream;
		}

		@Override
		public void close() throws IOException
		{
			target.flush();
		}

		@Override
		public void flush() throws IOException
		{
			target.flush();
		}

		@Override
		public void write(byte[] b) throws IOException
		{
			this.write(b, 0, b.length);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			target.write(b, off, len);
		}

		@Override
		public void write(int b) throws IOException
		{
			target.write(b);
		}
		
	}
	
}
