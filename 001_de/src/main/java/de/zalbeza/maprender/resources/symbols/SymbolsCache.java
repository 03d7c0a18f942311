/*
 * Loads map symbol images by file name from the configured symbol folders and keeps each result in
 * a map keyed by that name, so repeat requests reuse the decoded image. A cache miss goes to
 * loadSymbol, which walks the folders in order. It decodes raster files with ImageIO and first
 * renders SVG files to PNG bytes with Batik. The SVG output size comes from
 * getWidthHeightInformation, which reads the root element's viewBox, width and height. The folder
 * list is read from the configuration on every load.
 */
package de.zalbeza.maprender.resources.symbols;

import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.config.xml.RenderConfigurationDatasources;
import de.zalbeza.maprender.geom.Point;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class SymbolsCache {

	protected Logger log = LoggerFactory.getLogger(getClass());

    private RenderConfiguration configuration;
    
    /**
     * Keyed by the file name exactly as passed to getSymbol; nothing here evicts entries.
     */
    private LinkedHashMap<String,BufferedImage> symbols = new LinkedHashMap<String,BufferedImage>();
    
    public SymbolsCache(RenderConfiguration configuration) {
        this.configuration = configuration;
    }
    
    
    /**
     * A failed load stores null, and get then returns null again, so the next call for that name
     * searches the folders anew.
     */
    public BufferedImage getSymbol(String symbolFile) {
        
    	BufferedImage symbol = symbols.get(symbolFile);
        if( symbol == null ) {
            symbol = loadSymbol(symbolFile);
            symbols.put(symbolFile, symbol);
        }
        
        return symbol;
    }
    
    
    /**
     * Returns the first file that exists and decodes without an exception. A missing file or a
     * read exception moves on to the next folder, and null comes back when all fail. A file that
     * exists but decodes to null ends the search with null.
     */
    private BufferedImage loadSymbol(String symbolFileName) {
        
    	log.debug("loadSymbol: loading symbol file: " + symbolFileName);
    	
        RenderConfigurationDatasources datasources = this.configuration.getMaprenderConfiguration().getDatasources();
        
        List<String> folders = datasources.getSymbols().getFolders();
        
        for (String folder : folders) {
        	
        	// Adds a separator only when the folder lacks one, so "symbols" and "tree.svg" give
        	// "symbols/tree.svg" while "symbols/" is not doubled.
        	if( !folder.endsWith("\\") && !folder.endsWith("/")) {
        		folder = folder + "/";
        	}
        	
	        String symbolFullPath = folder + symbolFileName;
	        
	        File symbolFile = new File(symbolFullPath);
	        if( !symbolFile.exists()) {
	        	log.warn("loadSymbol: could not find symbol file in path: " + symbolFullPath);
	            continue;
	        }
        
	        try {
	        	BufferedImage image = null;
	            
	        	// The extension test ignores case, so "Tree.SVG" also takes the Batik path; all
	        	// other files go straight to ImageIO.
	        	if( symbolFileName.toLowerCase().endsWith("svg") ) {
	            	
	                Document svgDocument;
	            	// The stream closes right after parsing; the DOM is already built, so
	            	// transcoding needs no open file.
	            	try (InputStream inputStream = new FileInputStream(symbolFile)) {
	                	svgDocument = getDocument(inputStream);
	            	}
	                Point widthHeightInfo = getWidthHeightInformation(svgDocument);
	                
	                // Create a PNG transcoder.
	                ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                TranscoderInput input = new TranscoderInput(svgDocument);
	                TranscoderOutput output = new TranscoderOutput(baos);
	                try {
	                	PNGTranscoder transcoder = new PNGTranscoder();
	                	
	                	if( widthHeightInfo != null ) {
	                		// Set the transcoding hints.
		                    transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, (float) widthHeightInfo.getX());
		                    transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, (float) widthHeightInfo.getY());
	                	}
	                	
	                    transcoder.transcode(input, output);
	                }
	                catch (TranscoderException e) {
	                    log.error("Could not read SVG image " + symbolFullPath, e);
	                }
	                // Convert the byte stream into an image.
	                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
	                
	                image = ImageIO.read(bais);
	
	            }
	            else {
	            	image = ImageIO.read(symbolFile);
	            }
	        	
	        	log.debug("loadSymbol: loaded symbol file: " + symbolFile.getAbsolutePath() + " -> " + image);
	        	
	            return image;
	            
	        }
	        catch( Exception ex ) {
	        	log.error("loadSymbol: could not read symbol file: " + symbolFile.getAbsolutePath(), ex);
	        }
	        
        }
        
        return null;
    }
    
    /**
     * Starts at 10 by 10 and takes the third and fourth viewBox numbers when viewBox splits on
     * single spaces into exactly four parts, so "0 0 24 32" gives 24 by 32. Non-blank width and
     * height override this. Plain or "px" values replace it ("48px" gives 48). Two percentages
     * scale it ("50%" of 24 by 32 gives 12 by 16). Mixed units keep the earlier size. A
     * non-numeric value makes parseFloat throw, which loadSymbol catches.
     */
    private Point getWidthHeightInformation(Document svgDocument) {
    	
    	String viewBox = svgDocument.getDocumentElement().getAttribute("viewBox");
    	String svgWidth = svgDocument.getDocumentElement().getAttribute("width");
    	String svgHeight = svgDocument.getDocumentElement().getAttribute("height");
    	
    	double widthHint = 10;
    	double heightHint = 10;
    	
    	if( viewBox != null ) {
    		String[] viewBoxValues = viewBox.split(" ");
    		if( viewBoxValues.length == 4 ) {
    			widthHint = Float.parseFloat(viewBoxValues[2]);
    			heightHint = Float.parseFloat(viewBoxValues[3]);
    		}
    	}
    	
    	if( svgWidth == null || svgWidth.trim().isEmpty() || svgHeight == null || svgHeight.trim().isEmpty() ) {
    		// keep the viewBox or default size
    	}
    	else {
    		if( !svgWidth.contains("%") && !svgHeight.contains("%")) {
    			svgWidth = svgWidth.replace("px", "");
    			svgHeight = svgHeight.replace("px", "");
    			
    			widthHint = Float.parseFloat(svgWidth);
    			heightHint = Float.parseFloat(svgHeight);
    		}
    		else if( svgWidth.contains("%") && svgHeight.contains("%")) {
    			svgWidth = svgWidth.replace("%", "");
    			svgHeight = svgHeight.replace("%", "");
    			
    			// calculate scaler based on percentage value
    			double widthScaler = Float.parseFloat(svgWidth);
    			double heightScaler = Float.parseFloat(svgHeight);
    			
    			widthHint = widthHint / 100 * widthScaler;
    			heightHint = heightHint / 100 * heightScaler;
    		}
    		else {
    			// use defaults!
    		}
    	}
    	
    	Point result = new Point(widthHint, heightHint);
    	return result;
    }
    
    /**
     * Parses with Batik's SAX-based factory using the XML parser class Batik reports, tagging the
     * document with the SVG namespace.
     */
    private Document getDocument(InputStream inputStream) throws IOException {
    	
        String parser = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory saxSVGFactory = new SAXSVGDocumentFactory(parser);
        Document document = saxSVGFactory.createDocument("http://www.w3.org/2000/svg", inputStream);

        return document;
        
    }

    
}
