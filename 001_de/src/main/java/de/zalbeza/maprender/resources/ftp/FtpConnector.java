/*
 * Reads FTP connection settings from the render configuration and opens one plain or TLS-secured
 * control connection for uploads. The constructor copies server, port, credentials and the sftp
 * flag. It marks the connector usable only when server, username and password are non-blank and
 * the port lies in 1..65535. connect then picks connectFtp or connectSftp by that flag; each
 * connect method overwrites isUsable with the outcome of the greeting check and login, and
 * disconnect always clears it, so callers read isUsable before using getClient.
 */
package de.zalbeza.maprender.resources.ftp;

import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.config.xml.RenderConfigurationDataTargets;
import de.zalbeza.maprender.config.xml.RenderConfigurationFtp;
import de.zalbeza.maprender.resources.AbstractConnectableResource;

import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpConnector implements AbstractConnectableResource {
	
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	private RenderConfiguration configuration;
	
	private String server;
	private int port;
	private String username;
	private String password;

	/**
	 * Makes connect use connectSftp (an FTPSClient) instead of connectFtp, and decides which
	 * client disconnect closes.
	 */
	private boolean useSftp = false;
	/**
	 * False until the configuration check passes; afterwards rewritten by every connect attempt
	 * and reset by disconnect.
	 */
	private boolean isUsable = false;
	
	/**
	 * Each connect call creates only one of these two; getClient prefers ftps when both are set.
	 */
	private FTPClient ftp;
	private FTPSClient ftps;
	
	public FtpConnector(RenderConfiguration configuration) {
		this.configuration = configuration;
		this.getConfiguration();
	}
	
	private void getConfiguration() {
		RenderConfigurationDataTargets dataTargets = this.configuration.getMaprenderConfiguration().getDatatargets();
		// With no datatargets or no ftp entry the fields keep their defaults and isUsable stays
		// false.
		if (dataTargets != null) {
			RenderConfigurationFtp ftpConfig = dataTargets.getFtp();
			if (ftpConfig != null) {
				this.server = ftpConfig.getServer();
				// Integer.parseInt throws NumberFormatException for a missing or non-numeric port,
				// so construction fails instead of leaving the connector unusable.
				this.port = Integer.parseInt(ftpConfig.getPort());
				this.username = ftpConfig.getUsername();
				this.password = ftpConfig.getPassword();
				this.useSftp = ftpConfig.getSftp();
				if (this.isSet(this.server) 
					&& this.isSet(this.username) 
					&& this.isSet(this.password) 
					&& this.port > 0 
					&& this.port <= 65535) {
					this.isUsable = true;
				}
			}
		}
	}
	/**
	 * FTPSClient extends FTPClient, so callers get either kind through one type; null means
	 * connect has not been called yet.
	 */
	public FTPClient getClient() {
		if (this.ftps != null) {
			return this.ftps;
		} else if (this.ftp != null) {
			return this.ftp;
		} else {
			return null;
		}
	}
	public boolean isUsable() {
		return this.isUsable;
	}
	
	@Override
	public void connect() throws Exception {
		log.info("connect: trying to connect to ftp server: " + this.server + ":" + this.port);
		if (this.useSftp) {
			this.connectSftp();
		} else {
			this.connectFtp();
		}
	}
	
	public void connectFtp() throws Exception {
		log.info("connectFtp: trying to connect with normal FTP");
		this.ftp = new FTPClient();
		
		// Set before connecting: the keep-alive reply wait and data timeout are in milliseconds,
		// the control keep-alive idle time of 5 is in seconds, and the 120000 ms default timeout
		// governs opening the socket.
		this.ftp.setControlKeepAliveReplyTimeout(5000);
		this.ftp.setControlKeepAliveTimeout(5);
		this.ftp.setDataTimeout(5000);
		this.ftp.setDefaultTimeout(120000);
		
		try {
			this.ftp.connect(server, port);
			// Passive mode is set after connect because connecting puts the client back into
			// active mode.
			this.ftp.enterLocalPassiveMode();
			
		    int reply = this.ftp.getReplyCode();     

		    // A negative greeting disconnects and returns without throwing, so the caller learns
		    // of it only through isUsable.
		    if(!FTPReply.isPositiveCompletion(reply)) {
		    	this.ftp.disconnect();
		    	log.error("connectFtp: could not connect to server. Server responded with code: " + reply + ". See FTPReply for codes.");
		    	this.isUsable = false;
		    	return;
		    }
		    
		    boolean loginSuccess = this.ftp.login(this.username, this.password);
		    if (loginSuccess) {
		    	log.info("connectFtp: successfully login to server with username: " + this.username);
		    	this.isUsable = true;
		    } else {
		    	log.error("connectFtp: login was not successfull with username: " + this.username);
		    	this.isUsable = false;
		    }
		    
		    //turn on keep alive/reply timout and increase time-out intervals
			this.ftp.setControlKeepAliveReplyTimeout(5000); 
			this.ftp.setControlKeepAliveTimeout(5); 
			this.ftp.setDataTimeout(5000); 
			this.ftp.setKeepAlive(true);
			// setSoTimeout only acts on an already open socket, which is why it comes after
			// connecting, unlike setDefaultTimeout above.
			this.ftp.setSoTimeout(120000);
			
			//set file modes
			this.ftp.setFileType(FTP.BINARY_FILE_TYPE);
			this.ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
		} catch(IOException e) {
		    log.error("connectFtp: an exception occured when trying to login to ftp server.");
		    this.isUsable = false;
		    // The connector is marked unusable first, then the IOException propagates out of
		    // connect.
		    throw(e);
		}
	}
	
	/**
	 * Same steps as connectFtp, but on an FTPSClient kept in ftps.
	 */
	public void connectSftp() throws Exception {
		log.info("connectSftp: trying to connect with secure FTP");
		this.ftps = new FTPSClient();
		
		this.ftps.setControlKeepAliveReplyTimeout(5000);
		this.ftps.setControlKeepAliveTimeout(5);
		this.ftps.setDataTimeout(5000);
		this.ftps.setDefaultTimeout(120000);
		
		try {
			this.ftps.connect(server, port);
			this.ftps.enterLocalPassiveMode();
			
		    int reply = this.ftps.getReplyCode();     

		    if(!FTPReply.isPositiveCompletion(reply)) {
		    	this.ftps.disconnect();
		    	log.error("connectSftp: could not connect to server. Server responded with code: " + reply + ". See FTPReply for codes.");
		    	this.isUsable = false;
		    	return;
		    }
		    
		    boolean loginSuccess = this.ftps.login(this.username, this.password);
		    if (loginSuccess) {
		    	log.info("connectSftp: successfully login to server with username: " + this.username);
		    	this.isUsable = true;
		    } else {
		    	log.error("connectSftp: login was not successfull with username: " + this.username);
		    	this.isUsable = false;
		    }
		    
		    //turn on keep alive/reply timout and increase time-out intervals
			this.ftps.setControlKeepAliveReplyTimeout(5000); 
			this.ftps.setControlKeepAliveTimeout(5); 
			this.ftps.setDataTimeout(5000); 
			this.ftps.setKeepAlive(true);
			this.ftps.setSoTimeout(120000);
			
			//set file modes
			this.ftps.setFileType(FTP.BINARY_FILE_TYPE);
			this.ftps.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
		} catch(IOException e) {
		    log.error("connectSftp: an exception occured when trying to login to ftp server.");
		    this.isUsable = false;
		    throw(e);
		}
	}
	
	 @Override
	 public void disconnect() {
		 log.info("disconnect: trying to disconnect from ftp server");
		 try {
			 // Only the client matching useSftp is closed; the other field is left untouched.
			 if (this.useSftp) {
				 if (this.ftps != null) {
					 if (this.ftps.isConnected()) {
						 this.ftps.disconnect();
					 }
				 }
			 } else {
				 if (this.ftp != null) {
					 if (this.ftp.isConnected()) {
						 this.ftp.disconnect();
					 }
				 } 
			 }
			 log.info("disconnect: disconnected from ftp server");
		 } catch (Exception e) {
			 log.error("disconnect: an exception occured when trying to disconnect from server", e);
		 }
		 // Cleared even when disconnecting threw or nothing was open, so FtpPersister skips
		 // uploads until a later connect succeeds.
		 this.isUsable = false;
	 }
	
	
	/**
	 * Null, empty and whitespace-only values all count as unset.
	 */
	private boolean isSet(String value) {
		return (value != null && !value.trim().isEmpty());
	}
}
