// Stand-in for the AdMob SDK (com.google.ads): no ad service can be reached here.
package com.google.ads;

/** A request for one ad. */
public class AdRequest {
	/** Why no ad came. */
	public enum ErrorCode {
		NO_FILL
	}
}
