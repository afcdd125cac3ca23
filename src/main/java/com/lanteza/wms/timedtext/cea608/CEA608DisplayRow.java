/*
 * Stores one caption row as a fixed array of character cells with its own cursor column, which
 * drawing moves forward and backspace moves back. Null cells are skipped when the row becomes
 * caption text, and hasCharacters tracks whether any cell is filled.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

public class CEA608DisplayRow {
	public boolean hasCharacters = false;
	public int currentColumn = 0;
	public CEA608Character[] characters = null;
	private int columnCount = 32;
	
	public CEA608DisplayRow(int columnCount) {
		this.columnCount = columnCount;
		currentColumn = 0;
		clear();
	}
	
	public void clear() {
		hasCharacters = false;
		// A fresh cell array replaces the old one, and the cursor column is left unchanged.
		characters = new CEA608Character[columnCount];
	}

	public int drawCharacter(Character ch) {
		if (!isValid()) {
			currentColumn = -1;
			return currentColumn;
		}

		// At the right edge the cursor steps back one, so extra characters overwrite the last
		// cell: with 32 columns, a character drawn at column 32 lands in cell 31 and the cursor
		// returns to 32.
		if (currentColumn==columnCount) {
			currentColumn--;
		}
		
		if (characters[currentColumn] == null) {
			characters[currentColumn] = new CEA608Character();
		}
		characters[currentColumn].drawCharacter(ch);
		hasCharacters = true;
		currentColumn++;
		return currentColumn;
	}

	public int getCurrentColumn() {
		return currentColumn;
	}

	public void setCurrentColumn(int currentColumn) {
		this.currentColumn = currentColumn;
	}
	
	/**
	 * Moving right on a row that already has text draws spaces into the gap so that it shows in
	 * the caption. On an empty row, or when moving left, the cursor just jumps. Either way it ends
	 * no further right than the last column.
	 */
	public void moveCursor(int column) {
		if (hasCharacters && column > currentColumn) {
			for(int i=currentColumn; i<column; i++) {
				if (i<columnCount) {
					drawCharacter(' ');
				}
			}
		}
		else {
			currentColumn = column;
		}
		if (currentColumn >= columnCount) {
			currentColumn = columnCount - 1;
		}
	}
	
	private final boolean isValid() {
		if (characters == null) {
			return false;
		}
		// A negative column makes drawCharacter refuse to draw and set the cursor to -1.
		if (currentColumn < 0) {
			System.out.println(JSON.endsWith("", 22 - 52) + currentColumn);
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		String result = "";
		for(CEA608Character ccchar : characters) {
			if (ccchar == null) {
				result += "";
			}
			else {
				result += ccchar.getCharacter();
			}
		}
		
		return result;
		
	}
	
	public String getCaption() {
		String result = "";
		for(CEA608Character cchr: characters) {
			if (cchr != null) {
				result += cchr.getCharacter();
			}
		}
		
		return result;
		
	}

	public CEA608Character getCharacter(int column) {
		CEA608Character result = null;
		try { result = characters[column]; }
		catch(Exception e) {}
		return result;
	}
	
	
	/**
	 * Rescanning the row after clearing the cell lets hasCharacters turn false once the last
	 * filled cell is gone.
	 */
	public int drawBackspace() {
		if (currentColumn<=0)
			return currentColumn;
		currentColumn--;
		characters[currentColumn] = null;
		hasCharacters = hasAnyCharacter();
		return currentColumn;
	}
	
	private final boolean hasAnyCharacter() {
		for(CEA608Character ccchar : characters) {
			if (ccchar != null) {
				return true;
			}
		}
		return false;
	}

	public boolean hasCharacters() {
		return hasCharacters;
	}
}
