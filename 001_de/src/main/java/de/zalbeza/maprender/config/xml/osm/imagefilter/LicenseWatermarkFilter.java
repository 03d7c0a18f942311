package de.zalbeza.maprender.config.xml.osm.imagefilter;

import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.request.RenderRequest;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hides the license customer in the lowest red and green bits of the image.
 * The data is repeated in blocks of 46x46 pixel red/green cells, each block
 * surrounded by a 2 pixel border with red corners and green edges.
 */
public class LicenseWatermarkFilter extends AbstractOsmStyleImageFilter {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	// : MagicNumbers : start
	// watermark values
	private static final int WATERMARK_BLOCK_SIZE = 46; // pixel red/green part
														// in block
	private static final int WATERMARK_CELL_SIZE = 2; // pixel of one red or
														// green cell in block

	private static final int WATERMARK_BORDER_SIZE = 2; // border around red/green
												// block

	private static final int VALUE_FALSE = 0; // GREEN indicator
	private static final int VALUE_TRUE = 1; // RED indicator
	private static final int VALUE_UNKNOWN = 2; // neither clearly red nor green
	// : MagicNumbers : end	

	// contains rendering settings
	private RenderRequest renderRequest;

	public LicenseWatermarkFilter(RenderRequest renderRequest) {
		this.renderRequest = renderRequest;
	}

	/**
	 * Sets the license watermark blocks into the image.
	 */
	@Override
	public void applyFilter(RenderImageLayer renderImageLayer) {

		// licensing infos
		String customerID = renderRequest.getLicense().getLicense().getSource()
				.getMandatory().getCustomerId();
		String customer = renderRequest.getLicense().getLicense().getSource()
				.getMandatory().getCustomer();
		String content = customerID + " " + customer;

		BufferedImage image = renderImageLayer.getImage();
		WritableRaster raster = image.getRaster();

		// the blocks are centered in the image,
		// so the start of the first block depends on image dimensions
		int imageSize = raster.getWidth(); // image width == height
		int blockWithBorder = WATERMARK_BLOCK_SIZE + 2
				* WATERMARK_BORDER_SIZE;
		int offset = (imageSize % blockWithBorder) / 2;

		// red/green bits representing the data
		// to be encoded as watermark
		int cells = (int) Math.pow(WATERMARK_BLOCK_SIZE / WATERMARK_CELL_SIZE,
				2);
		boolean watermarkAsBooleanArray[] = getWatermarkAsBooleanArray(content,
				cells);

		// parse image and put blocks
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {

				// a block starts on every block grid position
				// that leaves room for a whole block
				boolean isBlockStart = false;
				if ((x - offset) % blockWithBorder == 0
						&& x + blockWithBorder < imageSize
						&& (y - offset) % blockWithBorder == 0
						&& y + blockWithBorder < imageSize) {
					isBlockStart = true;
				}
				if (isBlockStart) {

					// write border and cell bits
					int cellCounter = -1;
					for (int j = 0; j < blockWithBorder; j++) { // y
						for (int i = 0; i < blockWithBorder; i++) { // x
							if (isBorderCorner(i, j, blockWithBorder)) { // border
																			// corner
								float rgba[] = new float[4];
								rgba = raster.getPixel(x + i, y + j, rgba);
								float newRGBA[] = setValueWatermark(rgba, true,
										false);
								raster.setPixel(x + i, y + j, newRGBA);
							} else if (isBorderEdge(i, j, blockWithBorder)) { // border
																				// edge
								float rgba[] = new float[4];
								rgba = raster.getPixel(x + i, y + j, rgba);
								float newRGBA[] = setValueWatermark(rgba,
										false, true);
								raster.setPixel(x + i, y + j, newRGBA);
							} else if (i % WATERMARK_CELL_SIZE == 0 && j % WATERMARK_CELL_SIZE == 0) { // top left
																				// corner
																				// of
																				// new
																				// watermark
																				// cell
								cellCounter++;
								boolean watermarkBoolean = watermarkAsBooleanArray[cellCounter];

								// fill all pixels of the cell
								for (int n = 0; n < WATERMARK_CELL_SIZE; n++) {
									for (int m = 0; m < WATERMARK_CELL_SIZE; m++) {
										float rgba[] = new float[4];
										rgba = raster.getPixel(x + i + m, y
												+ j + n, rgba);
										float newRGBA[] = setValueWatermark(
												rgba, watermarkBoolean,
												!watermarkBoolean);
										raster.setPixel(x + i + m, y + j + n,
												newRGBA);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public void checkWatermark(BufferedImage image) {
		log.info("checkWatermark: checking watermark of given image");

		// parse image raster
		WritableRaster raster = image.getRaster();

		// search for first watermark block
		Point blockStart = searchBlockStart(raster);

		// reconstruct watermark data
		if (blockStart != null) {

			// read block at first position
			// and block values at given block distance
			boolean values[] = readBlockValues(blockStart, raster);
			String watermark = getWatermarkFromBooleanArray(values);
			log.info("checkWatermark: watermark is: " + watermark);
		} else {
			log.info("checkWatermark: no watermark blocks found ");
		}
	}

	/**
	 * Converts the content into the boolean cell values of a watermark block.
	 * 
	 * @param content
	 * @param cells
	 * @return
	 */
	private boolean[] getWatermarkAsBooleanArray(String content, int cells) {
		
		// encode string
		byte contentBytes[] = content.getBytes();
		try {
			contentBytes = content.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			log
					.warn("applyFilter: Encoding UTF-8 not supported. Using default encoding instead.");
		}

		// put the bytes in the corresponding size array
		// substring if too long and do NOT fill up	
		byte watermarkBytes[] = new byte[cells / 8];
		System.arraycopy(contentBytes, 0, watermarkBytes, 0, Math.min(
				watermarkBytes.length, contentBytes.length));

		// create array of boolean values for red areas
		// 0/green = false
		// 1/red = true
		boolean[] watermarkBooleans = new boolean[cells];
		for (int i = 0; i < watermarkBytes.length; i++) {
			byte currentByte = watermarkBytes[i];
			watermarkBooleans[i * 8 + 0] = (currentByte & 0x01) != 0; // bit 0
			watermarkBooleans[i * 8 + 1] = (currentByte & 0x02) != 0; // bit 1
			watermarkBooleans[i * 8 + 2] = (currentByte & 0x04) != 0; // bit 2
			watermarkBooleans[i * 8 + 3] = (currentByte & 0x08) != 0; // bit 3
			watermarkBooleans[i * 8 + 4] = (currentByte & 0x10) != 0; // bit 4
			watermarkBooleans[i * 8 + 5] = (currentByte & 0x20) != 0; // bit 5
			watermarkBooleans[i * 8 + 6] = (currentByte & 0x40) != 0; // bit 6
			watermarkBooleans[i * 8 + 7] = (currentByte & 0x80) != 0; // bit 7
		}

		return watermarkBooleans;
	}

	/**
	 * Decodes the watermark string from boolean values (array).
	 * 
	 * @param values
	 * @return
	 */
	private String getWatermarkFromBooleanArray(boolean values[]) {

		// convert to bytes
		int bytes = values.length / 8;
		byte byteValues[] = new byte[bytes];
		for (int i = 0; i < bytes; i++) {
			byte value = (byte) ((values[i * 8 + 0] ? 0x01 : 0)
					+ (values[i * 8 + 1] ? 0x02 : 0)
					+ (values[i * 8 + 2] ? 0x04 : 0)
					+ (values[i * 8 + 3] ? 0x08 : 0)
					+ (values[i * 8 + 4] ? 0x10 : 0)
					+ (values[i * 8 + 5] ? 0x20 : 0)
					+ (values[i * 8 + 6] ? 0x40 : 0) + (values[i * 8 + 7] ? 0x80
					: 0));
			byteValues[i] = value;
		}

		// create string
		String result = new String(byteValues);

		// decode watermark string
		try {
			result = new String(byteValues, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log
					.warn("getWatermarkFromBooleanArray: Encoding UTF-8 not supported. Using default encoding instead.");
		}

		return result;
	}	

	/**
	 * Read block values.
	 * 
	 * @param blockStart
	 * @param raster
	 * @return
	 */
	private boolean[] readBlockValues(Point blockStart,
			WritableRaster raster) {

		int xStart = (int) blockStart.getX();
		int yStart = (int) blockStart.getY();

		int blockWithBorder = WATERMARK_BLOCK_SIZE + 2
				* WATERMARK_BORDER_SIZE;
		int imageSize = (int) raster.getWidth();
		int cells = (int) Math.pow(WATERMARK_BLOCK_SIZE / WATERMARK_CELL_SIZE,
				2);

		// step back one block in case the found block
		// is not the first one
		if (xStart >= blockWithBorder)
			xStart -= blockWithBorder;
		if (yStart >= blockWithBorder)
			yStart -= blockWithBorder;

		// read all blocks at block distance
		ArrayList<int[]> intValues = new ArrayList<int[]>();
		for (int x = xStart; x < imageSize - blockWithBorder; x += blockWithBorder) {
			for (int y = yStart; y < imageSize - blockWithBorder; y += blockWithBorder) {
				Point currentBlockStart = new Point(x, y);
				int values[] = readBlock(currentBlockStart, raster);
				intValues.add(values);

			}
		}
		log.info("readBlockValues: found blocks #" + intValues.size());

		// analyze block values
		boolean[] aggregatedValues = new boolean[cells];
		int inconsistencyCounter = 0;
		for (int index = 0; index < cells; index++) {
			int falseCounter = 0;
			int trueCounter = 0;
			int unknownCounter = 0;
			for (int block = 0; block < intValues.size(); block++) {
				if (intValues.get(block)[index] == VALUE_TRUE) {
					trueCounter++;
				} else if (intValues.get(block)[index] == VALUE_FALSE) {
					falseCounter++;
				} else {
					unknownCounter++;
				}
			}

			// found inconsistency
			if ((trueCounter > 0 && falseCounter > 0) || unknownCounter > 0)
				inconsistencyCounter++;

			// set value based on majority voting
			if (trueCounter > falseCounter) {
				aggregatedValues[index] = true;
			} else {
				aggregatedValues[index] = false;
			}
		}
		log
				.warn("readBlockValues: found inconsistencies between blocks: #"
						+ inconsistencyCounter);		

		return aggregatedValues;
	}

	private boolean isBorderCorner(int i, int j, int blockWithBorder) {
		return ((i >= 0 && i < WATERMARK_BORDER_SIZE)
				&& ((j >= 0 && j < WATERMARK_BORDER_SIZE) || (j >= blockWithBorder
						- WATERMARK_BORDER_SIZE && j < blockWithBorder)))
				|| (i >= blockWithBorder - WATERMARK_BORDER_SIZE
						&& i < blockWithBorder
						&& ((j >= 0 && j < WATERMARK_BORDER_SIZE) || (j >= blockWithBorder
								- WATERMARK_BORDER_SIZE && j < blockWithBorder)));
	}

	private boolean isBorderEdge(int i, int j, int blockWithBorder) {
		return ((i >= 0 && i < WATERMARK_BORDER_SIZE)
				|| (i >= blockWithBorder - WATERMARK_BORDER_SIZE && i < blockWithBorder)
				|| (j >= 0 && j < WATERMARK_BORDER_SIZE) || (j >= blockWithBorder
				- WATERMARK_BORDER_SIZE && j < blockWithBorder));
	}

	/**
	 * Read block at given start position (left upper pixel).
	 * 
	 * @param blockStart
	 * @return
	 */
	private int[] readBlock(Point blockStart, WritableRaster raster) {
		int cells = (int) Math.pow(WATERMARK_BLOCK_SIZE / WATERMARK_CELL_SIZE,
				2);
		int cellCounter = -1;
		int[] intValues = new int[cells];
		float rgba[] = new float[4];
		int x = (int) blockStart.getX();
		int y = (int) blockStart.getY();
		for (int j = 0; j < WATERMARK_BLOCK_SIZE; j += WATERMARK_CELL_SIZE) { // y
			for (int i = 0; i < WATERMARK_BLOCK_SIZE; i += WATERMARK_CELL_SIZE) { // x
				cellCounter++;

				// read all four pixels of the cell
				// for better consistency check
				int value1 = getValueWatermark(raster.getPixel(x + i, y + j,
						rgba));
				int value2 = getValueWatermark(raster.getPixel(x + i, y + j + 1,
						rgba));
				int value3 = getValueWatermark(raster.getPixel(x + i + 1, y + j,
						rgba));
				int value4 = getValueWatermark(raster.getPixel(x + i + 1, y + j
						+ 1, rgba));

				// pixel values of all four pixels have to match
				if (value1 == value2 && value2 == value3 && value3 == value4) {
					intValues[cellCounter] = value1;
				} else {

					// pixels of the cell differ
					intValues[cellCounter] = VALUE_UNKNOWN;
				}
			}
		}

		return intValues;
	}	

	/**
	 * Searches for the first block with red corners and green edges.
	 * 
	 * @param raster
	 * @return
	 */
	private Point searchBlockStart(WritableRaster raster) {
		for (int y = 0; y < raster.getHeight() - WATERMARK_BLOCK_SIZE
				- (2 * WATERMARK_BORDER_SIZE); y++) {
			for (int x = 0; x < raster.getWidth() - WATERMARK_BLOCK_SIZE
					- (2 * WATERMARK_BORDER_SIZE); x++) {

				// upper/left corner??
				float rgba[] = new float[4];
				int value1 = getValueWatermark(raster.getPixel(x, y, rgba));
				int value2 = getValueWatermark(raster.getPixel(x, y + 1, rgba));
				int value3 = getValueWatermark(raster.getPixel(x + 1, y, rgba));
				int value4 = getValueWatermark(raster.getPixel(x + 1, y + 1,
						rgba));
				if (value1 == VALUE_TRUE && value2 == VALUE_TRUE
						&& value3 == VALUE_TRUE && value4 == VALUE_TRUE) {
					boolean noBorder = false;

					for (int i = 0; i < WATERMARK_BLOCK_SIZE; i++) {
						// top border
						int valueTop = getValueWatermark(raster.getPixel(x
								+ WATERMARK_BORDER_SIZE + i, y + 0, rgba));
						int valueBottom = getValueWatermark(raster.getPixel(x
								+ WATERMARK_BORDER_SIZE + i, y + 1, rgba));
						if (valueTop != VALUE_FALSE || valueBottom != VALUE_FALSE) {
							noBorder = true;
							break;
						}
					}
					if (noBorder)
						continue;

					// upper/right corner??
					value1 = getValueWatermark(raster.getPixel(x
							+ WATERMARK_BORDER_SIZE + WATERMARK_BLOCK_SIZE, y,
							rgba));
					value2 = getValueWatermark(raster.getPixel(x
							+ WATERMARK_BORDER_SIZE + WATERMARK_BLOCK_SIZE,
							y + 1, rgba));
					value3 = getValueWatermark(raster.getPixel(x
							+ WATERMARK_BORDER_SIZE + WATERMARK_BLOCK_SIZE + 1,
							y, rgba));
					value4 = getValueWatermark(raster.getPixel(x
							+ WATERMARK_BORDER_SIZE + WATERMARK_BLOCK_SIZE + 1,
							y + 1, rgba));

					if (value1 == VALUE_TRUE && value2 == VALUE_TRUE
							&& value3 == VALUE_TRUE && value4 == VALUE_TRUE) {
						for (int j = 0; j < WATERMARK_BLOCK_SIZE; j++) {
							// left border
							int valueLeft = getValueWatermark(raster.getPixel(
									x + 0, y + WATERMARK_BORDER_SIZE + j, rgba));
							int valueRight = getValueWatermark(raster.getPixel(
									x + 1, y + WATERMARK_BORDER_SIZE + j, rgba));
							if (valueLeft != VALUE_FALSE || valueRight != VALUE_FALSE) {
								noBorder = true;
								break;
							}
						}
						if (noBorder)
							continue;

						// lower/left corner??
						value1 = getValueWatermark(raster.getPixel(x, y
								+ WATERMARK_BORDER_SIZE + WATERMARK_BLOCK_SIZE,
								rgba));
						value2 = getValueWatermark(raster.getPixel(x, y
								+ WATERMARK_BORDER_SIZE + WATERMARK_BLOCK_SIZE
								+ 1, rgba));
						value3 = getValueWatermark(raster.getPixel(x + 1, y
								+ WATERMARK_BORDER_SIZE + WATERMARK_BLOCK_SIZE,
								rgba));
						value4 = getValueWatermark(raster.getPixel(x + 1, y
								+ WATERMARK_BORDER_SIZE + WATERMARK_BLOCK_SIZE
								+ 1, rgba));
						if (value1 == VALUE_TRUE && value2 == VALUE_TRUE
								&& value3 == VALUE_TRUE && value4 == VALUE_TRUE) {
							for (int i = 0; i < WATERMARK_BLOCK_SIZE; i++) { // bottom
																				// border
								int valueTop = getValueWatermark(raster.getPixel(
										x + WATERMARK_BORDER_SIZE + i, y
												+ WATERMARK_BORDER_SIZE
												+ WATERMARK_BLOCK_SIZE + 0, rgba));
								int valueBottom = getValueWatermark(raster.getPixel(
										x + WATERMARK_BORDER_SIZE + i, y
												+ WATERMARK_BORDER_SIZE
												+ WATERMARK_BLOCK_SIZE + 1, rgba));
								if (valueTop != VALUE_FALSE
										|| valueBottom != VALUE_FALSE) {
									noBorder = true;
									break;
								}
							}
							if (noBorder)
								continue;

							// lower/right corner??
							value1 = getValueWatermark(raster.getPixel(x
									+ WATERMARK_BORDER_SIZE
									+ WATERMARK_BLOCK_SIZE, y
									+ WATERMARK_BORDER_SIZE
									+ WATERMARK_BLOCK_SIZE, rgba));
							value2 = getValueWatermark(raster.getPixel(x
									+ WATERMARK_BORDER_SIZE
									+ WATERMARK_BLOCK_SIZE, y
									+ WATERMARK_BORDER_SIZE
									+ WATERMARK_BLOCK_SIZE + 1, rgba));
							value3 = getValueWatermark(raster.getPixel(x
									+ WATERMARK_BORDER_SIZE
									+ WATERMARK_BLOCK_SIZE + 1, y
									+ WATERMARK_BORDER_SIZE
									+ WATERMARK_BLOCK_SIZE, rgba));
							value4 = getValueWatermark(raster.getPixel(x
									+ WATERMARK_BORDER_SIZE
									+ WATERMARK_BLOCK_SIZE + 1, y
									+ WATERMARK_BORDER_SIZE
									+ WATERMARK_BLOCK_SIZE + 1, rgba));
							if (value1 == VALUE_TRUE && value2 == VALUE_TRUE
									&& value3 == VALUE_TRUE && value4 == VALUE_TRUE) {
								for (int j = 0; j < WATERMARK_BLOCK_SIZE; j++) {
									// right border
									int valueLeft = getValueWatermark(raster.getPixel(
											x + WATERMARK_BORDER_SIZE
													+ WATERMARK_BLOCK_SIZE + 0, y
													+ WATERMARK_BORDER_SIZE + j, rgba));
									int valueRight = getValueWatermark(raster.getPixel(
											x + WATERMARK_BORDER_SIZE
													+ WATERMARK_BLOCK_SIZE + 1, y
													+ WATERMARK_BORDER_SIZE + j, rgba));
									if (valueLeft != VALUE_FALSE
											|| valueRight != VALUE_FALSE) {
										noBorder = true;
										break;
									}
								}
								if (noBorder)
									continue;

								// ok ending bottom right corner of potential
								// block found
								// return left/top start = 2,2 pixels inset from
								// top/left corner
								return new Point(x + WATERMARK_BORDER_SIZE, y
										+ WATERMARK_BORDER_SIZE);
							} else {
								noBorder = true;
								continue;
							}
						} else {
							noBorder = true;
							continue;
						}
					} else {
						noBorder = true;
						continue;
					}
				}
			}
		}

		// no block found
		return null;
	}	

	// # : red and green helper methods : #

	// RED INDICATOR = 1
	// GREEN INDICATOR = 0
	private int getValueWatermark(float rgba[]) {

		// Formatting
		int red = (int) rgba[0]; // drop decimals
		int green = (int) rgba[1]; // drop decimals		
		boolean redBits[] = new boolean[8];
		boolean greenBits[] = new boolean[8];
		for (int i = 7; i >= 0; i--) {
			redBits[i] = (red & (1 << i)) != 0;
			greenBits[i] = (green & (1 << i)) != 0;
		}

		// Red semantic
		if (redBits[0] && !greenBits[0])
			return VALUE_TRUE; // reddish
		// Green semantic
		if (!redBits[0] && greenBits[0])
			return VALUE_FALSE; // greenish
		// neither red nor green
		return VALUE_UNKNOWN;
	}

	private float[] setValueWatermark(float rgba[], boolean redFlag,
			boolean greenFlag) {

		// formatting
		int red = (int) rgba[0]; // drop decimals
		int green = (int) rgba[1]; // drop decimals
		boolean redBits[] = new boolean[8];
		boolean greenBits[] = new boolean[8];
		for (int i = 7; i >= 0; i--) {
			redBits[i] = (red & (1 << i)) != 0;
			greenBits[i] = (green & (1 << i)) != 0;
		}
		redBits[0] = redFlag;
		greenBits[0] = greenFlag;

		// set watermark bits
		int newRed = (redBits[0] ? 0x01 : 0) + (redBits[1] ? 0x02 : 0)
				+ (redBits[2] ? 0x04 : 0) + (redBits[3] ? 0x08 : 0)
				+ (redBits[4] ? 0x10 : 0) + (redBits[5] ? 0x20 : 0)
				+ (redBits[6] ? 0x40 : 0) + (redBits[7] ? 0x80 : 0);
		int newGreen = (greenBits[0] ? 0x01 : 0) + (greenBits[1] ? 0x02 : 0)
				+ (greenBits[2] ? 0x04 : 0) + (greenBits[3] ? 0x08 : 0)
				+ (greenBits[4] ? 0x10 : 0) + (greenBits[5] ? 0x20 : 0)
				+ (greenBits[6] ? 0x40 : 0) + (greenBits[7] ? 0x80 : 0);

		float newRGBA[] = new float[4];
		newRGBA[0] = (float) newRed;
		newRGBA[1] = (float) newGreen;
		newRGBA[2] = rgba[2];
		newRGBA[3] = rgba[3];

		return newRGBA;
	}

	// # : red and green helper methods _END : #

}
