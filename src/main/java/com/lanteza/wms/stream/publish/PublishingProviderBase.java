package com.lanteza.wms.stream.publish;

/**
 * What the publishing providers share: whether the source's metadata is published.
 */
public abstract class PublishingProviderBase
{
	/**
	 * Defaults to true here, but Stream sets it on every provider it creates, and Stream's own
	 * default is false.
	 */
	protected boolean sendOnMetadata = true;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
