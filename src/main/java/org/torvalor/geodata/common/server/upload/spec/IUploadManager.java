package org.torvalor.geodata.common.server.upload.spec;

import java.io.File;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.owasp.esapi.errors.ValidationException;

/**
 * Manages the uploads and temporary files lifecycle.
 * 
 * Placed in the servlet context.
 */
public interface IUploadManager
{
	/**
	 * Name of the HTTP session attribute that holds upload progress. Code that records progress
	 * and code that reads it must both use this constant, or they will look under different names.
	 * Being an interface field, it is implicitly public static final.
	 */
	public static final String SESSION_KEY_UPLOAD_PROGRESS = "UPLOAD_PROGRESS";

	/**
	 * Retrieve the file uploads of the specified request. Files will be stored in the
	 * default tmp dir with its original file name.
	 * 
	 * @param inRequest the current HTTP servlet request.
	 * @return the list of uploaded files.
	 * @throws ValidationException throws if any of the uploaded files is invalid.
	 */
	public List<File> getFileUploads(HttpServletRequest inRequest) throws ValidationException;

	/**
	 * Retrieve the file uploads of the specified request.
	 * 
	 * @param inRequest the current HTTP servlet request.
	 * @param inUploadsDir the directory where uploaded files will be stored.
	 * @return the list of uploaded files.
	 * @throws ValidationException throws if any of the uploaded files is invalid.
	 */
	public List<File> getFileUploads(HttpServletRequest inRequest, File inUploadsDir)
			throws ValidationException;

	/**
	 * Retrieve the file uploads of the specified request.
	 * 
	 * @param inRequest the current HTTP servlet request.
	 * @param inUploadDir the directory where uploaded files will be stored.
	 * @param inExtensions the set of file extensions accepted.
	 * @return the list of uploaded files.
	 * @throws ValidationException throws if any of the uploaded files is invalid.
	 */
	public List<File> getFileUploads(HttpServletRequest inRequest, File inUploadDir,
			Set<String> inExtensions) throws ValidationException;

	/**
	 * Retrieve the file uploads of the specified request.
	 * 
	 * @param inRequest the current HTTP servlet request.
	 * @param inUploadDir the directory where uploaded files will be stored.
	 * @param inExtensions the set of file extensions accepted.
	 * @param inMaxFileSize the max size in bytes allowed for each file upload individually.
	 * @return the list of uploaded files.
	 * @throws ValidationException throws if any of the uploaded files is invalid.
	 */
	public List<File> getFileUploads(HttpServletRequest inRequest, File inUploadDir,
			Set<String> inExtensions, long inMaxFileSize) throws ValidationException;

	/**
	 * Retrieve the file uploads of the specified request.
	 * 
	 * @param inRequest the current HTTP servlet request.
	 * @param inUploadDir the directory where uploaded files will be stored.
	 * @param inExtensions the set of file extensions accepted.
	 * @param inMaxFileSize the max size in bytes allowed for each file upload individually.
	 * @param inMaxTotalSize the max size in bytes allowed for the summary of all files uploaded.
	 * @return the list of uploaded files.
	 * @throws ValidationException throws if any of the uploaded files is invalid.
	 */
	public List<File> getFileUploads(HttpServletRequest inRequest, File inUploadDir,
			Set<String> inExtensions, long inMaxFileSize, long inMaxTotalSize)
			throws ValidationException;

	/**
	 * Dispose all uploads.
	 */
	public void dispose();

	/**
	 * Returns the default file upload dir for the application context.
	 * 
	 * @return the default upload dir.
	 */
	public File getDefaultUploadDir();

	/**
	 * Returns the default tmp file upload dir for the application context.
	 * 
	 * @return the default tmp upload dir.
	 */
	public File getDefaultTmpUploadDir();
}
