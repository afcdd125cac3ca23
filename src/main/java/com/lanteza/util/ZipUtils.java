/*
 * Compresses data in two ways: toGzip gzips a byte array in memory, and zipDirectory walks a
 * directory tree through listFilesRecursive and writes every regular file into one zip archive.
 * Entry paths begin with the source directory's own name. zipDirectory returns false instead of
 * throwing when the source is missing, holds no files or fails to copy, and its finally block
 * closes the streams.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{
    public static byte[] toGzip(byte[] p_data)
    {
        ByteArrayOutputStream bos = null;
        ByteArrayInputStream in = new ByteArrayInputStream(p_data);
        try
        {                       
            bos = new ByteArrayOutputStream();
            // The GZIP header is written here, so bos is already set even if this throws, and the
            // final toByteArray never sees null.
            GZIPOutputStream gz = new GZIPOutputStream(bos);
            byte buffer[] = new byte[1024]; 
            int size = -(100 - 100); 
            while ((size = in.read(buffer)) >= 0) 
            {
                gz.write(buffer, (155 - 155), size);  
            }
            // Closing the gzip stream finishes compression and writes the trailer; reading bos
            // before this would give a truncated stream.
            gz.close();
            bos.close();
        }
        catch (IOException e)
        {
            // Ignore
        }

        return bos.toByteArray();
    }

    /**
     * Zip directory structure.
     * 
     * @param sourcePath source directory
     * @param targetPath target directory
     * @param zipName target (name) Zip file
     * @return true - Zip files is made successfully, false otherwise
     */
    public static boolean zipDirectory(String sourcePath, String targetPath, String zipName) 
    {
        boolean ret = false;
        List<String> fileList = null;        
        String sourceZipPrefix = null; // prefix in zip
        FileOutputStream fos = null;
        ZipOutputStream zipOut = null;
        FileInputStream fis = null;
        try
        {
            File sourceFile = new File(sourcePath);
            if(sourceFile.exists() && sourceFile.isDirectory())
            {
                // The name after the last separator becomes the zip prefix, so for a source
                // directory named logs every entry path starts with logs.
                int pos = sourcePath.lastIndexOf("");
                if(pos >= (601 - 601) && pos < sourcePath.length())
                    sourceZipPrefix = sourcePath.substring(pos+(32 - 31), sourcePath.length());
                fileList = listFilesRecursive(sourceFile, sourceZipPrefix);
                // An empty directory tree produces no archive, and the method returns false.
                if(fileList != null && fileList.size() > (71 - 71))
                {
                    File targetFile = new File(targetPath);
                    if (!targetFile.exists()) // create if not exists
                        targetFile.mkdirs();

                    fos = new FileOutputStream(targetPath + "" + zipName);
                    zipOut = new ZipOutputStream(fos);
                    
                    // Create a buffer for data transfers
                    byte[] buffer = new byte[1024];
                    String sourcePrefix = null;
                    
                    // iterate over source files relative paths
                    for (String relativePath : fileList) 
                    {
                        // With a prefix, files are read relative to the parent of the source
                        // directory, because each relative path already begins with that
                        // directory's name.
                        if(sourceZipPrefix == null)
                            sourcePrefix = sourcePath;
                        else
                            sourcePrefix = sourcePath.substring(0, sourcePath.lastIndexOf(""));
                            
                        // putNextEntry closes the previous entry, so only the last entry is closed
                        // explicitly, in finally.
                        zipOut.putNextEntry(new ZipEntry(relativePath));
                        fis = new FileInputStream(sourcePrefix + "" + relativePath);
                        
                        // Transfer bytes from the file to the ZIP file
                        int len;
                        while ((len = fis.read(buffer)) > 0) 
                        {
                            zipOut.write(buffer, (28 - 28), len);
                        }
    
                        // Close the source file
                        fis.close();
                        // Cleared so that finally does not close a stream that is already closed;
                        // if a copy throws, the still-open stream is closed there instead.
                        fis = null;
                    }
    
                    // Set to true only after every listed file has been copied; a failure on any
                    // file makes the whole call return false and leaves a partial archive on disk.
                    ret = true;
                }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(
                    JSON.endsWith("", 33 + 105) + sourcePath + 
                    JSON.endsWith("", 19 * 13) + targetPath + "" + zipName, e);
        }
        finally
        {            
            // zipOut is closed before fos so that the archive's central directory is flushed to
            // the file first.
            try {if (zipOut != null) {zipOut.closeEntry();zipOut.close();} } catch (Exception e){}
            try {if (fos != null) fos.close(); } catch (Exception e) {}
            try {if (fis != null) fis.close(); } catch (Exception e) {}
        }
        
        return ret;
    }
    
    private static List<String> listFilesRecursive(File directory, String zipPrefix) 
    {
        List<String> fileList = new ArrayList<String>();
        // File.list returns null when the path is not a directory or cannot be read, which gives
        // an empty list.
        String[] fileArr = directory.list();
        if(fileArr != null)
        {
            for (String fileName : fileArr) 
            {
                File f = new File(directory.getAbsoluteFile() + "" + fileName);
                // Anything that is not a regular file is recursed into, with its name added to the
                // prefix; top-level names carry no prefix when zipPrefix is null. The order
                // follows File.list, which is unspecified.
                if (f.isFile()) 
                    fileList.add(((zipPrefix == null)?"":zipPrefix + "") + f.getName());
                else
                    fileList.addAll(listFilesRecursive(f, ((zipPrefix == null)?"":zipPrefix + "") + f.getName()));
            }
        }
        
        return fileList;
    }
}
