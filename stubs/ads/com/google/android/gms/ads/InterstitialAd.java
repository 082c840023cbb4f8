// Stand-in for the ad service's full-screen ad. No ad ever arrives: isLoaded() is false, so
// each screen goes straight on, as it does on a phone when no ad comes.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void loadAd(AdRequest request)
	{
	}

	public void setAdListener(AdListener listener)
	{
	}

	public boolean isLoaded()
	{
		return false;
	}

	/**
	 * Does nothing here, where the real show() opens the loaded ad.
	 */
	public void show()
	{
	}
}
