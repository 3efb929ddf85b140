package com.zendero.icecream;

/**
 * Receives the result of an audio item request made by the player activity.
 */
final class Audioplayer159863844030367191c8Closure16 implements AudioItemFetcher.Callback
{
	/**
	 * The activity and item are captured when the request is made, so the result is matched to the
	 * item that was asked for.
	 */
	final Audioplayer_1598638440_30367191c8 outer;
	final AudioItem item;
	Audioplayer159863844030367191c8Closure16( final Audioplayer_1598638440_30367191c8 outer, final AudioItem item )
	{
		this.outer=outer;
		this.item =item;
	}

	/**
	 * Pass a received AudioItemResult on to the activity.
	 * 
	 * @param result
	 *			the received AudioItemResult
	 */
	@Override
	public void onResult( final AudioItemResult result )
	{
		// All handling lives in the activity's static method; this callback only supplies the
		// captured activity and item.
		Audioplayer_1598638440_30367191c8.onItemFetched( outer, item, result );
	}

	/**
	 * Inform this listener of a message of the given type.
	 * 
	 * @param message
	 *			the message
	 * @param code
	 *			type of the message
	 */
	@Override
	public void onError( final String message, final int code )
	{
		//For these two message types, remember the message in the activity
		if ( ( code == AudioItemFetcher.ERROR_REQUEST ) || ( code == AudioItemFetcher.ERROR_DOWNLOAD ) )
			outer.errorMessage =message;
	}

}
