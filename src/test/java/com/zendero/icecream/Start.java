package com.zendero.icecream;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: Robolectric is its Android. It launches the player activity, runs the services
 * that the player starts, delivers the bound cache service, and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		AndroidHost host = new AndroidHost();
		// Registered before the activity is built, because setup() runs onCreate through onResume
		// and a bind made there needs the service already delivered.
		host.deliverBound(AudioCacheService.class);
		Audioplayer_1598638442_78dac95909 player = Robolectric.buildActivity(Audioplayer_1598638442_78dac95909.class).setup().get();
		ListView tracks = player.findViewById(R.id.tracks);
		// The list fills asynchronously, so wait for items; the test fails if none arrive.
		assertTrue(host.await(() -> tracks.getAdapter().getCount() > 0));
		System.out.println(player.getString(R.string.app_name));
		for (int i = 0; i < tracks.getAdapter().getCount(); i++) {
			// Numbered from 1, each item printed by its toString.
			System.out.println("  " + (i + 1) + ". " + tracks.getAdapter().getItem(i));
		}
	}
}
