package com.lanteza.wms.drm.module.buydrm;

/**
 * A key got from the key server for a stream (as in the response), with the time it was last used.
 */
public class BuyDRMKeyCacheEntry extends BuyDRMKeyCacheResponse
{
	/**
	 * Time this entry was last used; it stays zero until setTimecode is called.
	 */
	public long timecode = 0;

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
}
