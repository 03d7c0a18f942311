/*
 * Reads command-line flags and picks one of three runs: a watermark check when -w is given, a
 * progress-tracking check that ends the JVM when -v is given, or the normal run that starts the
 * embedded Jetty server and then rendering. Each flag helper scans the arguments for the first
 * match of its flag and returns the argument after it. The RenderManager singleton is fetched
 * before any branch, is given the started server and then drives rendering. Configuration and
 * datasource failures are printed, and a server that had already started is stopped.
 */
package de.zalbeza.maprender.startup;

import de.zalbeza.maprender.config.ConfigurationException;
import de.zalbeza.maprender.datasource.DatasourceException;
import de.zalbeza.maprender.renderer.progress.RenderProgressTrackingVerifier;
import de.zalbeza.maprender.request.RenderManager;
import de.zalbeza.maprender.server.EmbeddedJettyServer;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command-line entry point. With -w it only checks a watermark file and returns. With -v it only
 * verifies the progress tracking of the -c configuration and exits. Otherwise it starts the
 * embedded Jetty server with the -c configuration, then starts rendering with the optional -l
 * license file.
 */
public class MapRender 
{
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Fetched in init and used by every branch: the watermark check, server registration and
	 * rendering.
	 */
	private RenderManager renderManager;
		
	public static void main(String[] args) 
	{
		MapRender mapRender = new MapRender();
		mapRender.init(args);
	}

	/**
	 * Calls System.exit(0) whether verification succeeds or throws, so the caller never continues;
	 * a missing or blank -c surfaces as ConfigurationException inside the try and is only printed.
	 */
	private void verifyRenderProgress(String[] args) 
	{
		try {
			RenderProgressTrackingVerifier renderProgressTrackingVerifier = new RenderProgressTrackingVerifier();
			renderProgressTrackingVerifier.verify(this.getConfigurationFile(args));
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	private void init(String[] args) 
	{
		log.warn("init: starting maprender");
		renderManager = RenderManager.getSingleton();

		// Null or zero arguments print the usage and exit before any flag is read, so the helpers
		// below never see a null array.
		if(this.isArgsEmpty(args)) {
			System.out.println("MapRender: you need to provide at least the following configuration:");
			System.out.println("maprender.jar -c <configfile>");
			System.exit(0);
		}

		// Declared outside the try so both catch blocks can stop a server that started before the
		// failure; it stays null if parsing fails first.
		EmbeddedJettyServer jettyServer = null;
		try {
			// -w is checked before -v and -c, so when -w is present the watermark is checked and
			// init returns without reading -c or starting the server.
			String watermarkCheckFile = this.getWatermarkCheckFile(args);
			if(watermarkCheckFile != null) {
				renderManager.checkWatermark(watermarkCheckFile);
				log.warn("init: checked watermark, now exiting.");
				return;
			}

			// -v verifies the progress tracking of the -c configuration and ends the JVM.
			if(Arrays.asList(args).contains("-v")) {
				this.verifyRenderProgress(args);
			}

            String configurationFile = this.getConfigurationFile(args);
    		jettyServer = new EmbeddedJettyServer();
    		jettyServer.startServer(configurationFile, renderManager);
    		// The server is handed to the manager only after startServer returns.
    		renderManager.setEmbeddedJettyServer(jettyServer);
    		
			// -l is optional and yields null when absent, but it is parsed after the server is
			// running; for example, with the args -c app.xml -l the helper throws, and the
			// ConfigurationException catch stops the server that had already started.
			String licenseFile = this.getLicenseFile(args);
			renderManager.startRendering(configurationFile, licenseFile);
    		
		} catch (ConfigurationException ce) {
			System.out.println("MapRender: could not start MapRender due to a configuration problem:");
			System.out.println(ce.getMessage());
			if (jettyServer != null) jettyServer.stopServer();
		} catch (DatasourceException de) {
			System.out.println("MapRender: could not start MapRender because of problems with datasource:");
			System.out.println(de.getMessage());			
			if (jettyServer != null) jettyServer.stopServer();
		}
	}
	
	private boolean isArgsEmpty(String[] args)
	{
		return args == null || args.length == 0;
	}
	
	/**
	 * Returns the argument after the first -c; throws when -c is missing, is the last argument, or
	 * is followed by a null or whitespace-only value, so a returned name is never blank.
	 */
	private String getConfigurationFile(String[] args) throws ConfigurationException
	{
		for(int i=0; i<args.length ; i++) {
			if( args[i]!=null && args[i].equals("-c")) {
				if(args.length > i+1 && args[i+1]!=null) {
					if(args[i+1].trim().isEmpty()) 
						throw new ConfigurationException("You need to provide a nonempty file name for the configuration file");					
					else
						return args[i+1];
				} else
					throw new ConfigurationException("You need to provide a nonempty file name for the configuration file");
			}
		}
		throw new ConfigurationException("You need to provide a configuration file");
	}
	
	/**
	 * Same scan as for -c, but a missing -l yields null instead of an exception; a -l with no
	 * usable value still throws.
	 */
	private String getLicenseFile(String[] args) throws ConfigurationException
	{
		for(int i=0; i<args.length ; i++) {
			if( args[i]!=null && args[i].equals("-l")) {
				if(args.length > i+1 && args[i+1]!=null) {
					if(args[i+1].trim().isEmpty()) 
						throw new ConfigurationException("You need to provide a nonempty file name for the license file");					
					else
						return args[i+1];
				} else
					throw new ConfigurationException("You need to provide a nonempty file name for the license file");
			}
		}
		return null;
	}
	
	/**
	 * Same scan for -w; null means no watermark check was requested.
	 */
	private String getWatermarkCheckFile(String[] args) throws ConfigurationException
	{
		for(int i=0; i<args.length ; i++) {
			if( args[i]!=null && args[i].equals("-w")) {
				if(args.length > i+1 && args[i+1]!=null) {
					if(args[i+1].trim().isEmpty()) 
						throw new ConfigurationException("You need to provide a nonempty file name for the watermark file");					
					else
						return args[i+1];
				} else
					throw new ConfigurationException("You need to provide a nonempty file name for the watermark file");
			}
		}
		return null;
	}
	
	
	
	
	
}
