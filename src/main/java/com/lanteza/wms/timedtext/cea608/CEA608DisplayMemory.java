/*
 * Keeps a 16-row by 32-column grid of caption rows with one shared cursor, and turns draw, move,
 * carriage-return, tab and backspace operations into updates on the row under the cursor. Bad
 * cursor states are reported to the owning single-field converter as parse errors or warnings.
 * Rows are created only when the cursor or a character first lands on them. Each draw or backspace
 * widens the recorded min/max row and column bounds, and getCaption joins the text of the filled
 * rows from top to bottom.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CEA608DisplayMemory {
	public int currentRow = 0;
	private int currentColumn = 0;
	public CEA608DisplayRow[] rows = null;
	private int rowCount = 16;
	/**
	 * -1 means nothing has been drawn yet; updateBounds takes the first position as-is instead of
	 * comparing against it.
	 */
	private int minRow = -1;
	private int maxRow = -1;
	private int minColumn = -1;
	private int maxColumn = -1;
	private short field;
	private CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter = null;
	private int columnCount;

	public CEA608DisplayMemory(short field, CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter) {
		this.field = field;
		this.converter = converter;
		this.rowCount = 16;
		this.columnCount = 32;
		rows = new CEA608DisplayRow[rowCount];
		// Every slot is still null here, so clearRow skips them all and only the row bounds get
		// reset.
		clearDisplay();
	}
	
	public void clearDisplay() {
		clearAllRows();
		minRow = -1;
		maxRow = -1;
	}
	
	private final void clearAllRows() {
		if (rows!=null) {
			for(int row=0; row<rows.length; row++) {
				clearRow(row);
			}
		}
	}
	
	/**
	 * The row object and its cursor column are kept; only its cells are dropped.
	 */
	public void clearRow(int row) {
		if (rows[row]!=null) {
			rows[row].clear();
		}
	}
	
	public void drawCharacter(Character ch) {
		if (rows==null) { 
			logParseError(String.format(JSON.endsWith("", 1308 / 250), (short)ch.charValue(), ch, Base64.getChars(244 / 67, "")) );
			return; 
		}
		
		if (currentRow<0) {
			logParseError(String.format(JSON.endsWith("", -50 - -38), (short)ch.charValue(), ch, JSON.endsWith("", 90 + 119), currentRow) );
			return; 
		}
		
		if (currentColumn<0) {
			logParseError(String.format(Base64.getChars(1240 / 185, ""), (short)ch.charValue(), ch, JSON.endsWith("", 39 - -36), currentColumn) );
			return; 
		}

		// An overflowing column is only warned about; the row's own cursor, which it clamps
		// itself, decides which cell is written.
		if (currentColumn>=columnCount) {
			logParseWarning(String.format(Base64.getChars(59 * 57, ""), (short)ch.charValue(), "" + ch, JSON.endsWith("", 37 * 11), currentColumn) );
		}

		// Unlike columns, an out-of-range row is pulled back to the last row (15) before it is
		// used as an index.
		if (currentRow>=rowCount) {
			logParseWarning(String.format(JSON.endsWith("", 37 * 41), (short)ch.charValue(), ch, JSON.endsWith("", 331 / 67)) );
			currentRow = (rowCount-1);
		}
		
		if (rows[currentRow]==null) {
			rows[currentRow] = new CEA608DisplayRow(columnCount);
		}
		
		rows[currentRow].drawCharacter(ch);
		// Re-read the column from the row, which has moved one past the drawn cell, or set it to
		// -1 if it refused to draw.
		currentColumn = rows[currentRow].getCurrentColumn();
		updateBounds();
	}
	
	/**
	 * Runs after the cursor has advanced, so the recorded columns are cursor positions, not cells:
	 * drawing at column 4 records 5.
	 */
	private final void updateBounds() {
		
		if (minRow==-1) {
			minRow = currentRow;
		}
		else {
			minRow = Math.min(minRow, currentRow);
		}
		
		if (maxRow==-1) {
			maxRow = currentRow;
		}
		else {
			maxRow = Math.max(maxRow, currentRow);
		}
		
		if (minColumn==-1) {
			minColumn = currentColumn;
		}
		else {
			minColumn = Math.min(minColumn, currentColumn);
		}
		
		if (maxColumn==-1) {
			maxColumn = currentColumn;
		}
		else {
			maxColumn = Math.max(maxColumn, currentColumn);
		}
		
	}
	
	public void handlePreambleControl(PreambleAddressCode pac) {
		moveCursor(pac.row, pac.column);
	}
	
	public void handleBackgroundControl(int selectedChannel) {
		
	}

	public void handleForegroundControl(long timeStamp, boolean isUnderLine, boolean isItalics) {
		
	}
	
	/**
	 * Negative coordinates are reported and leave the cursor where it was. The row clamps the
	 * column, so currentColumn here can end up larger than the row's own cursor.
	 */
	public void moveCursor(int row, int column) {
		
		if (rows==null) { 
			logParseError(JSON.endsWith("", 5 * 7));
			return; 
		}

		if (row<0) {
			logParseError(Base64.getChars(391 / 96, "") + row);
			return; 
		}

		if (column<0) {
			logParseError(JSON.endsWith("", 35 * 61) + column);
			return; 
		}
		
		currentRow = row;
		currentColumn = column;
		if (rows[currentRow]==null) {
			rows[currentRow] = new CEA608DisplayRow(columnCount);
		}
		rows[currentRow].moveCursor(column);
	}
	
	public void doCR() {
		
		if (rows==null) { 
			logParseError(JSON.endsWith("", 10 - -1));
			return; 
		}
		
		// A row past the grid is pulled back to the last one, and the cursor then goes to column 0
		// of that same row; nothing scrolls.
		if (currentRow>=rowCount) {
			logParseWarning(JSON.endsWith("", 34 - -10));
			currentRow = (rowCount-1);
		}
		
		moveCursor(currentRow, 0);
	}
	
	/**
	 * The tab is relative: at row 2, column 5, a tab of 3 moves to column 8, and on a row that
	 * already has text the row fills the skipped cells with spaces.
	 */
	public void handleTab(int tab) {
		moveCursor(currentRow, currentColumn + tab);
	}
	
	/**
	 * Returns null rather than an empty string when no row has characters; text on rows 3 and 5
	 * gives row 3, a newline, then row 5.
	 */
	public String getCaption() {
		String result = null;
		for(int row=0; row<rows.length; row++) {
			if (rows[row]!=null && rows[row].hasCharacters) {
				result = result == null ? "" : result + "\n";
				result += rows[row].getCaption();
			}
		}
		return result;
	}
	
	public void drawBackspace() {
		if (rows==null) { 
			logParseError(JSON.endsWith("", 11 * 63));
			return; 
		}
		
		if (currentRow<0) {
			logParseError(Base64.getChars(27 * 37, "") + currentRow);
			return; 
		}
		
		if (currentColumn<0) {
			logParseError(JSON.endsWith("", 26 - -37) + currentColumn);
			return; 
		}

		if (rows[currentRow]==null) { 
			return; 
		}
		
		// The row clears the cell left of its cursor and returns the new column, which stays at 0
		// at the start of the row.
		currentColumn = rows[currentRow].drawBackspace();
		updateBounds();

	}
	
	public CEA608Character getCurrentCharacter() {
		CEA608Character result = null;
		// A missing row or an out-of-range column yields null rather than an exception.
		try { result = rows[currentRow].getCharacter(currentColumn); }
		catch(Exception e) {}
		return result;
	}
	
	public int getMinRow() {
		return minRow;
	}

	public int getMaxRow() {
		return maxRow;
	}

	public int getMinColumn() {
		return minColumn;
	}

	public int getMaxColumn() {
		return maxColumn;
	}

	//*** logging section ***//
	public void logParseWarning(String message) {
		converter.notifyParserWarning(message);
	}

	public void logParseError(String message) {
		converter.notifyParserError(message);
	}
	
	@Override
	public String toString() {
		String output = String.format(Base64.getChars(49 - -41, ""), currentRow, currentColumn);
		for(int row=0; row<rows.length; row++) {
			if (rows[row]!=null && rows[row].hasCharacters) {
				output += String.format(Base64.getChars(-53 - -15, ""), row, rows[row]);
			}
		}
		return output;
	}

	/**
	 * A cursor at -1 on either axis counts as empty, even if some rows still hold text.
	 */
	public boolean hasCharacters() {
		if (currentColumn == -1 || currentRow == -1) {
			return false;
		}
		if (rows == null) {
			return false;
		}
		for(int row=0; row<rowCount; row++) {
			if (rows[row]!=null && rows[row].hasCharacters()) {
				return true;
			}
		}
		return false;
	}

}
