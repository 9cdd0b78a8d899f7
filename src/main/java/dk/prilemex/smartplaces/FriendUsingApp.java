/*
 * Serializable friend record identified by mID, which toString returns.
 */
package dk.prilemex.smartplaces;

import java.io.Serializable;

public class FriendUsingApp implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String mID;
	/**
	 * Transient, so not serialized; it is null after reading back.
	 */
	public transient String mName = null;
	public boolean mBeforeCurrentUser = false;
	
	@Override
	public String toString()
	{
		return mID;
	}
}
