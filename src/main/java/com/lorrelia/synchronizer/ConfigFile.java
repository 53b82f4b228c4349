/*
 * Loads a text configuration file once, fills in the %CURRENTDIR% and %HOME% placeholders, and
 * answers keyed lookups from the resulting text. A key names a section written as the key and a
 * colon on its own line, followed by value lines and ended by a blank line. Lookups are cached per
 * key, and the URL, install dir, classpath, mains and conf getters are thin wrappers over that one
 * lookup.
 */
package com.lorrelia.synchronizer;

import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigFile
{
	private File configFile;
	private Hashtable cache;
	private String content;
	private String installDir;
	/**
	 * On any failure the trace is printed and construction still completes, with content left as
	 * far as it got, or null if the file could not be read.
	 */
	public ConfigFile(String path)
	{
		configFile = new File(path);
		cache = new Hashtable();
		try
		{
			FileReader reader = new FileReader(configFile);
			StringBuffer buf = new StringBuffer();
			while (reader.ready())
			{
				int b = reader.read();
				if (b != -1)
					buf.append((char) b);
			}
			reader.close();
			content = buf.toString();
			String curDir = new File(".").getCanonicalPath();
			content = content.replaceAll("%CURRENTDIR%", Matcher.quoteReplacement(curDir.toString()));
			System.out.println("gettin home");
			String home = MegaInitializer.getInstallDir();
			System.out.println("getted home");
			// The trailing slash is trimmed so a value written as %HOME%/x does not end up with a
			// double slash.
			if (home.endsWith("/"))
				home = home.substring(0, home.length() - 1);
			System.out.println("homeando >> " + home);
			content = content.replaceAll("%HOME%", Matcher.quoteReplacement(home));
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}
	public final void setInstallDir(String dir)
	{
		installDir = dir;
	}
	private String[] readValues(String key)
	{
		String[] values = null;
		if (cache.containsKey(key))
		{
			values = (String[]) cache.get(key);
			if (values == null)
				values = new String[]
				{
					""
				};
			return values;
		}
		// Each uncached lookup normalizes line endings, blanks out lines starting with #, and
		// applies %INSTALLDIR% once it is set; values already cached keep the text they were read
		// from.
		content = content.replaceAll("(?s:\r\n|\r?\n)", "\n");
		content = content.replaceAll("(?s:(?:\n|^)[ \t]*#[^\n]*)","\n");
		if (installDir != null)
			content = content.replaceAll("%INSTALLDIR%", Matcher.quoteReplacement(installDir));
		Pattern lookupPattern = Pattern.compile("(?s:(?:\n|^)" + key + ":\n(.*?)\n\n)");
		Matcher m = lookupPattern.matcher(content);
		String result = null;
		// When a section appears more than once the last match wins; e.g. a section MAINS with
		// lines A and B yields {"A","B"}, a missing key yields a single empty string, and a
		// section without a blank line after it is not found.
		while (m.find())
		{
			result = m.group(1);
			values = result.split("(\n)");
			cache.put(key, values);
		}
		values = (String[]) cache.get(key);
		if (values == null)
			values = new String[]
			{
				""
			};
		return values;
	}
	public final String getUrl()
	{
		return readValues("URL")[0];
	}
	public final String getInstallDir()
	{
		return readValues("INSTALLDIR")[0];
	}
	public final URL[] getClasspathUrls()
	{
		String[] paths = readValues("CLASSPATHS");
		for (String cp : paths)
			System.out.println("classpaths " + cp);
		try
		{
			URL[] result = new URL[paths.length];
			for (int i = 0; i < paths.length; i++)
				result[i] = new File(paths[i]).toURI().toURL();
			return result;
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
		return null;
	}
	public final String[] getMains()
	{
		return readValues("MAINS");
	}
	public final String getConf()
	{
		String res = readValues("CONF")[0];
		if (res.equals(""))
			res = null;
		return res;
	}
	public final String[] getValues(String key)
	{
		return readValues(key);
	}

	@Override
	public String toString()
	{
		return content;
	}
}
