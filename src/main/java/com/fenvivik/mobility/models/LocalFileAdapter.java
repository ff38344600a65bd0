/*
 * Manages course files on external storage under one application directory that is created on
 * construction. Downloaded zips are unpacked into a per-user folder made of the domain hash, user
 * ID and registration ID, and the zip is deleted afterwards. Each entry's resolved path is checked
 * to lie inside the destination before anything is written. The adapter also removes a
 * registration's content folder and leftover content*.zip downloads.
 */
package com.fenvivik.mobility.models;

import android.os.Environment;

import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.helpers.Sha1Helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class LocalFileAdapter{
	
	public File applicationDirectory;
	
	public LocalFileAdapter(){
		File storageDirectory = Environment.getExternalStorageDirectory();
		// Created directly in the external storage root.
		applicationDirectory = new File(storageDirectory, ".sumtotalmobility");
		makeDirIfNotPresent();
	}

	private void makeDirIfNotPresent() {
		if(!applicationDirectory.exists()){
			// mkdir creates only this one level, and its return value is not checked.
			applicationDirectory.mkdir();
		}
	}
	
	public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
	    boolean readOnly = Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		return mounted && !readOnly;
	}

	public File getDirectoryToUnzipTo(Long registrationId){
		User user = Globals.getCurrentUser();
		// The domain is hashed to give the folder name, so the result has the form
		// app/hash/userId/registrationId.
		String domain = Sha1Helper.hash(user.domain);
		
		File domainFolder = new File(applicationDirectory, domain);
		File usernameFolder = new File(domainFolder, user.userId.toString());
		return new File(usernameFolder, registrationId.toString());
	}
	
	public File unzip(File toUnzip, File destination) throws IOException{
		// The archive is deleted only after unzipArchive returns; if an entry fails, the exception
		// skips the delete and the zip stays behind for cleanTempFiles.
		unzipArchive(toUnzip, destination);
		toUnzip.delete();
		return destination;
	}

	public File unzip(Long registrationId, File zippedCourse) throws IOException {
		File courseDirectory = getDirectoryToUnzipTo(registrationId);
		return unzip(zippedCourse, courseDirectory);
	}
	
	private void unzipArchive(File archive, File outputDir) throws IOException {
	    if(!archive.exists()) throw new FileNotFoundException(archive.getAbsolutePath());
	    
	    ZipFile zipfile = new ZipFile(archive);
	    try {
            Enumeration<? extends ZipEntry> e = zipfile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                unzipEntry(zipfile, entry, outputDir);
            }
	    } finally {
            zipfile.close();
	    }
	}
	
    protected void unzipEntry(ZipFile zipfile, ZipEntry entry, File outputDir) throws IOException {

        // The check runs before both branches, so directory entries are covered too; for example,
        // an entry "../x" under /sd/app/course resolves to /sd/app/x and is rejected.
        ensureWithinDirectory(new File(outputDir, getOutputFileName(entry.getName())), outputDir);

        if (entry.isDirectory()) {
        	unzipDirectory(entry, outputDir);
            return;
        }

        unzipFile(zipfile, entry, outputDir);
    }

	private void ensureWithinDirectory(File target, File outputDir) throws IOException {
		String basePath = outputDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Adding the separator keeps a sibling such as /sd/app/course2 from passing as inside
		// /sd/app/course.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// The destination itself is accepted, for an entry that resolves exactly to outputDir.
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target directory: " + target.getPath());
		}
	}

	private void unzipFile(ZipFile zipfile, ZipEntry entry, File outputDir)
			throws IOException {
		File outputFile = getOutputFile(entry, outputDir);
 
        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry), 8192);
        // FileOutputStream replaces any existing file with the same name.
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile), 8192);
        try {
			IOUtils.copy(inputStream, outputStream);
		} finally {
			inputStream.close();
			outputStream.close();
		}
	}

	private File getOutputFile(ZipEntry entry, File outputDir) {
		File outputFile = new File(outputDir, getOutputFileName(entry.getName()));
		
        // An entry can come before its folder's directory entry, so parent folders are made on
        // demand.
        if(!outputFile.getParentFile().exists())createDir(outputFile.getParentFile());
		return outputFile;
	}

	private void unzipDirectory(ZipEntry entry, File outputDir) {
		// Uses the raw entry name, without the separator normalization applied to file entries.
		createDir(new File(outputDir, entry.getName()));
	}
	
	// Normalizes Windows-style separators in entry names
	protected String getOutputFileName(String entryName) {
		return entryName.replaceAll("\\\\", "/");
	}

	protected void createDir(File dir) {
	    // Throws only when the folder is absent and mkdirs fails; an existing folder is accepted.
	    if(!dir.exists() && !dir.mkdirs()) throw new RuntimeException("Unable to make directory: " + dir.getAbsolutePath());
	}
	
	public void delete(Registration registration) throws IOException{
		if(registration.course.contentPath != null){
			// deleteQuietly removes the folder recursively and returns false instead of throwing.
			boolean successfullyDeleted = FileUtils.deleteQuietly(new File(registration.course.contentPath));
			Logx.i(this.toString(), "delete directory:'" + registration.course.contentPath + "' returned:" + successfullyDeleted);
		}
	}

	public void cleanTempFiles(){
		if(applicationDirectory.exists()){
			File[] files = applicationDirectory.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String filename) {
					// Matches the names that File.createTempFile("content", ".zip", ...) produces
					// in CoursewareAdapter.
					return filename.startsWith("content") && filename.endsWith("zip");
				}
			});
			
			// listFiles returns null when the directory cannot be listed.
			if(files != null){
				Logx.d(getClass().getName(), "Cleaning up " + files.length +" temporary download files");
				for(File file : files){
					file.delete();
				}
			}
		}
	}
}
