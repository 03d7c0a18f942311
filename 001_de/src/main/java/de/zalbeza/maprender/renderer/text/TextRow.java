package de.zalbeza.maprender.renderer.text;

import de.zalbeza.maprender.resources.fonts.FontContext;

import java.awt.Graphics;
import java.util.ArrayList;

/**
 * Data structure for one line of text
 */
public class TextRow 
{
	/** Hard line break */
	public static final int TYPE_HARD_BREAK = 0;
	/** Soft line break */
	public static final int TYPE_SOFT_BREAK = 1;

	/** Type of row */
	private int breakType;
	private String text;
	private ArrayList<TextRowEntry> textRowEntries = new ArrayList<>();
	private String wrapCharacter;

	
	public TextRow(int breakType, String wrapCharacter, String text)
	{
		this.breakType = breakType;
		this.text = text;
		this.wrapCharacter = wrapCharacter;
	}


	/** Get type of row */
	public int getBreakType()
	{
		return breakType;
	}


	/** Set type of row */
	public void setBreakType(int breakType)
	{
		this.breakType = breakType;
	}


	/** Get full text of row */
	public String getFullText()
	{
		return text;
	}


	/** Get wrap character */
	public String getWrapCharacter() 
	{
		return wrapCharacter;
	}


	/** Get all text row entries */
	public ArrayList<TextRowEntry> getTextRowEntries() 
	{
		return textRowEntries;
	}
	
	
	/** Set all text row entries */
	public void setTextRowEntries(ArrayList<TextRowEntry> textRowEntries) 
	{
		this.textRowEntries = textRowEntries;
	}


	/** Get parsed text */
	public String getParsedText()
	{
		StringBuffer parsedText = new StringBuffer();
		
		for (TextRowEntry textRowEntry : textRowEntries)
		{
			// Format tags are left out and wrap characters become spaces.
			if (textRowEntry.getType() == TextRowEntry.TYPE_TEXT)
			{
				parsedText.append(textRowEntry.getParsedText(wrapCharacter));
			}
		}
		
		return parsedText.toString();
	}


	/** Parse text in text rows */
	public void parse()
	{
		textRowEntries.clear();

		ArrayList<String> formatCharacters = new ArrayList<>();
		formatCharacters.add(TextRowContainer.FORMAT_BOLD);
		formatCharacters.add(TextRowContainer.FORMAT_ITALIC);
		formatCharacters.add(TextRowContainer.FORMAT_PLAIN);

		int indexStartBlock = 0;
		int indexEndBlock = 0;

		// Find all occurences of formatting tags
		while (true)
		{
			int smallestIndexOfBreakerFound = Integer.MAX_VALUE;
			String breakerUsed = "";

			// Check all breakers and find the one occurring in text which is most near to the left
			for (String breaker : formatCharacters)
			{
				// Searching from the end of the previous tag keeps the same tag from being found
				// again.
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

			indexStartBlock = smallestIndexOfBreakerFound;

			// Extract text block
			String textBlock = text.substring(indexEndBlock, indexStartBlock);

			// Add text block and tag to text rows
			if (textBlock.length() > 0)
				textRowEntries.add(new TextRowEntry(TextRowEntry.TYPE_TEXT, textBlock));

			// Format tags stay as their own entries so their position between words survives the
			// word split below.
			textRowEntries.add(new TextRowEntry(TextRowEntry.TYPE_FORMAT, breakerUsed));

			indexEndBlock = indexStartBlock + breakerUsed.length();
		}

		// Extract last text block
		String textBlock = text.substring(indexEndBlock);
		// Unlike the blocks before a tag, the last block is added even when it is empty, so ""
		// parses to one empty text entry.
		textRowEntries.add(new TextRowEntry(TextRowEntry.TYPE_TEXT, textBlock));
		
		// Replace all text entries with entries covering only one word
		for (int i=0; i < textRowEntries.size(); i++)
		{
			TextRowEntry textRowEntry = textRowEntries.get(i);
			
			// Word split is only needed for text entries
			if (textRowEntry.getType() != TextRowEntry.TYPE_TEXT)
				continue;
			
			ArrayList<TextRowEntry> newEntries = new ArrayList<>();
			// split treats wrapCharacter as a regular expression and drops trailing empty strings.
			// With a space, "a b " gives the entries "a " and "b", and " " alone gives no words at
			// all.
			String[] words = textRowEntry.getFullText().split(wrapCharacter);

			// Iterate over all words in text entry
			for (int k=0; k < words.length; k++)
			{
				if (k < words.length -1)
				{
					// Add word with wrapping character if word is not at the end of text entry
					TextRowEntry newEntry = new TextRowEntry(TextRowEntry.TYPE_TEXT, words[k] + wrapCharacter);
					newEntries.add(newEntry);
				}
				else
				{
					// Add plain word if it is at the end of text entry
					TextRowEntry newEntry = new TextRowEntry(TextRowEntry.TYPE_TEXT, words[k]);
					newEntries.add(newEntry);
				}
			}
			
			// Replace old entry with new split entries
			textRowEntries.remove(i);
			textRowEntries.addAll(i, newEntries);
			
			// Set index to last inserted entry so the loop continues with the following entry
			i = i + newEntries.size() - 1;
		}
	}


	/** Calculate the string dimension (width and height) of all row entries */
	public void calculateStringDimension(FontContext currentFontContext, Graphics dummyCanvas)
	{
		for (TextRowEntry entry : textRowEntries)
		{
			entry.calculateStringDimension(currentFontContext, dummyCanvas);
		}
	}


	/** Get string width */
	public int getStringWidth()
	{
		// Only valid after calculateStringDimension, because each unmeasured entry counts as -1.
		int rowLength = 0;
		
		for (TextRowEntry entry : textRowEntries)
		{
			rowLength += entry.getStringWidth();
		}
		
		return rowLength;
	}


	/** Get string height */
	public int getStringHeight()
	{
		// The row is as tall as its tallest entry, and a row without entries has height 0.
		int rowHeight = 0;

		for (TextRowEntry entry : textRowEntries)
		{
			rowHeight = Math.max(rowHeight, entry.getStringHeight());
		}

		return rowHeight;
	}


	/** Get maximum font descent */
	public int getMaxDescent()
	{
		int maxDescent = 0;

		for (TextRowEntry entry : textRowEntries)
		{
			maxDescent = Math.max(maxDescent, entry.getMaxDescent());
		}

		return maxDescent;
	}


	/** Add text row to this text row */
	public void add(TextRow other)
	{
		// Joins with exactly one wrap character and then re-parses. The new entries are
		// unmeasured, so dimensions must be calculated again before widths are read.
		if (text.endsWith(wrapCharacter))
		{
			text += other.text;
		}
		else
		{
			text += wrapCharacter + other.text;
		}
		
		parse();
	}


	/** Get width of longest not breakable text part */
	public int getLongestUnbreakableTextPart(FontContext fontContext, Graphics dummyCanvas)
	{
		int longestUnbreakableWord = 0;

		for (TextRowEntry entry : textRowEntries)
		{
			int longestUnbreakableTextPart = entry.getLongestUnbreakableTextPart(fontContext, dummyCanvas, wrapCharacter);
			longestUnbreakableWord = Math.max(longestUnbreakableWord, longestUnbreakableTextPart);
		}
		
		return longestUnbreakableWord;
	}


	/** Break text row after a given length and return the resulting new text rows */
	public ArrayList<TextRow> breakRowAfterLength(int maxLength, FontContext fontContext, Graphics dummyCanvas)
	{
		// Fills rows greedily while the summed width stays within maxLength, so entries must be
		// measured before this is called. The first returned row keeps a hard break and all later
		// ones get a soft break. Returned rows are parsed but not measured. Example: maxLength 100
		// and widths 40, 40, 40 give rows of 80 and 40.
		ArrayList<TextRow> result = new ArrayList<>();

		String newText = "";
		int newTextLength = 0;
		boolean isFirstNewRow =  true;
		
		for (int i=0; i < textRowEntries.size(); i++)
		{
			TextRowEntry textRowEntry = textRowEntries.get(i);
			
			int entryLength = textRowEntry.getStringWidth();
			
			// Extend row if max length is not exceeded
			if (newTextLength + entryLength <= maxLength)
			{
				// Set new full text
				newTextLength += entryLength;
				newText += textRowEntry.getFullText();
				
				// If last text row entry is reached, add last remaining text
				if (i == textRowEntries.size()-1)
				{
					TextRow newTextRow = new TextRow((isFirstNewRow) ? TextRow.TYPE_HARD_BREAK : TextRow.TYPE_SOFT_BREAK, wrapCharacter, newText);
					newTextRow.parse();
					isFirstNewRow = false;
					
					newText = "";
					newTextLength = 0;
					
					result.add(newTextRow);
				}
			}
			
			// Create new row if row entry length is larger than max length
			else if (entryLength > maxLength)
			{
				// Add current row before if not empty
				if (newTextLength > 0)
				{
					TextRow newTextRow = new TextRow((isFirstNewRow) ? TextRow.TYPE_HARD_BREAK : TextRow.TYPE_SOFT_BREAK, wrapCharacter, newText);
					newTextRow.parse();
					isFirstNewRow = false;

					newText = "";
					newTextLength = 0;
					
					// Add new row to return list
					result.add(newTextRow);
				}
				
				// Add absolute long row
				newTextLength += entryLength;
				// An entry wider than maxLength cannot be split further, so it becomes a row of
				// its own even though it overflows.
				newText += textRowEntry.getFullText();
				
				TextRow newTextRow = new TextRow((isFirstNewRow) ? TextRow.TYPE_HARD_BREAK : TextRow.TYPE_SOFT_BREAK, wrapCharacter, newText);
				newTextRow.parse();
				isFirstNewRow = false;

				newText = "";
				newTextLength = 0;

				// Add new row to return list
				result.add(newTextRow);
			}
			
			// Create new row if row entry does not fit into the current row
			else
			{
				// Add all text before current text row entry
				if (newTextLength > 0)
				{
					TextRow newTextRow = new TextRow((isFirstNewRow) ? TextRow.TYPE_HARD_BREAK : TextRow.TYPE_SOFT_BREAK, wrapCharacter, newText);
					newTextRow.parse();
					isFirstNewRow = false;

					newText = "";
					newTextLength = 0;

					// Add new row to return list
					result.add(newTextRow);
				}

				// Set new full text to current text row entry
				newTextLength = entryLength;
				newText = textRowEntry.getFullText();
				
				// The entry fits alone but not together with the pending text, so a non-empty row
				// was always flushed above and the row started here is never the first.
				isFirstNewRow = false;
				
				// If last text row entry is reached, add last remaining text
				if (i == textRowEntries.size()-1)
				{
					TextRow newTextRow = new TextRow((isFirstNewRow) ? TextRow.TYPE_HARD_BREAK : TextRow.TYPE_SOFT_BREAK, wrapCharacter, newText);
					newTextRow.parse();
					isFirstNewRow = false;

					newText = "";
					newTextLength = 0;

					result.add(newTextRow);
				}
			}
		}
		
		return result;
	}
	
	
	@Override
	public String toString() {
		return "TextRow[" +
				"breakType=" + ((breakType == TYPE_HARD_BREAK) ? "TYPE_HARD_BREAK" : "TYPE_SOFT_BREAK") +
				", text='" + text + '\'' +
				", textRowEntries=" + textRowEntries +
				']';
	}
	
}
