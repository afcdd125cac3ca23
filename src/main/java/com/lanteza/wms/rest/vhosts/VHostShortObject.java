/*
 * ShortObject of a vhost name and its href, used as one entry of the vhost list.
 */
package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ShortObject;

/**
 * Entry of the vhost list.
 */
public class VHostShortObject extends ShortObject
{
	public VHostShortObject()
	{
	}

	public VHostShortObject(String name, String href)
	{
		super(name, href);
	}
}
