/*
 * Contract for an ID3v2 frame: id, flags and size, with body reading and writing kept apart from
 * serializing the whole frame.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public interface IID3V2Frame
{
	public int getBodySize();

	public void deserializeBody(byte[] buf, int pos, int len);

	public int serializeBody(byte[] buf, int pos);

	public int serialize(byte[] buf, int pos);

	public String getIdStr();

	public void setIdStr(String idStr);

	public int getFlags();

	public void setFlags(int flags);

	public int getSize();

	public String getMapIdStr();
}
