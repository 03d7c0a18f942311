/*
 * Runs an embedded Jetty server on its own thread, configured from the file named to startServer.
 * The thread loads that configuration and checks that a server section, run flag, port and folder
 * are all present. It then serves the folder's files next to the status and Google Earth servlets
 * until the server stops. stopServer and the start step in run lock this object, so a stop that
 * arrives first keeps a non-daemon server from starting; a daemon server starts anyway and is
 * never stopped here.
 */
package de.zalbeza.maprender.server;

import de.zalbeza.maprender.config.ConfigurationException;
import de.zalbeza.maprender.config.ConfigurationLoader;
import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.config.xml.RenderConfigurationServer;
import de.zalbeza.maprender.request.RenderManager;

import java.io.File;
import java.nio.file.Path;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.util.resource.PathResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedJettyServer implements Runnable {
	
	protected Logger log = LoggerFactory.getLogger(getClass());

    private String configurationFile;
    
    private Server server;
    
    private boolean isDaemon = false;
    
    /**
     * Written by stopServer and read by run under the same lock, so a stop that comes before the
     * start is not lost.
     */
    private boolean stopRequested = false;

    /**
     * Returns at once; configuration errors show up only in the log written by the new thread.
     */
    public void startServer(String configurationFile, RenderManager renderManager) {
    	log.info("startServer: starting EmbeddedJettyServer");
    	
        this.configurationFile = configurationFile;
        
        Thread jettyThread = new Thread(this);
		jettyThread.start();
    	
    	log.info("startServer: finished starting EmbeddedJettyServer thread");
    }
    
    @Override
    public void run() {
    	
    	// Every early return below but the last leaves server null, so a later stopServer does not call stop.
    	try {
	    	ConfigurationLoader configurationLoader = new ConfigurationLoader();
	    	RenderConfiguration configuration  = configurationLoader.loadConfiguration(configurationFile);
	
	    	// get server configurations
	    	RenderConfigurationServer serverConfig = configuration.getMaprenderConfiguration().getServer();
	    	if( serverConfig == null ) {
	    		log.warn("run: no server configuration found. Exit.");
	    		return;
	    	}
	    	
	    	boolean runServer = serverConfig.getRun();
	    	if( !runServer ) {
	    		log.info("run: server is configured not to run. Exit.");
	    		return;
	    	}
	
	    	String portString = serverConfig.getPort();
	    	if( portString == null ) {
	    		log.warn("run: no server port configured. Exit.");
	    		return;
	    	}
	    	
	    	String folder = serverConfig.getFolder();
        	if (folder == null) {
        		log.warn("init: no server folder configured. Exit.");
        		return;
        	}
	
	    	// A port that is not an integer throws here and ends the thread through the general
	    	// exception handler.
	    	int port = Integer.parseInt(portString);
	    	
	    	File outputFile = new File(folder);
	    	Path outputFolder = outputFile.toPath();
	    	
	    	isDaemon = serverConfig.getDaemon();
	    	
	    	log.info("run: starting EmbeddedJettyServer should run: " + runServer);
	    	log.info("run: starting EmbeddedJettyServer as daemon: " + isDaemon);
	    	log.info("run: starting EmbeddedJettyServer on port: " + port);
	    	log.info("run: starting EmbeddedJettyServer with folder: " + outputFolder);
	    	
	    	PathResource pathResource = new PathResource(outputFolder);
	    	
	    	// Create server instance
	        server = new Server(port);
	        
	        // The list tries handlers in order: static files (with directory listings and
	        // index.html as welcome page), then the two servlet paths, then Jetty's default
	        // handler for anything left.
	        ResourceHandler resourceHandler=new ResourceHandler();
	        resourceHandler.setDirectoriesListed(true);
	        resourceHandler.setWelcomeFiles(new String[]{ "index.html" });
	        resourceHandler.setBaseResource(pathResource);
	        
	        ServletHandler servletHandler = new ServletHandler();
	        servletHandler.addServletWithMapping(StatusServlet.class, "/status");
	        servletHandler.addServletWithMapping(GoogleEarthServlet.class, "/googleearth");
	        
	        HandlerList handlers = new HandlerList();
	        handlers.setHandlers(new Handler[] { resourceHandler, servletHandler, new DefaultHandler() });
	        
	        server.setHandler(handlers);
	        
	        // Start server, unless a stop came before it (a daemon server starts all the same)
	        synchronized (this) {
	        	if( stopRequested && !isDaemon ) {
	        		return;
	        	}
	        	server.start();
	        }
	        // join blocks this thread until the server stops; it sits outside the lock so
	        // stopServer can get in and stop the server meanwhile.
	        server.join();
	        
    	}
		catch (ConfigurationException ce) {
			log.error("EmbeddedJettyServer: could not start EmbeddedJettyServer due to a configuration problem", ce);
		}
		catch (Exception de) {
			log.error("EmbeddedJettyServer: could not start EmbeddedJettyServer because of unexpected exception", de);
		}
    	
    }
    
    /**
     * Sets the flag and, for a non-daemon server that run has already created, stops it, which
     * also ends the join in run. If called before run reads the configuration, isDaemon is still
     * false and server null, so only the flag takes effect.
     */
    public synchronized void stopServer() {
    
    	log.info("stopServer: stopping EmbeddedJettyServer");
    	stopRequested = true;
    	
    	if( !isDaemon ) {
    		if( server != null ) {
	    		try {
	    			server.stop();
	    		}
				catch (Exception e) {
					log.error("EmbeddedJettyServer: could not stop EmbeddedJettyServer because of unexpected exception", e);
				}
	    	}
    	}
    	else {
    		log.info("stopServer: EmbeddedJettyServer is configured as daemon so will keep it running. Please kill the process manually to stop the server!");
    	}
    	
    	log.info("stopServer: stopped EmbeddedJettyServer");
    }
}
