/*
 * Runnable that removes dialog 3 and shows a long toast saying the track information could not be
 * obtained; no track fields are set.
 */
package com.zendero.icecream;

import android.widget.Toast;

final class Audioplayer159863844030367191c8Closure19 implements Runnable
{
	final Audioplayer_1598638440_30367191c8 outer;
	Audioplayer159863844030367191c8Closure19( final Audioplayer_1598638440_30367191c8 outer )
	{
		this.outer=outer;
	}

	@Override
	public void run()
	{
		outer.removeDialog( 3 );
		Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
