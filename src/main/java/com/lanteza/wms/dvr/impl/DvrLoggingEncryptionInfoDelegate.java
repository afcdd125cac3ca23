/*
 * Wraps the base encryption-info lookup with logging and returns the superclass result unchanged.
 * It first builds a description of the request from the chunk group index, stream name, range and
 * manifest entry. It then asks the superclass for the info and logs one line whose format depends
 * on the result. A null result, a Cupertino, PlayReady or CENC result, and any other type each get
 * their own format; the last of these includes its encryption type. An exception while logging is
 * caught and logged as a warning, so it does not change what is returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate 
{

	/**
	 * Log lines from this delegate are filed under the factory class rather than this class.
	 */
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;
	
	@Override
	public IDvrEncryptionInfo getEncryptionInfo(	int chunkGroupIndex, int chunkGroupRange, DvrManifestEntry entry, IHTTPStreamerApplicationContext ctx, IDvrStreamStore store) 
	{
		// Built before the lookup so the same request description prefixes every log line below.
		String strIn = String.format(Base64.getChars(13 * 41, ""), chunkGroupIndex, store.getStreamName(), chunkGroupRange, entry);
		
		IDvrEncryptionInfo rc = super.getEncryptionInfo(chunkGroupIndex, chunkGroupRange, entry, ctx, store);
		
		try 
		{
			if (rc == null)
			{
				WMSLoggerFactory.getLogger(logClass).info(strIn + Base64.getChars(430 / 96, ""));
			}
			else if (rc instanceof CupertinoEncInfo)
			{
				CupertinoEncInfo ki = (CupertinoEncInfo)rc;
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 1530 / 248), strIn,ki.isValid(),ki));
			}
			else if (rc instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo ki = (PlayReadyKeyInfo)rc;
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(8 - 14, ""), strIn,ki));
			}
			else if (rc instanceof CencInfo)
			{
				CencInfo ki = (CencInfo)rc;
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 3 * 41), strIn,ki.isValid(),ki));
			}
			else 
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(1106 / 166, ""), strIn, rc.getEncryptionType(), rc));
			}
		} 
		catch (Exception e) 
		{
			// Reached when formatting or the result's toString throws; the result is still
			// returned after the warning.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -61 - 3), strIn,rc), e);
		}
		
		return rc;
	}

}
