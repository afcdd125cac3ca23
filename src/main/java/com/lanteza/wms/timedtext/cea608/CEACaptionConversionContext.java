package com.lanteza.wms.timedtext.cea608;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings for converting text to CEA-608 captions, loaded per virtual host: the replacement of
 * characters that CEA-608 can not show by ones it can.
 */
public class CEACaptionConversionContext
{
	private Map<Character, CEAUTF8CharacterMapping> characterMapping = new HashMap<Character, CEAUTF8CharacterMapping>();

	/**
	 * The getter returns this map itself, so entries put into it affect later conversions.
	 */
	public Map<Character, CEAUTF8CharacterMapping> getCharacterMapping()
	{
		return characterMapping;
	}
}
