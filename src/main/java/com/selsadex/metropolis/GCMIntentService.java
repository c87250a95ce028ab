/*
 * Exposes the xtremum GCMIntentService in this package without changes.
 */
package com.selsadex.metropolis;

public class GCMIntentService extends com.selsadex.xtremum.GCMIntentService{
	
}
