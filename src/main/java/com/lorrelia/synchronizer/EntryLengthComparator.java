/*
 * Orders file-name keys by the length of their FileEntry in the shared table, longest first; both
 * keys must be present there, since a missing entry makes the comparison throw.
 */
package com.lorrelia.synchronizer;

import java.util.Comparator;
import java.util.Hashtable;

final class EntryLengthComparator implements Comparator
{
	private final Hashtable entries;
	EntryLengthComparator(Hashtable entries)
	{
		this.entries = entries;
	}
	public final int compare(Object o1, Object o2)
	{
		String e1 = (String) o1;
		String e2 = (String) o2;
		FileEntry fe1 = (FileEntry) entries.get(e1);
		FileEntry fe2 = (FileEntry) entries.get(e2);
		if (fe1.length < fe2.length)
			return 1;
		if (fe1.length == fe2.length)
			return 0;
		return -1;
	}
}
