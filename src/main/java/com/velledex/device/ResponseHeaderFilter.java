/*
 * Selects response-header files whose request-URL header line carries a given value. The
 * constructor scans the directory once, through a FileFilter used only for its side effect, and
 * records the stem of each matching file. accept later answers from that record alone, so files
 * added after construction are never accepted. If the scan throws, the record is dropped and
 * accept rejects every name.
 */
package com.velledex.device;

import com.velledex.cache4.CacheWorker;
import com.velledex.core.FileHelper;
import com.velledex.core.FileHelper.FilteredLineReader;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.transfer.FileLister;
import com.velledex.q.transfer.ReaderFactory;
import com.velledex.http.HttpHeaders;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public final class ResponseHeaderFilter implements FilenameFilter
{
	private static final Logger log = LoggerFactory2.INSTANCE
			.getLogger(CacheWorker.class.getName());
	
	/**
	 * Keyed by file stem; only TRUE is ever stored, so presence of the key is what matters.
	 */
	private Map<String, Boolean> matches = new HashMap<String, Boolean>();

	public ResponseHeaderFilter(final String headerValue, File dir,
			ReaderFactory readerFactory)
	{
		try
		{
			new FileLister(dir, readerFactory).listFiles(new FileFilter()
			{
				public boolean accept(File pathname)
				{
					if (pathname.isFile()
							&& pathname
									.getName()
									.toLowerCase()
									.endsWith(
											"responseheaders"
													.toLowerCase()))
					{
						try
						{
							// A file whose check throws is skipped silently and the scan goes on
							// with the next file.
							String numeric = FileHelper.getFileStem(pathname);
							if (hasMatchingHeader(pathname, headerValue))
							{
								matches.put(numeric, Boolean.TRUE);
							}
						}
						catch (Throwable e)
						{
							// ignored
						}
					}
					// Returning false keeps the lister's own result empty; the useful work is the
					// matches map filled above.
					return false;
				}
			});
		}
		catch (Exception e)
		{
			// the map is unusable; accept() rejects every name
			matches = null;
		}
	}

	private static boolean hasMatchingHeader(File headerFile,
			String headerValue)
	{
		try
		{
			// The filter string is anchored with "^", so the header name must open the line,
			// followed by ": " and the wanted value.
			FilteredLineReader lineReader = new FilteredLineReader(
					new FileReader(headerFile), "^"
							+ HttpHeaders.HeaderName.MOBO_REQUEST_URL + ": " + headerValue);
			boolean found = false;
			if (lineReader.pattern != null && lineReader.readLine() != null)
			{
				found = true;
			}
			lineReader.close();
			return found;
		}
		catch (Exception e)
		{
			log.error(e.toString(), e);
			return false;
		}
	}

	@Override
	public boolean accept(File dir, String name)
	{
		// avoid potential nullPointer in case that an exception was thrown in
		// the constructor
		if (this.matches == null)
			return false;
		// The lookup key comes from stripExtension while the constructor stored getFileStem, so
		// both must give the same text for one file name.
		return (name.toLowerCase().endsWith(
				"responseheaders".toLowerCase()) && matches
				.containsKey(FileHelper.stripExtension(name)));
	}
}
