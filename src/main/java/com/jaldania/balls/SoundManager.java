/*
 * Plays short sounds and music by loading every player up front and starting them on a worker
 * thread. play records the requested sound, stops and rewinds the one before, and wakes the
 * worker. The worker clears the pending flag and starts the player, or reloads it and retries when
 * starting fails. Each sound id holds its file index in the low byte and its type in the next
 * byte.
 */
package com.jaldania.balls;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager extends Thread {
	public static boolean enabled = false;

	// 高字节为类型（1：midi，2：wav），低字节为下标
	private static int[] soundIds = { 512, 257, 514, 
		259, 516, 261, 518, 
		519, 520, 521 };

	private static String[] soundFiles = { "gameover.wav", "2.mid", "light.wav",
		"start.mid", "laser.wav", "open.mid", "menu.wav", "clear.wav",
		"boom.wav", "gameover.wav" };

	/**
	 * Ten slots, one per entry of soundFiles, indexed by the id's low byte.
	 */
	private Player[] players = new Player[10];
	private Thread worker;

	private boolean pending = false;
	private int currentSound = -1;

	public SoundManager() {
		loadAll();
		worker = new Thread(this);
		worker.start();
	}

	private void loadAll() {
		for (int i = 0; i < soundIds.length; i++) {
			loadSound(soundIds[i]);
		}
	}

	@Override
	public final void run() {
		while (true) {
			synchronized (this) {
				try {
					// The loop rechecks pending after each wake so a spurious wake does not start
					// a sound.
					while (!pending) {
						wait();
					}
				} catch (final Exception ignored) {					
				}
			}
			
			try {
				synchronized (this) {
					pending = false;
					if (players[currentSound & 0xFF] != null) {
						players[currentSound & 0xFF].start();
					}
				}
			} catch (final Exception ignored) {
				synchronized (this) {
					// Pending stays set, so the next pass retries with the freshly loaded player.
					pending = true;
					loadSound(currentSound);
				}
			}
		}
	}

	private void loadSound(final int sound) {
		try {
			if (players[sound & 0xFF] != null) {
				players[sound & 0xFF].close();
				players[sound & 0xFF] = null;
			}
			
			InputStream is = this.getClass().getResourceAsStream("/" + soundFiles[sound & 0xFF]);
			 
			String type = null;
			// An id with neither type bit gives a null content type.
			if ((sound & 0x100) != 0) {
				type = "audio/midi";
			} else if ((sound & 0x200) != 0) {
				type = "audio/x-wav";
			}
			
			players[sound & 0xFF] = Manager.createPlayer(is, type);
			players[sound & 0xFF].realize();
			players[sound & 0xFF].prefetch();
			// 261 is type 1, index 5, so open.mid loops until stopped.
			if (sound == 261) {
				players[sound & 0xFF].setLoopCount(-1);	
			}
			
			VolumeControl vc = (VolumeControl) players[sound & 0xFF]
				.getControl("VolumeControl");
			vc.setLevel(60);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public final synchronized void play(final int sound, final boolean immediate) {
		try {
			// A repeat request for the sound already playing is ignored instead of restarting it.
			if (currentSound == sound && players[currentSound & 0xFF] != null && 
					players[currentSound & 0xFF].getState() == Player.STARTED) {
				return;
			}
			
			// On the first call currentSound is -1, whose low byte 255 is out of range; the
			// exception is swallowed here and the request still goes through.
			try {
				if (players[currentSound & 0xFF] != null) {
					players[currentSound & 0xFF].stop();	
					// Rewound, so the next play starts it over.
					players[currentSound & 0xFF].setMediaTime(0);
				}
			} catch (final Exception ignored) {
			}
			
			pending = true;
			currentSound = sound;
			notify();
		} catch (final Exception ignored) {
		}
	}
}
