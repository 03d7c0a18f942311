package de.zalbeza.maprender.renderer.text;

import de.zalbeza.maprender.config.xml.osm.accessor.IOsmTextAccessor;
import de.zalbeza.maprender.resources.fonts.FontContext;

import java.awt.Graphics;
import java.util.ArrayList;

/**
 * Container for wrapped text rendering information
 */
public class TextRowContainer 
{
	/** Hard line break option with newline character */
	public static final String HARD_BREAK_CR1 = "\n";
	/** Hard line break option with escaped newline (&#92;n) */
	public static final String HARD_BREAK_CR2 = "\\n";
	/** Font format option: Italic */
	public static final String FORMAT_ITALIC = "<i>";
	/** Font format option: Bold */
	public static final String FORMAT_BOLD = "<b>";
	/** Font format option: Plain */
	public static final String FORMAT_PLAIN = "<p>";

	/** List of text rows */
	private ArrayList<TextRow> textRows = new ArrayList<>();


	private TextRowContainer()
	{
		// Do nothing here
	}


	/** Create a text row container with just text without any information */
	public static TextRowContainer createDummy(String text)
	{
		TextRowContainer result = new TextRowContainer();
		// Uses a space as wrap character and calculates no dimensions, so width queries return the
		// unmeasured -1 values until calculateStringDimension runs on the row.
		TextRow textRow = new TextRow(TextRow.TYPE_HARD_BREAK, " ", text);
		textRow.parse();
		
		result.textRows.add(textRow);
		
		return result;
	}
	
	
	/** Parse text container and create text rows on given parameters */
	public static TextRowContainer parse(String text,
			IOsmTextAccessor genericTextAccessor,
			FontContext fontContext,
			Graphics dummyCanvas,
			int minimumLineLength
	)
	{
		TextRowContainer result = new TextRowContainer();
		
		// Null or blank text gives a container with no rows, not one empty row.
		if ((text == null) || (text.trim().isEmpty()))
			return result;
		
		text = text.trim();
		
		double wrapWidth = genericTextAccessor.getWrapWidth();
		String wrapCharacter = genericTextAccessor.getWrapCharacter();
		
		ArrayList<String> hardBreakCharacters = new ArrayList<>();
		hardBreakCharacters.add(HARD_BREAK_CR1);
		hardBreakCharacters.add(HARD_BREAK_CR2);

		ArrayList<TextRow> newTextRows = new ArrayList<>();
		
		int indexStartBlock = 0;
		int indexEndBlock = 0;

		// Create rows on every hard break
		while (true)
		{
			int smallestIndexOfBreakerFound = Integer.MAX_VALUE;
			String breakerUsed = "";

			// Check all breakers and find the one occurring in text which is most near to the left
			for (String breaker : hardBreakCharacters)
			{
				// Both a real newline and the two characters backslash and n count as hard breaks.
				int index = text.indexOf(breaker, indexEndBlock);

				if ((index > -1) && (index < smallestIndexOfBreakerFound))
				{
					smallestIndexOfBreakerFound = index;
					breakerUsed = breaker;
				}
			}

			// Finish on no occurence found
			if (smallestIndexOfBreakerFound >= Integer.MAX_VALUE)
				break;

			// Empty blocks are kept, so "a\n\nb" gives the rows "a", "" and "b".
			indexStartBlock = smallestIndexOfBreakerFound;

			// Extract text block
			String textBlock = text.substring(indexEndBlock, indexStartBlock);

			// Add text block as new text row
			newTextRows.add(new TextRow(TextRow.TYPE_HARD_BREAK, wrapCharacter, textBlock));

			indexEndBlock = indexStartBlock + breakerUsed.length();
		}

		// Extract last text block
		String textBlock = text.substring(indexEndBlock);
		newTextRows.add(new TextRow(TextRow.TYPE_HARD_BREAK, wrapCharacter, textBlock));

		// Parse all text rows and calculate their dimensions
		for (int i=0; i < newTextRows.size(); i++)
		{
			newTextRows.get(i).parse();
			newTextRows.get(i).calculateStringDimension(fontContext, dummyCanvas);
		}
		
		// Break text row on soft break point (on word breaker) if its length exceeds maximum row length
		if (wrapWidth > 0)
		{
			for (int i=0; i < newTextRows.size(); i++)
			{
				TextRow textRow = newTextRows.get(i);
				double rowWidth = textRow.getStringWidth();
				
				if (rowWidth > wrapWidth)
				{
					// wrapWidth is truncated to whole pixels for breaking, while the test above
					// compares the unrounded value.
					ArrayList<TextRow> splitRows = textRow.breakRowAfterLength((int) wrapWidth, fontContext, dummyCanvas);
					newTextRows.remove(i);
					newTextRows.addAll(i, splitRows);
					
					// Set index to last split row to not reanalyze the split rows
					i += splitRows.size() -1;
				}
			}
		}
		
		// Join rows that are shorter than the minimum line length with a neighbouring row
		for (int i=0; i < newTextRows.size(); i++)
		{
			TextRow textRow = newTextRows.get(i);
			// minimumLineLength counts characters of the parsed, trimmed text, not pixels.
			int rowWidth = textRow.getParsedText().trim().length();

			// Only process rows which are too small
			if (rowWidth >= minimumLineLength)
				continue;

			// Integer.MAX_VALUE marks a missing neighbour so the existing one is chosen. A single
			// row has neither neighbour and stays as it is. Ties go to the previous row.
			int previousRowLength = Integer.MAX_VALUE;
			int nextRowLength = Integer.MAX_VALUE;

			// Get length of row before
			if (i >= 1)
			{
				previousRowLength = newTextRows.get(i-1).getParsedText().trim().length();
			}
			
			// Get length of row after
			if (i <= newTextRows.size()-2)
			{
				nextRowLength = newTextRows.get(i+1).getParsedText().trim().length();
			}
			
			// Join text row with row which results in shorter union
			if (previousRowLength <= nextRowLength)
			{
				if (i > 0)
				{
					// The merged row keeps the previous row's break type and is not checked again
					// against the minimum.
					newTextRows.get(i-1).add(textRow);
					newTextRows.remove(i);
					
					// Next index is same as active row was removed
					i--;
				}
			}
			else
			{
				if (i < newTextRows.size()-1)
				{
					// The next row is absorbed here, and the loop then moves past the merged row
					// without checking it again.
					textRow.add(newTextRows.get(i+1));
					newTextRows.remove(i+1);
				}
			}
		}
		
		// Calculate string dimension of all text rows
		for (int i=0; i < newTextRows.size(); i++)
		{
			TextRow textRow = newTextRows.get(i);
			// Needed because add() re-parses rows and breakRowAfterLength returns unmeasured rows.
			textRow.calculateStringDimension(fontContext, dummyCanvas);
		}
		
		result.textRows = newTextRows;

		return result;
	}


	/** Merge all rows to one single row */
	public void mergeToSingleLine(FontContext fontContext, Graphics dummyCanvas)
	{
		if (textRows.size() > 0)
		{
			String wrapCharacter = textRows.get(0).getWrapCharacter();
			String fullText = getFullText();
			ArrayList<TextRowEntry> textRowEntries = new ArrayList<>();
			
			// Iterate over all rows and add content to new row
			for (int i=0; i < textRows.size(); i++)
			{
				TextRow textRow = textRows.get(i);
				
				// Existing entries are reused without re-parsing, and a text entry holding the
				// wrap character separates the rows.
				textRowEntries.addAll(textRow.getTextRowEntries());

				// Add wrap character between rows
				if (i < textRows.size()-1)
					textRowEntries.add(new TextRowEntry(TextRowEntry.TYPE_TEXT, wrapCharacter));
			}

			TextRow newTextRow = new TextRow(TextRow.TYPE_HARD_BREAK, wrapCharacter, fullText);
			newTextRow.setTextRowEntries(textRowEntries);
			newTextRow.calculateStringDimension(fontContext, dummyCanvas);
			
			textRows.clear();
			textRows.add(newTextRow);
		}
	}


	/** Calculate maximum row width in container */
	public int getMaxRowWidth()
	{
		int maxRowLength = 0;
		
		for (TextRow textRow : textRows)
		{
			maxRowLength = Math.max(maxRowLength, textRow.getStringWidth());
		}
		
		return maxRowLength;
	}


	/** Get full text of all rows */
	public String getFullText()
	{
		String fullText = "";
		
		if (textRows.size() > 0)
		{
			fullText = textRows.get(0).getFullText();

			for (int i=1; i < textRows.size(); i++)
			{
				TextRow textRow = textRows.get(i);
				// Each following row is prefixed with its own wrap character, whereas
				// getParsedText joins rows with a space.
				fullText += textRow.getWrapCharacter() + textRow.getFullText();
			}
		}
		
		return fullText;
	}


	/** Get text of all rows */
	public String getParsedText()
	{
		String parsedText = "";
		
		if (textRows.size() > 0)
		{
			parsedText = textRows.get(0).getParsedText();

			for (int i=1; i < textRows.size(); i++)
			{
				TextRow textRow = textRows.get(i);
				parsedText += " " + textRow.getParsedText();
			}
		}
		
		return parsedText.trim();
	}


	/** Get all text rows */
	public ArrayList<TextRow> getTextRows()
	{
		return textRows;
	}


	@Override
	public String toString() {
		return "TextRowContainer[" +
				"textRows=" + textRows +
				']';
	}

}
