package org.torvalor.geodata.common.server.security.owasp;

/**
 * Helpers against path traversal in client supplied file names.
 */
public class PathTraversalUtil
{
	private PathTraversalUtil()
	{
	}

	/**
	 * @param inFileName A file name that may carry path information.
	 * @return The last segment after any '/' or '\', an empty string for "." or "..", or
	 *         <code>null</code> for <code>null</code>.
	 */
	public static String ensureFileNameOnly(String inFileName)
	{
		if (inFileName == null)
		{
			return null;
		}

		// The later of both separators wins, so Unix and Windows paths are stripped, e.g.
		// "a\b/../c.txt" gives "c.txt". With no separator the whole name is kept.
		String fileName = inFileName.substring(Math.max(inFileName.lastIndexOf('/'), inFileName.lastIndexOf('\\')) + 1);
		if (".".equals(fileName) || "..".equals(fileName))
		{
			// The empty result marks a name that refers to a directory.
			return "";
		}
		return fileName;
	}
}
