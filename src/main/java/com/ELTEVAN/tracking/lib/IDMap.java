/*
 * Map from ID to value whose iteration works on a snapshot list. add and remove mutate the HashMap
 * under its own lock and then rebuild that list, publishing it through a volatile field, so
 * iterator() needs no lock. A loop sees the entries as of when it began, even if the map changes
 * meanwhile. Null ids or values are ignored.
 */
package com.ELTEVAN.tracking.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IDMap<V> implements Iterable<IDEntry<V>>
	{
	
	private final Map<ID, V> mMap;
	private volatile List<IDEntry<V>> mEntries;
	
	public IDMap()
		{
		mMap = new HashMap<ID, V>();
		mEntries = new ArrayList<IDEntry<V>>();
		// Builds the initial empty snapshot from the empty map.
		replaceEntries();
		}
	
	@Override
	public Iterator<IDEntry<V>> iterator()
		{
		return mEntries.iterator();
		}
	
	public void add(ID id, V value)
		{
		if (id == null || value == null)
			return;
		
		synchronized (mMap)
			{
			final V oldValue = mMap.put( id, value );
			
			// Compares by reference: re-adding the same instance skips the rebuild, while an equal
			// but distinct object rebuilds.
			if (oldValue != value)
				replaceEntries();
			}
		}
	
	public void remove(ID id)
		{
		if (id == null)
			return;
		
		synchronized (mMap)
			{
			final V oldValue = mMap.remove( id );
			
			// Removing an absent id returns null from the map and leaves the snapshot untouched.
			if (oldValue != null)
				replaceEntries();
			}
		}
	
	/**
	 * Called only inside the mMap lock, or from the constructor before the map is shared, so the
	 * copy sees a stable map.
	 */
	private void replaceEntries()
		{
		final List<IDEntry<V>> newEntries = new ArrayList<IDEntry<V>>( mMap.size() );
		
		for (Map.Entry<ID, V> e : mMap.entrySet() )
			{
			newEntries.add( new IDEntry<V>( e.getKey(), e.getValue() ) );
			}
		
		mEntries = newEntries;
		}
	
	}
