package com.rennonor.lagubarat.terbaruoffline;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio599368$19 implements Runnable
{

	Audio599368$19(Audio599368 audio599368)
	{
		this.outer = audio599368;
		
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio599368 outer;
}
