package com.jaldania.balls;

import static com.jaldania.balls.Host.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Exit, in a JVM of its own: it ends the MIDlet. */
public class ExitTest {

	/** What the host was asked to show, among them the addresses that the game asks it to open. */
	static List<String> hostMessages() {
		List<String> messages = new Vector<>();
		Message.addListener((level, title, text, error) -> messages.add(text));
		return messages;
	}

	static void awaitEnd() {
		waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet));
	}

	@Test
	public void job15ExitConfirmsThenTheLastPageEndsAtOnce() {
		Host.start(true);
		List<String> messages = hostMessages();
		openMenuItem(8);
		awaitScreen(10);
		press(FIRE);
		awaitScreen(21);
		press(RIGHT_SOFT);
		awaitEnd();
		sleep(500);
		assertFalse("the right soft key opens no address", messages.toString().contains("portal.example"));
	}
}
