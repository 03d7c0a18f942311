/*
 * Uploads a tile, already stored in the job's local output folder, to the job's FTP target.
 * persistTile gets the FtpConnector from the request's resource manager and checks that it is
 * usable and that the job configures both file and ftp output. It then resolves the local tile
 * file and builds the remote folder zoom/x and path zoom/x/y.type from the ftp base folder. Next
 * it creates missing remote folders and stores the file through the connector's client. Failures
 * are logged rather than thrown to the caller.
 */
package de.zalbeza.maprender.resources.ftp;

import de.zalbeza.maprender.config.xml.RenderConfigurationJob;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.ConnectableResourceManager;
import de.zalbeza.maprender.resources.file.FileAccessor;
import de.zalbeza.maprender.resources.output.IRenderOutputPersister;

import java.io.File;
import java.io.FileInputStream;
import java.util.Optional;

import org.apache.commons.net.ftp.FTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpPersister extends FileAccessor implements IRenderOutputPersister {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	@Override
	public synchronized void persistTile(RenderRequest renderRequest) {
		log.debug("persistTile: start uploading to ftp");
		
		ConnectableResourceManager connectableResourceManager = renderRequest.getConnectableResourceManager();
		FtpConnector ftpConnector = (FtpConnector) connectableResourceManager.getConnectableResource(FtpConnector.class);
		
		// The local path comes from the file output folder and the remote path from the ftp output
		// folder, so both configurations must be present.
		if (ftpConnector != null 
			&& ftpConnector.isUsable()
			&& renderRequest.getOsmMap().getJob().getOutput().getFile() != null
			&& renderRequest.getOsmMap().getJob().getOutput().getFtp() != null) {
			Optional<File> optionalYFile = this.getLocalFile(renderRequest);
			if (optionalYFile.isPresent()) {
				File yFile = optionalYFile.get();
				
				// Both values come from the same configured folder, so ftpFolder is null only when
				// ftpFolderAndFile is, and the single check below covers both.
				String ftpFolder = this.getFtpFolder(renderRequest);
				String ftpFolderAndFile = this.getFtpFolderAndFile(renderRequest);
				if (ftpFolderAndFile != null) {
					FTPClient ftpClient = ftpConnector.getClient();
					// try-with-resources closes the local stream whether the upload succeeds,
					// returns false or throws.
					try (FileInputStream fis = new FileInputStream(yFile)) {
						this.createFtpDirectoryTree(ftpClient, ftpFolder);
						// storeFile returns false on a negative server reply rather than throwing,
						// which is why reply code and text are logged in that branch.
						boolean storedSuccessfully = ftpClient.storeFile(ftpFolderAndFile, fis);
						if (!storedSuccessfully) {
							log.error("persistTile: could not upload to ftp: " + ftpFolderAndFile + ", " + ftpClient.getReplyCode() + ", " + ftpClient.getReplyString());
						} else {
							log.debug("persistTile: uploaded to ftp: " + ftpFolderAndFile + " -> " + storedSuccessfully);
						}
					} catch (Exception e) {
						log.error("persistTile: an error occurred during ftp upload: ftpFile=" + ftpFolderAndFile + ", localFile=" + yFile.getAbsolutePath(), e);
					}
				}
				
			}	
				
			
		}
	}

	private Optional<File> getLocalFile(RenderRequest renderRequest) {
		String localSavedFolder = renderRequest.getOsmMap().getJob().getOutput().getFile().getFolder();
		// Zoom and tile indexes are truncated to int before the path is built.
		int zoom = (int) renderRequest.getZoomInfo().getZoom();
		int xIndex = (int) renderRequest.getTileIndex().getX();
		int yIndex = (int) renderRequest.getTileIndex().getY();
		
		RenderConfigurationJob currentJob = renderRequest.getOsmMap().getJob();
		
		String configuredImageType = currentJob.getOutput().getImageType();
		// Defaults to png when the job sets no image type; getFtpFolderAndFile uses the same
		// default so local and remote names agree.
		String fileType = "png";
		if (configuredImageType != null) {
			fileType = configuredImageType;
		}
		
		Optional<File> optionalYFile = this.getFile(localSavedFolder, zoom, xIndex, yIndex, fileType, false);
		return optionalYFile;
	}
	
	private String getFtpFolder(RenderRequest renderRequest) {
		String ftpFolder = renderRequest.getOsmMap().getJob().getOutput().getFtp().getFolder();
		if (ftpFolder != null) {
			int zoom = (int) renderRequest.getZoomInfo().getZoom();
			int xIndex = (int) renderRequest.getTileIndex().getX();
			
			String ftpFolderWithoutFile = this.getFtpFolderName(ftpFolder, zoom, xIndex);
			
			return ftpFolderWithoutFile;
		}
		
		return null;
	}
	
	/**
	 * Each backslash becomes a slash and one separator is ensured; e.g. base \tiles\osm, zoom 15
	 * and x 48 give /tiles/osm/ and then /tiles/osm/15/48, with no trailing slash. baseFolder must
	 * not be null.
	 */
	public String getFtpFolderName(String baseFolder, int zoom, int xIndex) {
		baseFolder = baseFolder.replaceAll("\\\\", "/");
		if (!baseFolder.endsWith("/")) {
			baseFolder = baseFolder + "/";
		}
		
		// example: /mytarget/15/48
		return baseFolder + zoom + "/" + xIndex;
	}
	
	/**
	 * Appends /y.type to the getFtpFolderName result, e.g. y 12 and png give
	 * /tiles/osm/15/48/12.png, so the file lands in the folder createFtpDirectoryTree just built.
	 */
	public String getFtpFileName(String baseFolder, int zoom, int xIndex, int yIndex, String fileType) {
		baseFolder = baseFolder.replaceAll("\\\\", "/");
		if (!baseFolder.endsWith("/")) {
			baseFolder = baseFolder + "/";
		}
		
		// example: /mytarget/15/48/12.png
		return this.getFtpFolderName(baseFolder, zoom, xIndex) + "/" + yIndex + "." + fileType;
	}
	
	private String getFtpFolderAndFile(RenderRequest renderRequest) {
		String ftpFolder = renderRequest.getOsmMap().getJob().getOutput().getFtp().getFolder();
		if (ftpFolder != null) {
			int zoom = (int) renderRequest.getZoomInfo().getZoom();
			int xIndex = (int) renderRequest.getTileIndex().getX();
			int yIndex = (int) renderRequest.getTileIndex().getY();
			
			RenderConfigurationJob currentJob = renderRequest.getOsmMap().getJob();
			
			String configuredImageType = currentJob.getOutput().getImageType();
			String fileType = "png";
			if (configuredImageType != null) {
				fileType = configuredImageType;
			}
			
			String ftpFolderAndFile = this.getFtpFileName(ftpFolder, zoom, xIndex, yIndex, fileType);
			
			return ftpFolderAndFile;
		}
		return null;
	}
	
	
	private void openFtpDirectory(FTPClient client, String directory) throws Exception {
		client.changeWorkingDirectory(directory);
	}
	
	/**
	 * Enters each path segment, creating it when missing. Empty segments from leading, doubled or
	 * trailing slashes are skipped; an absolute path outside the current working directory is
	 * resolved from the root.
	 */
	private void createFtpDirectoryTree(FTPClient client, String folderString) throws Exception {
		// Kept so that both the normal end and each failure exit can return the client to where it
		// started.
		String currentWorkingDirectory = client.printWorkingDirectory();
		
		// remove current working directory from folder string if it does exist in it (if it is a sub folder of the current working directory.)
		if (folderString.startsWith(currentWorkingDirectory)
				&& (currentWorkingDirectory.endsWith("/")
					|| folderString.length() == currentWorkingDirectory.length()
					|| folderString.charAt(currentWorkingDirectory.length()) == '/')) {
			// Example: working directory /home/u and folder /home/u/tiles/15/48 leave tiles/15/48;
			// folder /home/user/x is not stripped because the character after the prefix is not a
			// slash, so it is walked from the root instead.
			folderString = folderString.substring(currentWorkingDirectory.length());
			if (folderString.startsWith("/")) {
				folderString = folderString.substring(1);
			}
		} else if (folderString.startsWith("/")) {
			client.changeWorkingDirectory("/");
		}
		
	    // Once one segment cannot be entered, each later segment is created without first trying
	    // to enter it, since it cannot exist inside a folder just made.
	    boolean folderExists = true;
	    String[] folders = folderString.split("/");
	    for (String folder : folders) {
	        if (!folder.isEmpty()) {
	            if (folderExists) {
	                folderExists = client.changeWorkingDirectory(folder);
	            }
	            if (!folderExists) {
	            	// The working directory is restored before throwing so the next upload starts
	            	// from the same place.
	            	if (!client.makeDirectory(folder)) {
	            		String message = client.getReplyString();
	            		String currentFolder = client.printWorkingDirectory();
	            		client.changeWorkingDirectory(currentWorkingDirectory);
	            		throw new Exception("ftpCreateDirectoryTree: could not create remote folder: " + folder + " in " + currentFolder + ". Server message: " + message);
	            	}
                    if (!client.changeWorkingDirectory(folder)) {
	            		String message = client.getReplyString();
	            		String currentFolder = client.printWorkingDirectory();
	            		client.changeWorkingDirectory(currentWorkingDirectory);
	            		throw new Exception("ftpCreateDirectoryTree: could not enter remote folder: " + folder + " in " + currentFolder + ". Server message: " + message);
                    }
	            }
	        }
	    }
	    // Returning here lets storeFile resolve a relative upload path from the starting
	    // directory, not from the deepest folder entered.
	    client.changeWorkingDirectory(currentWorkingDirectory);
	}

}
