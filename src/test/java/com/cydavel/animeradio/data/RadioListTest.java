/*
 * Checks the RadioList singleton against the three channels it loads by default. Custom channels
 * go ahead of those three and are saved together with the favourites. The song history is capped
 * at 99 entries, newest first, without repeats. Next, previous and random choices wrap around,
 * fall back, or return null when favourites are asked for but none exist. Every test begins from a
 * freshly loaded instance, so calling reload shows what was read back from storage.
 */
package com.cydavel.animeradio.data;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RadioListTest {

	RadioList list;

	@Before
	public void reload() {
		// Clearing the static field makes getInstance build and load a new list, which is how
		// reload shows what survived save.
		ReflectionHelpers.setStaticField(RadioList.class, "instance", null);
		list = RadioList.getInstance();
	}

	@Test
	public void customChannelsComeFirstAndPersistWithTheFavourites() {
		assertEquals(3, list.channels.size());
		assertEquals("Local One", list.channels.get(0).title);
		// The new custom channel goes to index 0 and is given id 1000.
		list.addChannel("Mine", "http://127.0.0.1/mine", "aac");
		RadioChannel mine = list.channels.get(0);
		assertEquals("Mine", mine.title);
		assertEquals(1000, mine.id);
		// The upper-case URL still finds Local Two, so the URL lookup ignores case.
		list.getChannelByUrl("HTTP://LOCALHOST:8000/TWO").isFavorite = true;
		list.save();

		reload();
		assertEquals("Mine", list.channels.get(0).title);
		assertTrue(list.channels.get(0).isCustom);
		assertEquals("aac", list.channels.get(0).type);
		assertEquals("Local Two", list.getFavorites().get(0).title);
		list.removeChannel(list.channels.get(0));
		list.save();
		reload();
		// With the custom channel removed, the three default channels remain and the favourite set
		// on Local Two is still saved.
		assertEquals(3, list.channels.size());
		assertEquals(1, list.getFavorites().size());
	}

	@Test
	public void songHistoryKeepsTheNewestFirstWithoutRepeatsAndAtMost99() {
		list.addSong(" ", "x", "10:00", "One");
		list.addSong("A", "1", "10:00", "One");
		list.addSong("a", "1", "10:01", "One");
		list.addSong("A", "2", "10:01", "One");
		list.addSong("B", "1", "10:02", "One");
		list.addSong("A", "1", "10:03", "One");
		// Six calls leave four entries: the A/1 repeat at 10:03 adds no fifth entry but ends up
		// first, ahead of B and then A/2.
		assertEquals(4, list.songList.size());
		assertEquals("A", list.songList.get(0).title);
		assertEquals("B", list.songList.get(1).title);
		assertEquals("2", list.songList.get(2).track);
		// 120 more distinct songs pass the cap, so only the 99 newest stay, with S119 at the
		// front.
		for (int i = 0; i < 120; i++)
			list.addSong("S" + i, "t", "10:04", "Two");
		assertEquals(99, list.songList.size());
		assertEquals("S119", list.songList.get(0).title);
		list.songList.get(0).isFavorite = true;
		// The reload shows that saveSongs keeps the favourite flag and the station along with each
		// entry.
		list.saveSongs();
		reload();
		assertEquals(99, list.songList.size());
		assertTrue(list.songList.get(0).isFavorite);
		assertEquals("Two", list.songList.get(0).station);
	}

	@Test
	public void nextPreviousAndRandomWrapAndFallBack() {
		RadioChannel one = list.channels.get(0), two = list.channels.get(1), three = list.channels.get(2);
		// Without the favourites filter, next from the last channel wraps to the first and
		// previous from the first wraps to the last.
		assertSame(one, list.getNextChannel(three, false));
		assertSame(three, list.getPrevChannel(one, false));
		// An unknown id or an unknown URL gives the first channel rather than null.
		assertSame(one, list.getChannel(999));
		assertSame(one, list.getChannelByUrl("http://nowhere/"));
		// Asking for a favourite while none is marked yields null.
		assertNull(list.getRandomChannel(true, one));
		assertNull(list.getNextChannel(one, true));
		// In 30 draws, random choice never returns the channel passed as the current one.
		for (int i = 0; i < 30; i++)
			assertNotSame(two, list.getRandomChannel(false, two));

		one.isFavorite = true;
		three.isFavorite = true;
		assertSame(one, list.getNextChannel(three, true));
		assertSame(three, list.getPrevChannel(one, true));
		// Two is not a favourite, so next among favourites gives one, the first favourite, rather
		// than three, which follows two in the list.
		assertSame(one, list.getNextChannel(two, true));
		for (int i = 0; i < 30; i++)
			assertTrue(list.getRandomChannel(true, two).isFavorite);
	}
}
