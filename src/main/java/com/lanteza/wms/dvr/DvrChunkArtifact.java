/*
 * Holds the location of one chunk artifact, a container name, an artifact name inside it and a
 * size, and joins the two names into a path.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

/** Store information about a chunk artifact in a container
 *
 *
 */
public class DvrChunkArtifact {
    public String container;
    public String artifact;
    public int size;

    public DvrChunkArtifact(String container, String artifact, int size) {
        this.container = container;
        this.artifact = artifact;
        this.size = size;
    }

    /**
     * The path is built on each call from the public fields, so any later change to them shows up
     * here.
     */
    public String getPath() {
        return container + IDvrFileSystem.separator + artifact;
    }

    @Override
    public String toString() {
        return String.format(JSON.endsWith("", 13 * 13), container, artifact, size);
    }
}
