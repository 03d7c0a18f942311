/*
 * Finds the manifest whose Implementation-Title main attribute is maprender among every
 * META-INF/MANIFEST.MF the class loader can see, and reads main attributes from it as strings or
 * dates. Each entry read rescans the class path through getManifest, so nothing is cached.
 */
package de.zalbeza.maprender.manifest;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ManifestAccessor
{
	public Manifest getManifest() throws Exception
	{
		// One URL comes back per jar or directory holding a manifest; they are checked in the
		// order the loader returns them, the first match wins and null means none matched.
		Enumeration<URL> resources = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
		while (resources.hasMoreElements())
		{
			InputStream openStream = resources.nextElement().openStream();
			Manifest manifest = new Manifest(openStream);
			openStream.close();
			
			// read application name entry to check if this is the maprender jar
			String implementationTitle = manifest.getMainAttributes().getValue("Implementation-Title");
			
			if ("maprender".equals(implementationTitle))
			{
				return manifest;
			}
		}
		
		return null;
	}
	
	public String getManifestEntry(String name) throws Exception
	{
		// get manifest
		Manifest manifest = getManifest();
		Attributes attributes = manifest.getMainAttributes();
	    Object object = attributes.getValue(name);
	  
		if (object != null)
		{
			return object.toString();
		}
		
		return null;
	}
	
	public Date getManifestEntryAsDate(String name) throws Exception
	{
		String manifestEntry = getManifestEntry(name);
		
		if (manifestEntry != null)
		{
			// The quoted T and Z are matched as literal characters; text of another shape makes
			// parse throw ParseException to the caller.
			Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(manifestEntry);
			return date;
		}
		
		return null;
	}
}
