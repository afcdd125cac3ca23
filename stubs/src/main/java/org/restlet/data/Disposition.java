// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.data;

/**
 * The Content-Disposition of a representation.
 */
public class Disposition
{
	public static final String TYPE_ATTACHMENT = "attachment";

	private String type;
	private String filename;

	public Disposition(String type)
	{
		this.type = type;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	/**
	 * The header value, e.g. attachment; filename="logs.zip".
	 */
	public String toString()
	{
		String value = type == null || type.isEmpty() ? TYPE_ATTACHMENT : type;
		if (filename != null)
			value += "; filename=\"" + filename.replace("\"", "\\\"") + "\"";
		return value;
	}
}
