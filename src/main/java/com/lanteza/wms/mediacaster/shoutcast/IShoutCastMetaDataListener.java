package com.lanteza.wms.mediacaster.shoutcast;

/**
 * A SHOUTcast source that passes its header data, metadata and encoding info on to listeners.
 */
public interface IShoutCastMetaDataListener
{
	public void addMetaDataListener(IShoutCastMetaDataNotify listener);
	/**
	 * Returns true only if the listener was registered at the time of the call.
	 */
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener);
}
