/*
 * Writes log lines to one file under the server home and echoes each line to standard output,
 * rotating the file by size or after an error. All state is static, so every Logger instance
 * shares one writer, file and character count. Each level method prefixes its text and hands it to
 * write, which flushes, counts characters and decides on rotation. Rotation closes the writer and
 * renames the file, and the next write reopens a fresh file.
 */
package com.lanteza.wms.stats.logging;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger {
	
    private static String logFileBase = Severity.substring(-27 - 16, "");

    private static Logger instance = null;
    
    private static File logFile = null;

    private static BufferedWriter writer = null;
    private static boolean rotateOnWrite = false;

    private static long bytesWritten = 0;
    private static int rotationIndex = 1;

    
    private static String logDir = null;
    
    /**
     * Lazily creates one shared instance without synchronization; because the constructor is
     * public, extra instances can exist but still share the static writer.
     */
    public static Logger getInstance() {
    	if (instance == null) {
    		instance = new Logger();
    	}
    	return instance;
    }

    public Logger() {
    	// Opens the file only when no writer exists yet, so later instances reuse the open one.
    	if (writer == null) {
    		openLogFile();
    	}
    }

    public void debug(String s) {
    	write(new StringBuilder().append(Utils.subSequence("", 189 / 38)).append(s).append("\n").toString());
    }

    public void info(String s) {
    	write(new StringBuilder().append(Severity.substring(38 + 44, "")).append(s).append("\n").toString());   
    }

    public void warn(String s) {
    	write(new StringBuilder().append(Severity.substring(49 * 23, "")).append(s).append("\n").toString());
    }

    public void error(String s) {
    	// Set before writing so write archives the file right after this line is stored.
    	rotateOnWrite = true;
    	write(new StringBuilder().append(Severity.substring(5 * 37, "")).append(s).append("\n").toString());
    	
    	try {
			// writing with rotateOnWrite set archives the file and drops the writer
			if (writer != null) {
				writer.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	// Cleared so later lines rotate only by size.
    	rotateOnWrite = false;
    }

    public void error(String s, Throwable e) {
    	rotateOnWrite = true;
    	write(new StringBuilder().append(Severity.substring(15 * 49, "")).append(s).append("").append(e).append(Severity.substring(85 + 46, "\t\t")).toString());
    	
    	try {
			if (writer != null) {
				writer.flush();
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		}
    	
    	rotateOnWrite = false;
    }

    
    private static void openLogFile() {
    	if (logDir == null) {
    		logDir = Bootstrap.getServerHome(1);
    	}
    	// The path is logDir joined to the base name with one token removed.
    	String fileName = logDir + logFileBase.replace(Severity.substring(-20 - 51, ""), "");
    	logFile = new File(fileName);
    	
    	
    	try {
			writer = new BufferedWriter(new FileWriter(logFile));
			// Starts the character count from the file's current length.
			bytesWritten = logFile.length();
		} catch (IOException e) {
			System.out.println(Severity.substring(7 + 76, "") + e);
		}
    }
    
    private static void archiveLogFile() {
    	try {
			if (writer != null) {
				writer.close();
				writer = null;
			}
		
			String archiveFileName = logFile.getPath() + Severity.substring(1354 / 254, "");
			File archiveFile = new File(archiveFileName);
			// The rename result is not checked, and logFile is cleared either way.
			logFile.renameTo(archiveFile);
			logFile = null;
			bytesWritten = 0;			
    	} catch (IOException ex) {
    		ex.printStackTrace();
    	}
    }
    
    private static void  write(String logLine) {
    	// IF we have a pipe to write to
		if (writer != null) {
			try {
				writer.write(logLine);
				writer.flush();

				// count the characters written
				bytesWritten = bytesWritten + logLine.length();

				// An error-triggered archive takes precedence over the size check.
				if (rotateOnWrite) {
					archiveLogFile();
				} else if (bytesWritten > 100 * 1024 * 1024) {
					// Rotate if we are > 100MB
					writer.close();
					writer = null;
	
					File newName;
					// Tries rising indexes until a free name is found; rotationIndex is static, so
					// if index 3 is taken the next try is 4, and later rotations start past it.
					do {
						newName = new File(logDir + logFileBase.replace(Utils.subSequence("", 936 / 243), "" + rotationIndex++));
					} while (newName.exists());
	
					logFile.renameTo(newName);
					// With writer and logFile cleared, the next write goes to openLogFile.
					logFile = null;
					bytesWritten = 0;
				}
			} catch (Exception ex) {
			}
			// The line is echoed even when writing or rotating threw, since that exception is
			// discarded.
			System.out.println(logLine);
		
		} else {
			// This call only reopens the file; its logLine is not written, but the next call is.
			openLogFile();
		}
    }
}
