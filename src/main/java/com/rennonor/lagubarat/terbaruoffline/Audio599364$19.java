package com.rennonor.lagubarat.terbaruoffline;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio599364$19 implements Runnable
{

	Audio599364$19(Audio599364 audio599364)
	{
		this.outer = audio599364;
		
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio599364 outer;
}
