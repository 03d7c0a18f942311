package de.zalbeza.maprender.renderer.text;

import de.zalbeza.maprender.resources.fonts.FontContext;
import de.zalbeza.maprender.resources.fonts.FontsUtil;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Data structure for one text or formatting entry in a row
 */
public class TextRowEntry 
{
	/** Text element */
	public static final int TYPE_TEXT = 0;
	/** Formatting element */
	public static final int TYPE_FORMAT = 1;

	/** Type of active text entry */
	private int type;
	/** Text without parsing */
	private String text;
	/**
	 * -1 marks values that are not yet calculated.
	 */
	private int stringWidth = -1;
	private int stringHeight = -1;
	private int maxDescent = -1;

	
	public TextRowEntry(int type, String text)
	{
		this.text = text;
		this.type = type;
	}


	/** Get type of element */
	public int getType()
	{
		return type;
	}


	/** Get full text */
	public String getFullText()
	{
		return text;
	}


	/** Get text with wrap characters replaced by spaces */
	public String getParsedText(String wrapCharacter)
	{
		// replaceAll treats wrapCharacter as a regular expression.
		return text.replaceAll(wrapCharacter, " ");
	}
	

	/** Get font format as constants from java.awt.Font */
	public int getFaceStyle()
	{
		if (type == TYPE_FORMAT)
		{
			if (TextRowContainer.FORMAT_BOLD.equals(text))
			{
				return Font.BOLD;
			}
			else if (TextRowContainer.FORMAT_ITALIC.equals(text))
			{
				return Font.ITALIC;
			}
			
			// Any other format tag, including <p>, gives plain, and text entries give -1.
			return Font.PLAIN;
		}
		
		return -1;
	}


	/** Calculate string dimension and store values */
	public void calculateStringDimension(FontContext fontContext, Graphics dummyCanvas)
	{
		if (type == TYPE_TEXT)
		{
			int length = 0;
			int height = 0;
			int maxDescent = 0;
			
			for (int i=0; i < text.length(); i++)
			{
				String letter = String.valueOf(text.charAt(i));
				
				// Get best matching font from font table
				Font font = FontsUtil.getBestFittingFont(fontContext, letter);
				dummyCanvas.setFont(font);
				FontMetrics fontMetrics = dummyCanvas.getFontMetrics();
				length += fontMetrics.stringWidth(letter);
				height = Math.max(height, fontMetrics.getHeight());
				maxDescent = Math.max(maxDescent, fontMetrics.getMaxDescent());
			}
			
			this.stringWidth = length;
			this.stringHeight = height;
			this.maxDescent = maxDescent;
		}
		else
		{
			// Format entries take no space, so they always fit when rows are broken.
			this.stringWidth = 0;
			this.stringHeight = 0;
			this.maxDescent = 0;
		}
	}


	/** Get string width */
	public int getStringWidth()
	{
		return stringWidth;
	}


	/** Get string height */
	public int getStringHeight()
	{
		return stringHeight;
	}


	/** Get maximum font descent */
	public int getMaxDescent()
	{
		return maxDescent;
	}


	/** Get width of longest not breakable text part */
	public int getLongestUnbreakableTextPart(FontContext fontContext, Graphics dummyCanvas, String wrapCharacter)
	{
		int longestUnbreakableWord = 0;
		
		if (type == TYPE_TEXT)
		{
			String[] words = text.split(wrapCharacter);
			
			for (String word : words)
			{
				// One font is chosen for the whole word, so the result can differ from the
				// per-letter width from calculateStringDimension.
				Font font = FontsUtil.getBestFittingFont(fontContext, word);
				dummyCanvas.setFont(font);
				FontMetrics fontMetrics = dummyCanvas.getFontMetrics();
				longestUnbreakableWord = Math.max(longestUnbreakableWord, fontMetrics.stringWidth(word));
			}
		}
		
		return longestUnbreakableWord;
	}


	@Override
	public String toString() {
		return "TextRowEntry[" +
				"type=" + ((type == TYPE_FORMAT) ? "TYPE_FORMAT" : "TYPE_TEXT") +
				", text='" + text + '\'' +
				']';
	}
	
}
