package org.torvalor.geodata.common.server.upload.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.InvalidFileNameException;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.torvalor.geodata.common.server.app.spec.ConfigurationException;
import org.torvalor.geodata.common.server.security.owasp.PathTraversalUtil;
import org.torvalor.geodata.common.server.security.owasp.encoder.spec.IEncoder;
import org.torvalor.geodata.common.server.upload.spec.IUploadManager;
import org.owasp.esapi.SafeFile;
import org.owasp.esapi.errors.ValidationException;

/**
 * Feel free to use this class as a base for additional functionality based on application specific upload
 * requirements. But please keep in mind that it's not meant to be covering file handling for every possible use case. 
 */
public class StandardUploadManager implements IUploadManager {

    /**
     * Gets the filename from an uploaded fileitem without any path information.
     * 
     * @param inFileItem
     *            An uploaded file item.
     * @return The filename without any preceding path information.
     * @throws InvalidFileNameException Thrown if the filename contains NUL characters.
     * @throws IllegalArgumentException
     *             Thrown if the submitted FileItem or its filename is null
     */
    public static String getFileNameFromFileItem(FileItem inFileItem) throws InvalidFileNameException,
                                                                            IllegalArgumentException {
        // Both null checks run before split, so the split below always has a name to work on.
        if (inFileItem == null) {
            throw new IllegalArgumentException("FileItem must not be null.");
        }

        if (inFileItem.getName() == null) {
            throw new IllegalArgumentException("FileItem name must not be null.");
        }

        // Both '/' and '\' count as separators, so client paths from either style of system are
        // reduced to the last segment. For example, "C:\docs\a.txt" gives "a.txt" and "x/y/b.pdf"
        // gives "b.pdf".
        String[] fparts = inFileItem.getName().split("[\\/\\\\]");
        return fparts[fparts.length - 1];
    }

    /**
     * Checks the filename and verifies a valid file extension has been used. 
     *
     * @param inFileName The name of an uploaded file, without any preceding path info, so basename with
     * extension(s). For example "test.txt".
     * @param inAllowedExtensions Set of allowed extensions for the uploaded file.
     * @throws ValidationException Thrown if the set of allowed extensions is null or empty, or if the filename is
     * null or has an invalid file extension.
     */
    public static void assertValidFileExtension(String inFileName,
                                                Set<String> inAllowedExtensions) throws ValidationException {
        // An empty or null set is rejected, not treated as allowing everything.
        if (inAllowedExtensions == null || inAllowedExtensions.isEmpty()) {
            throw new ValidationException("Internal Error",
                                          "assertValidExtension called with an empty or null set of allowed file extensions.");
        }

        if (inFileName == null) {
            throw new ValidationException("Internal Error",
                                          "assertValidExtension called with a null filename string.");
        }

        boolean validExt = false;
        Iterator<String> i = inAllowedExtensions.iterator();
        while (i.hasNext()) {
            String ext = i.next();
            // Matching is a case-insensitive suffix test. For example, "SCAN.PDF" matches ".pdf".
            if (inFileName.toLowerCase().endsWith(ext.toLowerCase())) {
                validExt = true;
                break;
            }
        }

        if (!validExt) {
            throw new ValidationException("Upload failed, invalid file extension",
                                          "Uploaded file has an invalid file extension. Filename: " + inFileName
                                                  + " (Valid file extensions: " + inAllowedExtensions + ")");
        }

    }

    /**
     * Verifies the length of the given filename.
     * 
     * @param inFileName
     * @param inMaxLen
     * @throws ValidationException
     *             Thrown if the filename is null or its length exceeds the specified max length.
     */
    public static void assertFileNameLength(String inFileName, int inMaxLen) throws ValidationException {
        if (inFileName == null) {
            throw new ValidationException("Upload failed",
                                          "Filename was null when checking for filename length");
        }

        if (inFileName.length() > inMaxLen) {
            throw new ValidationException("Upload failed",
                                          "Upload aborted. The maximum file name length of " + inMaxLen
                                                  + " characters was exceeded.");
        }
    }

    /**
     * Deletion failures are logged and swallowed so that cleanup never hides the exception that
     * triggered it. Null entries are skipped.
     */
    private static void silentForceDelete(List<File> inFilesToDelete) {
        if (inFilesToDelete == null) {
            return;
        }

        if (inFilesToDelete.isEmpty()) {
            return;
        }

        for (File toDelete : inFilesToDelete) {
            if (toDelete == null) {
                continue;
            }

            try {
                FileUtils.forceDelete(toDelete);
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Removed file: " + toDelete.getAbsolutePath());
                }
            } catch (FileNotFoundException e) {
                LOG.error("Unable to delete uploaded file. File not found: "
                                  + toDelete.getAbsolutePath(),
                          e);
            } catch (IOException e) {
                LOG.error("Unable to delete uploaded file. IOException: " + e.getMessage(), e);
            }
        }
    }

    /**
     * This is only read when methods run, never during static setup, so declaring it after
     * silentForceDelete is harmless.
     */
    private static final Log LOG = LogFactory.getLog(StandardUploadManager.class);

    /**
     * Max filename length allowed.
     */
    private static final int FILENAME_MAX_LEN = 255;

    private File m_uploadDir = null;

    private File m_uploadTempDir = null;

    private Set<String> m_allowedExtensions = null;

    /**
     * -1 means unlimited until initialize sets the real value.
     */
    private long m_maxFileBytes = -1;

    private long m_maxRequestBytes = -1;

    private IEncoder m_encoder = null;

    /**
     * Initialize an instance
     *
     * @param inProperties Properties for this instance
     * @param inEncoder The used encoder instance
     * @throws ConfigurationException Thrown if configuration parsing or verification fails
     */
    public void initialize(Properties inProperties, IEncoder inEncoder) throws ConfigurationException {
        LOG.info("*************** StandardUploadManager Initialize ***************");

        m_encoder = inEncoder;

        String maxFileBytes = inProperties.getProperty("esapi.UploadManager.MaxUploadFileBytes");
        if (maxFileBytes != null && maxFileBytes.trim().length() != 0) {
            try {
                // Any negative parsed value also means unlimited, not only the -1 used when the
                // property is absent.
                m_maxFileBytes =  Long.parseLong(maxFileBytes);
            } catch (NumberFormatException e) {
                throw new ConfigurationException("Property 'esapi.UploadManager.MaxUploadFileBytes' not parseable to long. Leave empty for default.", e);
            }
        } else {
            m_maxFileBytes =  -1;
            LOG.warn("No 'esapi.UploadManager.MaxUploadFileBytes' property found, default file max size will be UNLIMITED.");
        }

        String maxRequestBytes = inProperties.getProperty("esapi.UploadManager.MaxUploadRequestBytes");
        if (maxRequestBytes != null && maxRequestBytes.trim().length() != 0) {
            try {
                m_maxRequestBytes =  Long.parseLong(maxRequestBytes);
            } catch (NumberFormatException e) {
                throw new ConfigurationException("Property 'esapi.UploadManager.MaxUploadRequestBytes' not parseable to long. Leave empty for default.", e);
            }
        } else {
            m_maxRequestBytes =  -1;
            LOG.warn("No 'esapi.UploadManager.MaxUploadRequestBytes' property found, default request max size will be UNLIMITED.");
        }
        
        // When both limits are set (zero or more), the request limit must be at least the file
        // limit. Otherwise a file allowed by size could never fit in its request. A negative value
        // on either side skips this check.
        if (isLimitedMaxFileSize(m_maxFileBytes) && isLimitedMaxRequestSize(m_maxRequestBytes)) {
            if (m_maxRequestBytes < m_maxFileBytes) {
                throw new ConfigurationException("Default 'Max request bytes' (" + m_maxRequestBytes + ") must at least be equal to default 'Max file bytes' (" + m_maxFileBytes + ")");                
            }
        }
        
        String uploadDir = inProperties.getProperty("esapi.UploadManager.UploadDir");
        if (uploadDir == null || uploadDir.trim().length() == 0) {
            // The upload directory is the only property this method requires. It is created here
            // if missing, so a bad path fails at startup, not on the first upload.
            throw new ConfigurationException("StandardUploadManager requires a default upload directory, must not be null or empty string. Property: esapi.UploadManager.UploadDir");
        } else {
            m_uploadDir = verifyAndCreateIfMissing(uploadDir);
        }

        String uploadTmpDir = inProperties.getProperty("esapi.UploadManager.UploadTempDir");
        if (uploadTmpDir != null && uploadTmpDir.trim().length() != 0) {
            m_uploadTempDir = verifyAndCreateIfMissing(uploadTmpDir);
        } else {
            // Without a configured temp directory, uploads are buffered in the JVM temp directory
            // given by java.io.tmpdir.
            m_uploadTempDir = FileUtils.getTempDirectory();
            LOG.warn("No 'esapi.UploadManager.UploadTempDir' property found, using sytem temp directory (" + m_uploadTempDir.getAbsolutePath() + ")");
        }

        m_allowedExtensions = new HashSet<String>();
        String allowedExtensions = inProperties.getProperty("esapi.UploadManager.AllowedExtensions");
        if (allowedExtensions != null && allowedExtensions.trim().length() != 0) {
            // Entries are trimmed, so ".pdf, .txt" yields ".pdf" and ".txt". The leading dot is
            // kept exactly as configured.
            String[] parts = allowedExtensions.split(",");
            
            for (int i = 0; i < parts.length; i++) {
                if (parts[i] != null) {
                    m_allowedExtensions.add(parts[i].trim());
                }
            }
        } else {
            // With no extensions configured, every call that uses the defaults fails in
            // getFileUploads until a caller passes its own set.
            LOG.warn("No 'esapi.UploadManager.AllowedExtensions' property found, no file extensions will be allowed by default.");
        }

        LOG.info("");
        LOG.info("    -Temp. upload directory: " + m_uploadTempDir.getAbsolutePath());
        LOG.info("Defaults:");
        LOG.info("    -Default upload directory: " + m_uploadDir.getAbsolutePath());
        LOG.info("    -Default allowed file extensions: " + m_allowedExtensions.toString());
        LOG.info("    -Default max file size: " + (m_maxFileBytes < 0 ? "Unlimited" : FileUtils.byteCountToDisplaySize(m_maxFileBytes)));
        LOG.info("    -Default max request size: " + (m_maxRequestBytes < 0 ? "Unlimited" : FileUtils.byteCountToDisplaySize(m_maxRequestBytes)));
        LOG.info("*************** StandardUploadManager Done Initialize ***************");
    }

    /**
     * Verify the given directory path and create the directory if needed.
     *
     * @param inDirPath The given upload directory path.
     * @return The file representing the given directory path.
     * @throws ConfigurationException Thrown if the directory cannot be created or accessed.
     */
    private File verifyAndCreateIfMissing(String inDirPath) throws ConfigurationException {
        return verifyAndCreateIfMissing(new File(inDirPath));
    }

    /**
     * Verify the given directory instance and create the directory if needed.
     *
     * @param inDir The given upload directory instance.
     * @return The given directory instance.
     * @throws ConfigurationException Thrown if the directory cannot be created or accessed.
     */
    private File verifyAndCreateIfMissing(File inDir) throws ConfigurationException {
        String msg;

        // forceMkdir does nothing when the directory already exists, so this is safe to call on
        // every upload.
        try {
            // forceMkdir throws an exception if the path exists but is not a directory
            FileUtils.forceMkdir(inDir);
        } catch (SecurityException e) {
            msg = "Unable to verify directory existence or creating new directories,  verify application container permissions. Directory path: " + inDir.getAbsolutePath();
            LOG.fatal(msg, e);
            throw new ConfigurationException(msg, e);
        } catch (IOException e) {
            msg = "Unable to create directory: " + inDir.getAbsolutePath();
            LOG.fatal(msg, e);
            throw new ConfigurationException(msg, e);
        }

        return inDir;
    }

    private boolean isLimitedMaxFileSize(long inMaxFileBytes) {
        if (inMaxFileBytes < 0) {
            return false; 
        }
        
        return true;
    }

    private boolean isLimitedMaxRequestSize(long inMaxRequestBytes) {
        if (inMaxRequestBytes < 0) {
            return false;
        }
        
        return true;
    }
    
    private boolean hasEncoder() {
        if (m_encoder == null) {
            return false;
        }
        
        return true;
    }

    private IEncoder getEncoder() {
        return m_encoder;
    }

    /**
     * Maximum file size in bytes that a uploaded file can have. A negative value means unlimited.
     */
    public long getDefaultMaxFileBytes() {
        return m_maxFileBytes;
    }

    /**
     * Maximum request size in bytes that a uploaded request can have. This size corresponds to all uploaded files and 
     * text fields of a multipart request! A negative value means unlimited.
     */
    public long getDefaultMaxRequestBytes() {
        return m_maxRequestBytes;
    }

    /**
     * Set containing the allowed file extensions. Example: ".pdf" for PDF files.
     */
    public Set<String> getDefaultAllowedExtensions() {
        return m_allowedExtensions;
    }

    /**
     * Return the default upload directory for normal uploads. It depends on configuration and
     * all files uploaded via the <tt>getFileUploads</tt> methods without a given directory will be stored here.
     */
    @Override
    public File getDefaultUploadDir() {
        return m_uploadDir;
    }

    /**
     * Return the temporary upload directory for normal uploads. It depends on configuration and
     * all files uploaded via the <tt>getFileUploads</tt> methods will be stored here temporarily.
     */
    @Override
    public File getDefaultTmpUploadDir() {
        return m_uploadTempDir;
    }
    
    /*
     * @see org.torvalor.geodata.common.server.upload.spec.IUploadManager#getFileUploads(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public List<File> getFileUploads(HttpServletRequest inRequest) throws ValidationException {
        // Each overload fills in one default and delegates, ending in the five-argument version,
        // which does all the work.
        return getFileUploads(inRequest, getDefaultUploadDir());
    }

    /*
     * @see org.torvalor.geodata.common.server.upload.spec.IUploadManager#getFileUploads(javax.servlet.http.HttpServletRequest, java.io.File)
     */
    @Override
    public List<File> getFileUploads(HttpServletRequest inRequest, File inUploadFinalDir) throws ValidationException {
        return getFileUploads(inRequest, inUploadFinalDir, getDefaultAllowedExtensions());
    }

    /*
     * @see org.torvalor.geodata.common.server.upload.spec.IUploadManager#getFileUploads(javax.servlet.http.HttpServletRequest, java.io.File, java.util.Set)
     */
    @Override
    public List<File> getFileUploads(HttpServletRequest inRequest, File inUploadFinalDir, Set<String> inAllowedExtensions) throws ValidationException {
        return getFileUploads(inRequest, inUploadFinalDir, inAllowedExtensions, getDefaultMaxFileBytes());
    }

    /*
     * @see org.torvalor.geodata.common.server.upload.spec.IUploadManager#getFileUploads(javax.servlet.http.HttpServletRequest, java.io.File, java.util.Set, long)
     */
    @Override
    public List<File> getFileUploads(HttpServletRequest inRequest,
                                     File inUploadFinalDir,
                                     Set<String> inAllowedExtensions,
                                     long inMaxFileBytes) throws ValidationException {
        return getFileUploads(inRequest, inUploadFinalDir, inAllowedExtensions, inMaxFileBytes, getDefaultMaxRequestBytes());
    }

    /*
     * @see org.torvalor.geodata.common.server.upload.spec.IUploadManager#getFileUploads(javax.servlet.http.HttpServletRequest, java.io.File, java.util.Set, long, long)
     */
    @Override
    public List<File> getFileUploads(HttpServletRequest inRequest,
                                     File inUploadFinalDir,
                                     Set<String> inAllowedExtensions,
                                     long inMaxFileBytes,
                                     long inMaxRequestBytes) throws ValidationException {

        // Checks if a valid combination of max file and max request size is given
        if (isLimitedMaxFileSize(inMaxFileBytes) && isLimitedMaxRequestSize(inMaxRequestBytes)) {
            // This repeats the initialize rule for per-call limits. The error is raised as a
            // ValidationException, not a ConfigurationException.
            if (inMaxFileBytes > inMaxRequestBytes) {
                throw new ValidationException("Upload failed.", "Check your configuration! Given max file size exceeds the given max request size!");                
            }
        } else if (!isLimitedMaxFileSize(inMaxFileBytes) && !isLimitedMaxRequestSize(inMaxRequestBytes)) {  
            LOG.warn("File upload using unlimited file size and unlimited request size is not recommended!");                
        }

        // Checks if the allowed extensions set is empty
        if (inAllowedExtensions == null || inAllowedExtensions.size() == 0) {
            // Per-call sets get the same rule as assertValidFileExtension: at least one extension
            // must be allowed.
            throw new ValidationException("Upload failed.", "Check your configuration! At least one file extension must be allowed for file upload to proceed.");    
        }

        // Make sure the final upload directory exists
        File finalUploadDir = null;
        // A given directory is created if missing. A null directory falls back to the default one,
        // which initialize already verified.
        if (inUploadFinalDir != null) {
            try {
                finalUploadDir = verifyAndCreateIfMissing(inUploadFinalDir);
            } catch (ConfigurationException e) {
                throw new ValidationException("Upload failed", "Unable to create upload final directory: " + inUploadFinalDir.getAbsolutePath(), e);
            }
        } else {
            finalUploadDir = getDefaultUploadDir();
        }

        // Only multipart requests are parsed. This check comes after the final directory is
        // verified, so a rejected request may still have created that directory.
        if (!ServletFileUpload.isMultipartContent(inRequest)) {
            throw new ValidationException("Upload failed", "Not a multipart request");
        }

        // Set the temporary upload directory
        File tempDir = getDefaultTmpUploadDir();

        // Create a factory for disk-based file items that always writes to the temporary directory
        DiskFileItemFactory factory = new DiskFileItemFactory(0, tempDir);

        // Create a new file upload instance
        ServletFileUpload upload = new ServletFileUpload(factory);

        // Apply the max request bytes constraint
        if (isLimitedMaxRequestSize(inMaxRequestBytes)) {
            // A negative request limit leaves the library default in place, which is no limit.
            upload.setSizeMax(inMaxRequestBytes);
        }

        // Apply the max file bytes constraint to each uploaded file
        if (isLimitedMaxFileSize(inMaxFileBytes)) {
            upload.setFileSizeMax(inMaxFileBytes);
        }
        
        // Progress listener, publishes the upload progress in percent to the session
        final HttpSession session = inRequest.getSession(false);
        // getSession(false) keeps an upload from creating a session. Progress is only reported
        // when the client already has one.
        if (session != null) {
            ProgressListener progressListener = new ProgressListener(){
                private long megaBytes = -1;
                private long progress = 0;
                
                /**
                 * Update callback for FileProgressListener, only updates the session once per megabyte read.
                 */
                public void update(long pBytesRead, long pContentLength, int pItems) {
                    // A zero item count means no part has begun yet, so there is no file to report
                    // progress for.
                    if (pItems == 0) {
                        return;
                    }
                    
                    // Progress is published at most once per decimal megabyte so the session is
                    // not written on every buffer. For example, 2,500,000 bytes read gives 2, and
                    // nothing is written again until 3,000,000 bytes are read.
                    long mBytes = pBytesRead / 1000000;
                    if (megaBytes == mBytes) {
                        return;
                    }
                    
                    megaBytes = mBytes;
                    // This is a whole-number percentage of the request length. For example,
                    // 2,500,000 of 10,000,000 bytes gives 25. The fraction is cast to long, so it
                    // is truncated, not rounded.
                    progress = (long)(((double)pBytesRead / pContentLength) * 100);
                    
                     if (session != null) {
                         session.setAttribute(SESSION_KEY_UPLOAD_PROGRESS, Long.toString(progress));
                     }
                }
            };
            
            // Set listener
            upload.setProgressListener(progressListener);
        }

        // Parse the request
        List<FileItem> fileItems = null;
        try {
            fileItems = upload.parseRequest(inRequest);
        }catch (FileUploadException e) {
            // An exceeded size limit gets its own user message so that clients can tell it apart
            // from malformed requests.
            if (e instanceof FileUploadBase.SizeLimitExceededException) {
                throw new ValidationException("Upload failed, size limit exceeded.", "The file upload size limit was exceeded.", e);
            } else {
                throw new ValidationException("Upload failed", "Exception during parse of uploaded file(s).", e);
            }
        }
        
        if (fileItems == null) {
            throw new ValidationException("Upload failed", "parseRequest returned a null list of fileitems.");
        }

        List<File> newFiles = new ArrayList<File>();
        File safe;

        try {
            Iterator<FileItem> i = fileItems.iterator();

            // Process the uploaded fileItems
            while (i.hasNext()) {
                FileItem item = i.next();

                // Skip field names that are not a uploaded file
                if (item.isFormField()) {
                    continue;
                }

                // A file input submitted with no file chosen arrives with an empty name. It is
                // skipped here, where doFileItemToSafeFileTransaction would reject it.
                if (item.getName() == null || item.getName().equals("")) {
                    continue;
                }

                safe = doFileItemToSafeFileTransaction(finalUploadDir, item, inAllowedExtensions);
                if (safe != null) {
                    newFiles.add(safe);
                    safe = null;
                }
                item = null;
            }

            return newFiles;
        } catch (Exception e) {
            // Files already moved to the final directory are removed when a later item fails. A
            // request therefore either returns all its files or leaves none behind. Delete errors
            // are only logged, so the original cause is the one thrown.
            silentForceDelete(newFiles);

            // ValidationExceptions are rethrown unchanged to keep their user messages. Anything
            // else is wrapped.
            if (e instanceof ValidationException) {
                throw (ValidationException)e;
            }

            throw new ValidationException("Upload failed",
                                          "Unknown exception: "+ e.getMessage(), e);
        } finally {
            //session may have already been invalidated
            if (session != null) {
                // The progress attribute is cleared on success and on failure, so a later request
                // never reads a stale percentage.
                session.removeAttribute(SESSION_KEY_UPLOAD_PROGRESS);
            }
            // Form fields and items never reached keep their data in the temp directory until
            // deleted here; an item already written has nothing left to delete.
            for (FileItem item : fileItems) {
                item.delete();
            }
        }
    }

    public File doFileItemToSafeFileTransaction(File inFinalUploadDir,
                                                FileItem inItem,
                                                Set<String> inAllowedExtensions) throws ValidationException {
        // Form fields carry no file and must be filtered out by the caller before this is called.
        if (inItem.isFormField()) {
            throw new ValidationException("Internal error",
                                          "doFileItemToSafeFileTransaction called with a FileItem that is a plain form field.");
        }

        File safeFile = null;

        try {
            if (inItem.getName() == null) {
                throw new ValidationException("Upload failed",
                                              "The uploaded file item's name was null.");
            }

            // A name made only of whitespace is rejected too, which is stricter than the caller's
            // empty-string skip.
            if ("".equals(inItem.getName().trim())) {
                throw new ValidationException("Upload failed",
                                              "The uploaded file item's name was empty.");
            }

            safeFile = createSafeFileFromFileItem(inFinalUploadDir, inItem);
            
            // The length is checked on the cleaned-up name. ensureUniqueFile may later add random
            // characters to it.
            assertFileNameLength(safeFile.getName(), FILENAME_MAX_LEN);
            assertValidFileExtension(safeFile.getName(), inAllowedExtensions);

            // The unique name is chosen only after the length and extension checks pass, because
            // createTempFile creates a file on disk. A rejected name therefore leaves nothing
            // behind.
            safeFile = ensureUniqueFile(safeFile);

            try {
                inItem.write(safeFile); // Write it to the final location
            } catch (Exception e) {
                // Neither a placeholder from ensureUniqueFile nor a partly written file stays.
                safeFile.delete();
                throw e;
            }

        } catch (InvalidFileNameException e) {
            LOG.warn("The uploaded file item's name contains NUL character. Filename: " + e.getName(), e);
            throw new ValidationException("Upload failed", "The uploaded file item's name contains NUL character.", e);
        } catch (ValidationException e) {
            // This rethrow stops the generic catch below from rewrapping validation failures with
            // a less specific message.
            throw e;
        } catch (Exception e) {
            throw new ValidationException("Upload failed", "The uploaded file item could not be written to it's final destination @ " + inFinalUploadDir.getAbsolutePath(), e);
        } finally {
            // Make sure any temporary files are deleted
            if (inItem != null) {
                // Runs whether the write succeeded or not, so the item's temporary storage in the
                // temp upload directory never outlives this call.
                inItem.delete();
            }
        }

        // The returned file may have a different name from the uploaded one if ensureUniqueFile
        // had to pick a new one.
        return safeFile;
    }

    /**
     * Creates a new file object in a safe transaction. Uses the file item fileitem to retrieve the safe filename string.
     * It doesn't matter if the file object gets created without a possible file extension update. The extension
     * verification will take place at a later process stage.
     *
     * @param inFinalDir
     *            The directory where the file object must be created in
     * @param inFileItem
     *            The fileitem to create the filename string from
     * @return The created SafeFile object.
     * @throws ValidationException
     *             Thrown if anything gone wrong or values were not acceptable.
     */
    public File createSafeFileFromFileItem(File inFinalDir, FileItem inFileItem) throws ValidationException {
        // Get a safe filename to create the new file object with
        String filename = null;
        try {
            filename  = getFileNameFromFileItem(inFileItem);
        } catch (IllegalArgumentException e) {
            throw new ValidationException("Upload failed", e.getMessage(), e);
        } catch (InvalidFileNameException e) {
            throw new ValidationException("Upload failed", e.getMessage(), e);
        }

        // Canonicalize the filename if an encoder is available
        if (hasEncoder()) {
            // Canonicalization runs before the path cleanup so that the cleanup and the later
            // checks all see the canonical form of the name.
            filename = getEncoder().canonicalize(filename, true, true);
        }
        
        // Remove path specific information
        filename = PathTraversalUtil.ensureFileNameOnly(filename);

        // A name that the cleanup reduces to null or blank is rejected here, before any File is
        // built from it.
        if (filename == null) {
            throw new ValidationException("Upload failed", "Filename was null after path traversal cleanup.");
        }

        if (filename.trim().length() <= 0) {
            throw new ValidationException("Upload failed", "Filename was empty after path traversal cleanup.");
        }

        // SafeFile checks the directory path and the filename for illegal characters
        return new SafeFile(inFinalDir, filename);
    }

    /**
     * Returns a file object that is guaranteed to not point to an existing file. If the target upload file object
     * already exists, a new non-existing File object is created based on the given filename using <code>File.createTempFile</code>.
     *
     * @param inFile
     *            The file to verify
     * @return The given file if it doesn't exist, otherwise a new file with a unique filename
     * @throws ValidationException
     *             Thrown if anything went wrong
     */
    public File ensureUniqueFile(File inFile) throws ValidationException {
        try {
            // An existing target is never overwritten. Only a name that is already taken gets a
            // generated replacement.
            if (!inFile.exists()) {
                return inFile;
            }
        } catch (SecurityException e) {
            throw new ValidationException("Upload failed", "Unable to verify if file exists: " + inFile.getAbsolutePath(), e);
        }

        String filename = inFile.getName();
        // The extension is the text after the last dot. For example, "report.v2.pdf" gives "pdf",
        // and the prefix "report.v2." leads to names like "report.v2.<random>.pdf".
        String parts[] = filename.split("\\.");
        String extension = "";
        if (parts.length > 1) {
            extension = parts[parts.length - 1];
        }

        // The prefix keeps its trailing dot. createTempFile rejects a prefix shorter than three
        // characters, so a shorter one is padded with "_".
        String filenm = filename.substring(0, filename.length() - extension.length());
        while (filenm.length() < 3) filenm = filenm + "_";

        // Create a new file with a unique name that keeps the original extension
        try {
            inFile = File.createTempFile(filenm, "." + extension, inFile.getParentFile());

        } catch (IOException e) {
            throw new ValidationException("Upload failed", "Unable to create file with unique filename for uploaded file: " + filename, e);
        }

        return inFile;
    }

    /**
     * Does nothing.
     * 
     * @see org.torvalor.geodata.common.server.upload.spec.IUploadManager#dispose()
     */
    @Override
    public void dispose() {
    }
}
