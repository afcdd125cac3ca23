/*
 * Builds an in-memory DVR manifest from storage. It first requires a primary manifest from
 * DvrPrimaryManifestParser, then parses every container the file system lists. Each DvrEntryHolder
 * is mapped by its type code to a chunk, time-map, metadata or codec entry, and each container's
 * entries are added to the manifest as one batch. Finally, entries before a stored start are
 * purged when the stored range is long enough. manifest and mainManifest are replaced on every
 * load, and the getters return the last load's result.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;

	private IDvrFileSystem fileSystem = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Starts as an empty manifest so getManifest never returns null before a load.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifest = null;
	/**
	 * Must be set before loadManifestFromFileSystem to take effect. It controls whether chunk and
	 * metadata entries are dropped when their artifact file is absent.
	 */
	private boolean verifyArtifactExistenceOnLoad = true;
	
	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}
	
	
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifest;
	}
	
	public void setVerifyArtifactExistenceOnLoad(boolean verifyArtifactExistenceOnLoad)
	{
		this.verifyArtifactExistenceOnLoad = verifyArtifactExistenceOnLoad;
	}
	
	
	public boolean loadManifestFromFileSystem()
	{
		boolean ret = false;
		// Results of any earlier load are discarded first. After a failure, the manifest may still
		// hold entries from containers read before the exception.
		manifest = new DvrInternalManifest();
		mainManifest = null;
		
		try
		{
			mainManifest = new DvrPrimaryManifestParser(appInstance, fileSystem).retrieveManifest();
			
			if (mainManifest != null)
			{				
				DvrManifestContainerParser cParser = new DvrManifestContainerParser(appInstance, fileSystem);
				String[] containers = fileSystem.listContainers();
				// Without a null check on fileSystem, a null file system throws here; the outer
				// catch then makes the load return false.
				if (containers != null && containers.length > 0)
				{
					for(int i=0; i < containers.length; i++)
					{
						String containerName = containers[i];
						
						MediaCodecInfoAudio audio = null;
						MediaCodecInfoVideo video = null;
						
						List<DvrEntryHolder> entries = cParser.retrieveContainerManifest(containerName);
						// A null list (unreadable container) skips the container. An empty list
						// still triggers an addToManifest call with no entries.
						if (entries != null)
						{
							DvrManifestEntry manifestEntry = null;
							List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
							
							for(DvrEntryHolder holder:entries)
							{
								manifestEntry = null;
								String artifactPath = holder.path;
								// Reset per holder so a codec entry only carries codecs decoded
								// from its own attributes.
								audio = null;
								video = null;

								switch(holder.type)
								{
								// chunk entries
								case 8:
								case 9:
								case 18:
									// With verification on, a missing artifact drops the entry
									// without logging.
									if (!verifyArtifactExistenceOnLoad || doesArtifactExist(containerName, artifactPath))
									{
										DvrChunkArtifact chunkArtifact = new DvrChunkArtifact(containerName, artifactPath, holder.size);
										manifestEntry = new DvrManifestChunkEntry(holder.type, holder.index, holder.start, holder.stop, holder.packetTime, holder.utcTime, chunkArtifact);		
										
										// Encryption info is attached only when the holder carries
										// the attribute.
										if (holder.encBase64 != null)
										{
											DvrEncryptionInfoHolder encHolder = new DvrEncryptionInfoHolder();
											encHolder.deserializeBase64(holder.encBase64);
											((DvrManifestChunkEntry)manifestEntry).setEncryptions(encHolder);
										}
										
									}
									break;
								// time map entry
								case 998:
								{
									// Time-map entries reference no artifact, so no existence
									// check is made.
									TimeMapRecord record = new TimeMapRecord(holder.dvrTime, holder.packetTime, holder.utcTime, holder.name);
									manifestEntry = new DvrManifestTimeMapEntry(holder.index, holder.chunkIndex, holder.start, holder.packetTime, holder.utcTime, record);
								}
								break;
								// metadata entry
								case 0:
								{
									
									if (!verifyArtifactExistenceOnLoad || doesArtifactExist(containerName, artifactPath))
									{
										DvrChunkArtifact incResource = new DvrChunkArtifact(containerName, artifactPath, holder.size);
										byte[] metadata = Base64.decode(holder.metadata);
										manifestEntry = new DvrManifestOnMetadataEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, incResource, metadata);
									}
									

								}
								break;
								// codec info entry
								case 999:
									byte[] b = Base64.decode(holder.audioCodec);
									// A null or empty decode leaves that codec null, but the codec
									// entry is still created.
									if (b != null && b.length > 0)
									{
										audio = new MediaCodecInfoAudio();
										audio.deserialize(b, 0, b.length);
									}

									b = Base64.decode(holder.videoCodec);
									if (b != null && b.length > 0)
									{
										video = new MediaCodecInfoVideo();
										video.deserialize(b, 0, b.length);
									}
									manifestEntry = new DvrManifestCodecEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, audio, video);

									break;
								default:
									// Unknown type codes are logged with the holder's text and
									// dropped.
									WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("",-51 - -35)+holder);
									break;
								}

								if (manifestEntry != null)
									manifestEntries.add(manifestEntry);
							}

							manifest.addToManifest(manifestEntries);
						}
					}
				}
				
				// purge entries before the stored start when the stored range spans more than 10000 ms
		        long virtualStart = mainManifest.getPropertyLong(Base64.getChars(55 - 21, ""),0);
				if (virtualStart > 0)
				{
					long virtualStop = mainManifest.getPropertyLong(Base64.getChars(23 * 41, ""),0);
					if (virtualStop > 0)
					{
						// The order of the two stored values does not matter because of Math.abs.
						// For example, start 5000 and stop 20000 give 15000, so entries before
						// 5000 are purged; stop 12000 gives 7000, so nothing is purged.
						long duration = virtualStop-virtualStart;
						duration = Math.abs(duration);
						if (duration > 10000)
						{
							DvrManifestEntryRangeGroup entriesToPurge = manifest.getEntriesToPurge(virtualStart);
							manifest.purgeEntries(entriesToPurge);
						}
					}
				}
				
				// True once a primary manifest was found and processing finished, even if some
				// containers were skipped or yielded no entries.
				ret = true;
			}
				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(9 * 33,""), Base64.getChars(811 / 133, "")), e);
		}
		return ret;
	}
	

	/**
	 * Reports false when no file system is set, so verification then drops every chunk and
	 * metadata entry.
	 */
	protected boolean doesArtifactExist(String containerName, String resourcePath)
	{
		boolean ret = false;
		
		if(fileSystem != null)
			ret = fileSystem.exists(containerName, resourcePath);
		
		return ret;
	}
}
