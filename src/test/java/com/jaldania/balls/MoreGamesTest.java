/*
 * Runs in its own JVM with the music answered off. Name order makes job01 start the host, and
 * job16's start call returns the same canvas. job01 checks that sound stays off, saved flag
 * included, using JobsTest's sound probe. job16 backs out of item 9 once, then FIRE ends the
 * MIDlet while the host records the address it was asked to open.
 */
package com.jaldania.balls;

import static com.jaldania.balls.Host.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** More games, in a JVM of its own (it ends the MIDlet), where the music question is answered off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {

	@Test
	public void job01StartWithMusicOffKeepsSoundOff() {
		Host.start(false);
		assertFalse(MenuCanvas.musicEnabled);
		assertFalse(SoundManager.enabled);
		assertFalse(HighScoreStore.getFlags()[HighScoreStore.lastSlot]);
		assertFalse("no sound while off", JobsTest.menuSoundPlays());
	}

	@Test
	public void job16MoreGamesGoesBackOrOpensThePortalAndEnds() {
		Host.start(false);
		List<String> messages = ExitTest.hostMessages();
		openMenuItem(9);
		awaitScreen(19);
		press(RIGHT_SOFT);
		awaitScreen(3);
		openMenuItem(9);
		awaitScreen(19);
		press(FIRE);
		ExitTest.awaitEnd();
		waitFor("the portal address", () -> messages.toString().contains("http://portal.example/gamecms/go/jpgd"));
	}
}
