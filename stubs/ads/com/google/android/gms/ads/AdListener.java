// Stand-in for the ad service's listener. No ad ever arrives, so onAdClosed is never called.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdClosed()
	{
	}
}
