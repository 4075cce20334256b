/*
 * Immutable pairing of an ID with its value, as yielded by IDMap.
 */
package com.ELTEVAN.tracking.lib;

public class IDEntry<V>
	{
	
	public final ID id;
	public final V value;
	
	public IDEntry(ID id, V value)
		{
		this.id = id;
		this.value = value;
		}
	
	}
