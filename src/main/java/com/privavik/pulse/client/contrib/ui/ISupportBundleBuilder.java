package com.privavik.pulse.client.contrib.ui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface ISupportBundleBuilder {
	/**
	 * Adds file to the support bundle with its contents physically copied to the bundle
	 * 
	 * @param file against which file to physically copy
	 * @param entryName relative path (including file name) within the support bundle
	 * @throws IOException on error
	 */
	void addFile(File file, String entryName) throws IOException;
	
	/**
	 * Adds data from siven stream to the support bundle at the specified entry name
	 * 
	 * @param is arbitrary input stream to copy from
	 * @param entryName relative path (including file name) within the support bundle
	 * @throws IOException on error
	 */
	void addStream(InputStream is, String entryName) throws IOException;
	
	/**
	 * Recursively (if requested) adds all files from given folder to the bundle, copying them physically
	 * to the bundle at specified mapping path. Folder layout is preserved.
	 * 
	 * @param folder against which files to physically copy
	 * @param entryName relative path (excluding folder name as they match the specified folder) within the support bundle
	 * @param recursive whether to follow subdirs or not
	 * @throws IOException on error
	 */
	void addDirectory(File folder, String entryName, boolean recursive) throws IOException;
	
	/**
	 * Creates a compact form of directory listing information at given path within the support bundle.
	 * This only overs file names (relative to the given folder) but not content.
	 *
	 * @param folder folder for which to generate directory listing
	 * @param entryName relative path (and base file name) fo the listing file to be included within the support bundle 
	 */
	void addDirectoryListing(File folder, String entryName) throws IOException;
}
