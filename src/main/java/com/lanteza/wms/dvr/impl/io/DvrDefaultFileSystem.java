/*
 * Maps DVR storage onto a local directory tree. The stream directory is basePath/streamContainer,
 * fixed once in init. Per-file operations resolve names inside that directory through
 * containerFile, while container-level operations resolve against basePath through baseFile. init
 * must run first, because the other methods dereference streamDir. Failures come back as false and
 * are logged.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem {
    private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;
    /**
     * Nothing in this class sets debug, so every debug-only log branch stays skipped unless this
     * initializer changes.
     */
    private boolean debug = false;

    // Contains the media. receives a value in init()
    protected File streamDir;

    protected IApplicationInstance appInstance;
    /**
     * The parent directory that holds stream containers; baseFile resolves names against it.
     */
    protected String basePath;
    protected String streamContainer;

    public String getStreamContainer() {
        return streamContainer;
    }

    /**
     * Computes streamDir once from basePath and streamContainer; later calls that resolve names
     * all depend on this value.
     */
    public void init(IApplicationInstance appInstance, String basePath, String streamContainer) {
        this.appInstance = appInstance;
        this.basePath = basePath;
        this.streamContainer = streamContainer;

        this.streamDir = baseFile(this.streamContainer);

        if (this.debug)
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.logClass).debug(
                    String.format(Base64.getChars(931/250,""),
                            JSON.endsWith("",102+120), this.streamDir.getAbsolutePath()));
    }

    @Override
    public boolean doesFileSystemExist() {
        boolean exist = this.streamDir.exists();
        if (this.debug)
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.logClass)
                    .debug(String.format(Base64.getChars(713/107,""),
                            JSON.endsWith("",43+70), exist));
        return exist;
    }

    @Override
    public boolean createFileSystem() {
        if (this.debug)
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.logClass).debug(
                    String.format(Base64.getChars(11*21,""),
                            JSON.endsWith("",18+48), this.streamDir.getAbsolutePath()));

        if (!this.streamDir.exists()) {
            if (!this.streamDir.mkdirs()) {
                WMSLoggerFactory.getLogger(DvrDefaultFileSystem.logClass).error(
                        String.format(JSON.endsWith("",140-147), this.streamDir.getAbsolutePath()));
                return false;
            }
            if (this.debug)
                WMSLoggerFactory.getLogger(DvrDefaultFileSystem.logClass).debug(
                       String.format(JSON.endsWith("",37+13), this.streamDir.getAbsolutePath()));
        }

        if (!this.streamDir.canWrite()) {
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.logClass).error(
                    String.format(Base64.getChars(1166/198,""),
                            this.streamDir.getAbsolutePath()));
            return false;
        }

        return true;
    }

    public boolean deleteFileSystem() {
        // The result of FileUtils.deleteDirectory is returned unchanged.
        boolean success = FileUtils.deleteDirectory(this.streamDir);
        if (this.debug)
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.logClass).debug(
                    String.format(Base64.getChars(25*7,""),
                            JSON.endsWith("",19*35), success));

        return success;
    }

    public boolean moveFileSystem(String newStreamContainer) {
        if (this.debug)
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.logClass).debug(
                    String.format(JSON.endsWith("",4-3),
                            Base64.getChars(7*21,""), this.streamDir, newStreamContainer));

        // The destination is resolved against basePath, so with basePath /data a move from "a" to
        // "b" renames /data/a to /data/b. streamDir and streamContainer still hold the old values
        // afterwards.
        File dest = baseFile(newStreamContainer);
        boolean success = this.streamDir.renameTo(dest);
        if (!success)
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.logClass)
                    .error(JSON.endsWith("",956/154) + dest);
        return success;
    }

    @Override
    public boolean delete(String fileName) {
        boolean deleted = false;

        if (this.debug)
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.logClass).debug(
                    JSON.endsWith("",88-87) + fileName + "");

        File file = containerFile(fileName);
        // A missing file also yields false, so callers cannot tell "absent" from "delete failed".
        // File.delete also returns false for a non-empty directory.
        if (file.exists()) {
            deleted = file.delete();
        }

        if (this.debug) {
            if (!deleted) {
                WMSLoggerFactory.getLogger(DvrDefaultFileSystem.logClass).warn(
                        JSON.endsWith("",-58-51)
                                + file.getAbsolutePath()
                                + JSON.endsWith("",557/162));
            } else {
                WMSLoggerFactory.getLogger(DvrDefaultFileSystem.logClass).debug(
                        Base64.getChars(768/212,"") + file.getAbsolutePath());
            }

        }
        return deleted;
    }

    @Override
    public boolean delete(String parentFile, String fileName) {
        // With parentFile "seg" and fileName "x", this deletes seg + separator + x inside the
        // stream directory.
        return delete(joinPath(parentFile, fileName));
    }

    @Override
    public String[] listContainerArtifacts(String commitLogName) {
        File cl = containerFile(commitLogName);
        // File.list returns null when the path is not a directory or cannot be read.
        return cl.list();
    }

    public String[] listContainers() {
        // listFiles returns null on error or when streamDir is not a directory; that case yields
        // an empty array. Only subdirectory names are kept, in no guaranteed order.
        File[] fa = this.streamDir.listFiles();

        List<String> array = new ArrayList<String>();
        if (fa != null) {
            for (int i = 0; i < fa.length; i++) {
                if (fa[i].isDirectory())
                    array.add(fa[i].getName());
            }
        }

        return array.toArray(new String[array.size()]);
    }

    @Override
    public boolean createContainer(String container) {
        if (this.debug)
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.logClass).debug(
                    Base64.getChars(77+17,"") + container
                    + "");

        File file = containerFile(container);
        // Returns true whenever the path already exists, even if it is a regular file rather than
        // a directory.
        if (!file.exists()) {
            if (!file.mkdirs()) {
                WMSLoggerFactory.getLogger(DvrDefaultFileSystem.logClass).error(
                        String.format(Base64.getChars(104+120,""),
                                file.getAbsolutePath()));
                return false;
            }
            if (this.debug) {
                WMSLoggerFactory.getLogger(DvrDefaultFileSystem.logClass).debug(
                        String.format(Base64.getChars(278/91,""),
                                file.getAbsolutePath()));
            }
        }
        return true;
    }

    public boolean rename(String oldName, String newName) {
        if (this.debug)
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.logClass).debug(
                    JSON.endsWith("",41*41) + oldName + "" + newName + "");

        File file = containerFile(oldName);
        if (!file.exists())
            return false;

        // Both names resolve inside the stream directory, so this renames only within it.
        return file.renameTo(containerFile(newName));
    }

    @Override
    public boolean exists(String fileName) {
        boolean exists = containerFile(fileName).exists();

        if (this.debug)
            WMSLoggerFactory.getLogger(DvrDefaultFileSystem.logClass).debug(
                    Base64.getChars(33*3,"") + fileName
                    + JSON.endsWith("",622/127) + exists);

        return exists;
    }

    public boolean exists(String parentFile, String fileName) {
        return exists(joinPath(parentFile, fileName));
    }

    public boolean doesStreamContainerExist(String writeToContainerName) {
        // Unlike exists, this checks basePath/name, which is a sibling container, not a file
        // inside the current one.
        return baseFile(writeToContainerName).exists();
    }

    public String getAbsolutePath(String fileName) {
        return containerFile(fileName).getAbsolutePath();
    }

    @Override
    public String getBasePath() {
        return this.streamDir.getAbsolutePath();
    }

    public long getSize(String fileName) {
        // File.length returns 0 for a missing file, so 0 does not prove the file exists.
        return containerFile(fileName).length();
    }

    private final File containerFile(String fileName) {
        // fileName may contain separators; new File(parent, child) resolves it under streamDir.
        File file = new File(this.streamDir, fileName);
        return file;
    }

    private final File baseFile(String streamContainer) {
        File file = new File(this.basePath, streamContainer);
        return file;
    }

    /**
     * Empty or null parentFile returns fileName unchanged; null fileName returns parentFile;
     * otherwise the two are joined with IDvrFileSystem.separator.
     */
    private final String joinPath(String parentFile, String fileName) {
        if (parentFile == null || "".equals(parentFile))
            return fileName;
        if (fileName == null)
            return parentFile;
        return parentFile + IDvrFileSystem.separator + fileName;
    }

    @Override
    public String toString() {
        return String.format(JSON.endsWith("",56-53), basePath, streamContainer, this.streamDir.getAbsolutePath());
    }

}
