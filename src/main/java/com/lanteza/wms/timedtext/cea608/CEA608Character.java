package com.lanteza.wms.timedtext.cea608;

/**
 * One cell of a caption row.
 */
public class CEA608Character
{
	private Character character = null;

	/**
	 * Stores the character as given, including null.
	 */
	public void drawCharacter(Character character)
	{
		this.character = character;
	}

	public Character getCharacter()
	{
		return character;
	}
}
