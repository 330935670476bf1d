// Stand-in for the AdMob SDK (com.google.ads): no ad service can be reached here.
package com.google.ads;

/** Something that shows an ad; the listener's callbacks name it. */
public interface Ad {
}
