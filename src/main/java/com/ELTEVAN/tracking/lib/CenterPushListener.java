/*
 * Callback contract for handing a received CenterPushMessage to a listener.
 */
package com.ELTEVAN.tracking.lib;

public interface CenterPushListener
	{
	
	void onReceive(CenterPushMessage message);
	
	}
