/*
 * Persists DVR manifests through an IDvrFileSystem, writing each file with a text writer from
 * DvrTextWriterFactory. init must run first, since the other methods use the application, file
 * system, store and writer type it sets. persistMainManifest rewrites one main manifest from the
 * store's flags, chunker and purge controller. persistManifestRecord appends each manifest entry
 * as one line to the manifest inside its chunk group's container. purgeIndividualManifests removes
 * chunk-group containers that hold nothing but their manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister {

	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;
	
	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;

	
	/**
	 * The default writer type, kept unless the store's properties name another in init.
	 */
	private String textWriterType = Base64.getChars(9 * 45, "");
	
	public void init(IApplicationInstance appInstance, IDvrFileSystem fs, IDvrStreamStore store) {
		this.appInstance = appInstance;
		this.fileSystem = fs;
		this.store = store;	
		
		// The current value is passed as the default, so a missing property keeps the default
		// writer type.
		textWriterType = store.getProperties().getPropertyStr(Base64.getChars(19 - 20, ""), textWriterType);
	}
	

	@Override
	public void purgeIndividualManifests(SortedSet<String> chunkSets) {
		
		for (String chunkGroupId : chunkSets) {
			// A container is removed only when it is empty or holds just its own manifest; a null
			// listing leaves the group untouched.
			String[] artifacts = fileSystem.listContainerArtifacts(chunkGroupId);
			String manifestName = DvrManifestUtils.createContainerManifestName(chunkGroupId);
			
			if (artifacts == null)
				continue;
			
			if (artifacts.length == 0 || (artifacts.length == 1 && artifacts[0].equals(manifestName))){
				// The manifest is deleted first, so the container is empty when it is deleted
				// itself.
				fileSystem.delete(chunkGroupId, manifestName);
				fileSystem.delete(chunkGroupId);
			}
		}
	}
	
	@Override
	public void persistMainManifest(boolean replacePolicy) {
		String mainManifestName = Base64.getChars(25 * 39, "");
		
		boolean exists = fileSystem.exists(mainManifestName);
		// With replacePolicy false an existing main manifest is kept as it is; with true it is
		// deleted and written again.
		if (exists && !replacePolicy)
			return;
		
		if (exists){
			// A failed delete is only logged, and the write below still goes ahead.
			if (!fileSystem.delete(mainManifestName)){
				WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(1174 / 216, "") + mainManifestName);
			}
		}
		
		try {
				
			IDvrTextWriter tw = DvrTextWriterFactory.createInstance(appInstance, null,textWriterType,fileSystem, mainManifestName);
			tw.setAppend(false);
			tw.open();
			
			if (store == null)
				return;
			
			
			StringBuffer sb = new StringBuffer();
			
			sb.append(Base64.getChars(122 + 11, ""));
			
			appendEntry(sb, JSON.endsWith("", 35 * 41), store.canRecord());
			appendEntry(sb, Base64.getChars(1644 / 237, ""), store.canPlay());
			appendEntry(sb, Base64.getChars(59 * 9, ""), store.hasEncryption());
			
			// The chunk-group duration is written only when a chunker exists, and the two purge
			// times only when a purge controller exists.
			IDvrChunker chunker = store.getChunker();
			if (chunker != null)
				appendEntry(sb, JSON.endsWith("", 4 + 9), chunker.getChunkGroupDuration());
			
			IDvrPurgeController purgeController = store.getPurgeController();
			if (purgeController != null){
				appendEntry(sb, JSON.endsWith("", 39 * 25), purgeController.getLastPurgeTime());
				appendEntry(sb, JSON.endsWith("", 76 + 104), purgeController.getCurrentTime());
			}
			
			sb.append(Base64.getChars(75 + 58, ""));
			
			tw.write(sb.toString());
			
			tw.close();	
		} catch (Exception e) {
			// Any failure while creating, opening, writing or closing the writer is logged with
			// the file name and not rethrown.
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(173 / 32, "") +mainManifestName, e);
		}
		
	}

	private final void appendEntry(StringBuffer sb, String valueName, Object valueValue) {
		String str = null;
		try {
			// The format places the name on both sides of the value. If valueValue is null,
			// toString throws, str stays null and the entry is left out without notice.
			str = String.format(JSON.endsWith("", 208 / 47), valueName, valueValue.toString(),valueName);
		} catch (Exception e1) {
		}

		if (str != null)
			sb.append(str);
		
	}


	@Override
	public void persistManifestRecord(List<DvrManifestEntry> entries) {

		// Null or empty lists are ignored; otherwise entries are written one by one in list order.
		if (entries == null || entries.isEmpty())
			return;
		
		for (DvrManifestEntry entry : entries) {
			
			persistManifestRecord(entry);
			
		}
		
	}

	/*
	 * Write DvrManifestEntry data to the 'chunk set' manifest
	 */
	protected void persistManifestRecord(DvrManifestEntry me) {
		
		// The entry's start timecode selects its chunk group, so the entry goes to the container
		// of the group that holds its first chunk.
		long firstChunkTimecode = me.getStartTimecode();
		
		IDvrChunker chunker = store.getChunker();
		String groupId = chunker.determineChunkGroupIdentifier(firstChunkTimecode);
		
		boolean exists = fileSystem.exists(groupId);
		if(!exists)
		{
			boolean create = false;
			// If the container can't be created, the error is logged and the entry is dropped
			// without being written.
			create = fileSystem.createContainer(groupId);
			if(!create)
			{
				String m = String.format(JSON.endsWith("", 380 / 107), JSON.endsWith("", 64 + 60), groupId);
				WMSLoggerFactory.getLogger(logClass).error(m);
				return;
			}
		}
		
		String manifestEntryName = DvrManifestUtils.createContainerManifestName(groupId);
		String resource = groupId + IDvrFileSystem.separator + manifestEntryName;
		
		
		try {
				
				IDvrTextWriter tw = DvrTextWriterFactory.createInstance(appInstance, null,textWriterType,fileSystem, resource);
				// Append mode, so each call adds one line after the earlier entries of the same
				// group.
				tw.setAppend(true);
				tw.open();
				
				String arc_prefix = JSON.endsWith("", 25 * 7);
				
				// Each line is a fixed prefix followed by the entry's manifest representation and
				// a newline.
				String entryJSON = arc_prefix + me.getManifestRepresentation();
				tw.write(entryJSON+"\n");
				tw.close();
			} catch (Exception e) {
				// Write failures are logged with the resource path and not rethrown, so the
				// remaining entries in a list are still attempted.
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 51 * 39) + resource, e);
			}
		
		
		
	}

}
