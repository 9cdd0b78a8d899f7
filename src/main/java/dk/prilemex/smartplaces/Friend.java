/*
 * Serializable friend with ID and name, ordered by String.compareTo on the name, which is
 * case-sensitive.
 */
package dk.prilemex.smartplaces;

import java.io.Serializable;

public class Friend implements Serializable, Comparable<Friend> {
	private static final long serialVersionUID = 1L;
	
	public String mID;
	public String mName;
	
	@Override
	public String toString()
	{
		return mName + "                                    ";
	}
	@Override
	public int compareTo(Friend another)  {
		return mName.compareTo(another.mName);
	}
}
