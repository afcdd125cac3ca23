package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.ArrayList;
import java.util.List;

// the sample description of a data track: the sample entry types it holds (each written as an empty sample entry)
public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig
{
	/**
	 * Sample entry types in the order first added, without duplicates.
	 */
	private List<String> dataTypes = new ArrayList<String>();

	public void addDataType(String dataType)
	{
		if (!dataTypes.contains(dataType))
			dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	// takes the type of a whole sample entry
	@Override
	public int parse(byte[] data)
	{
		int pos = super.parse(data);
		if (pos <= 0)
			return 0;
		// Bytes 4 to 7 of the entry are its box type. ISO-8859-1 maps each byte to one char.
		addDataType(new String(data, 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1));
		// Takes the whole array as used.
		return data.length;
	}

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj) && dataTypes.equals(((QTWriterTrackCodecConfigData)obj).dataTypes);
	}

	@Override
	public int hashCode()
	{
		// Uses only the types. Equal objects always have equal types, so this stays consistent
		// with equals.
		return dataTypes.hashCode();
	}
}
