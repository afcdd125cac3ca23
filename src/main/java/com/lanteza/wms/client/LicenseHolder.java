package com.lanteza.wms.client;

/**
 * Ties a licensed item (stream, recorder, transcoder) to its licence counter: it is valid only
 * once the counter has accepted it.
 */
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	/**
	 * Marks the item as counted; false when it was counted before.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		// accepted is stored only on the first grab, so a later grab can't flip a rejected item to
		// accepted.
		this.accepted = accepted;
		return true;
	}

	/**
	 * Returns {was counted, was accepted} and clears both.
	 */
	public synchronized boolean[] releaseConnection()
	{
		// Read before clearing so the caller knows what to release; a second release returns
		// {false, false}.
		boolean[] ret = {grabbed, accepted};
		grabbed = false;
		accepted = false;
		return ret;
	}

	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
