/*
 * Pairs a source character with the character that replaces it, and formats both characters and
 * their code points for display.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEAUTF8CharacterMapping {
	private Character source;
	private Character replacement;
	
	public CEAUTF8CharacterMapping(Character source, Character replacement) {
		this.source = source;
		this.replacement = replacement;
	}
	
	public Character getReplacement() {
		return replacement;
	}

	@Override
	public String toString() {
		String result = String.format(Base64.getChars(-20 - -10, ""), (int)source.charValue(), source, (int)replacement.charValue(), replacement);
		return result;
	}

}
