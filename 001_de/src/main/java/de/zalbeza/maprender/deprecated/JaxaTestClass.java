/*
 * Reads a TIFF file from a fixed local path in two ways: first whole with ImageIO.read, then
 * through an image stream handed to the TIFFImageReader picked from the registered readers. That
 * reader supplies the first image's metadata and then steps through every image, reading the pixel
 * at (0,0). The finally block releases the reader and the stream, and the JVM then exits.
 */
package de.zalbeza.maprender.deprecated;

import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageMetadata;
import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageReader;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

/**
 * Test to extract data from JAXA TIFF files
 * 
 *
 */
public class JaxaTestClass
{
	
	
	/**
	 * Constructor
	 */
	public JaxaTestClass ()
	{					
	}
	
	
	/**
	 * Test-Method
	 */
	public void test ()
	{	
	    // These are declared outside the try block so that the finally block can release them
	    // whichever step throws.
	    ImageInputStream iis = null;
	    ImageReader reader = null;
	    try
	    {
	    	File imageFile = new File("D:\\Downloads\\jaxa\\ALPSMLC30_N048E008_DSM.tif");
	    	BufferedImage tiff = ImageIO.read(imageFile);
	    	tiff.toString();
	    	
	    	iis = ImageIO.createImageInputStream(imageFile);
	    	Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
	    	
			IIOMetadata genericMetadata = null;
	    	TIFFImageMetadata tiffMetadata = null;
	    	reader = null;


	    	while (readers.hasNext())
	    	{
	    	    ImageReader currentReader = readers.next();
	    	    if ((Object)currentReader instanceof TIFFImageReader)
	    	    {
	    	        reader = (ImageReader) currentReader;
	    	        // Passing true marks the stream as seek-forward-only, so the images must be
	    	        // read in order.
	    	        reader.setInput(iis, true);
	    	        genericMetadata = reader.getImageMetadata(0);
	    	    }
	    	}
	    	
	    	// The metadata stays null if no TIFFImageReader matched, which skips this block.
	    	if ((Object)genericMetadata instanceof TIFFImageMetadata)
	    	{
	    		tiffMetadata = (TIFFImageMetadata) (Object)genericMetadata;
	    		tiffMetadata.getMetadataFormatNames();
	    		tiffMetadata.getController();
	    		((Object)tiffMetadata).toString();
	    	}
	    		    	        
	        Iterator<?> tiffiter = reader.readAll(null);

	        
	        while(tiffiter.hasNext()) {
	            IIOImage image = (IIOImage)tiffiter.next();
	            image.toString();
	            RenderedImage img = image.getRenderedImage();
	            
	            if (img instanceof BufferedImage)
	            {
	            	BufferedImage imgBuff = (BufferedImage) img;
	            	
	            	imgBuff.getColorModel();
		            Raster r = imgBuff.getData();

		            imgBuff.getHeight();
		            // getPixel fills one slot per band of the raster at (0,0), so 20 slots only
		            // hold rasters with up to 20 bands.
		            double[] in = new double[20];
		            r.getPixel(0, 0, in);

		            imgBuff.toString();
		            
	            }
	            
	            image.getRaster();
	        }
	        
	        
	        
	        ((Object)tiffMetadata).toString();
	    	
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	    finally
	    {
	    	if (reader != null)
	    	{
	    		// The reader is disposed before the stream it was bound to is closed.
	    		reader.dispose();
	    	}
	    	if (iis != null)
	    	{
	    		try
	    		{
	    			iis.close();
	    		}
	    		catch (IOException e)
	    		{
	    			e.printStackTrace();
	    		}
	    	}
	    }
	    
	    
	    // The JVM exits here whether the reading succeeded or threw.
	    System.exit(0);
	}
	
	
	
	
}
