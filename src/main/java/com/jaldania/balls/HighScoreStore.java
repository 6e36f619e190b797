package com.jaldania.balls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Record 1 holds 11 score ints, 3 maxLevels ints and BallBoard.milestoneIndex, in that order. Record 2
 * holds one byte per flag, 1 for true. Scores 0–4 and 5–9 are descending top-five tables for
 * modes 0 and 1, and score 10 is the single best for mode 3.
 */
final class HighScoreStore
implements Layout
{
	private static RecordStore store;
	private static Vector slotFlags = new Vector();
	public static int[] scores = new int[11];
	static byte lastSlot = 0;

	private static boolean getFlag(byte slot)
	{
		// Negative slots read as true, and setFlag ignores them.
		if (slot < 0)
			return true;
		return ((Boolean)slotFlags.elementAt(slot)).booleanValue();
	}

	public static void setFlag(byte slot, boolean value)
	{
		if (slot < 0)
			return;
		slotFlags.setElementAt(new Boolean(value), slot);
	}

	public static void load() throws RecordStoreException
	{
		store = RecordStore.openRecordStore("swophy", true);
		// This empty record gets ID 1 and the flag record gets ID 2, the IDs load and save use.
		// The flags written come from slotFlags, so initFlags should run first.
		if (store.getNumRecords() == 0)
		{
			store.addRecord(null, 0, 0);
			byte[] flagBytes = new byte[slotFlags.size()];
			for (byte b = 0; b < slotFlags.size(); b++)
			{
				flagBytes[b] = (byte)(getFlag(b) ? 1 : 0);
			}
			store.addRecord(flagBytes, 0, flagBytes.length);
		}
		// An empty record 1 means nothing has been saved, so scores start at zero. A short record
		// raises IOException, which leaves the values not yet read unchanged.
		if (store.getRecordSize(1) > 0)
		{
			byte[] record = store.getRecord(1);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			try
			{
				for (int i = 0; i < 11; i++)
				{
					scores[i] = in.readInt();
				}
				for (int i = 0; i < 3; i++)
				{
					GameBoard.getInstance().maxLevels[i] = in.readInt();
				}
				GameBoard.getInstance().normalizeLevels();
				BallBoard.milestoneIndex = in.readInt();
			}
			catch (IOException e)
			{
				System.out.println(e.toString());
			}
		}
		else
			for (int i = 0; i < 11; i++)
			{
				scores[i] = 0;
			}
		Thread.yield();
		// setElementAt needs an existing element for each stored byte, so slotFlags must already
		// be at least as long as record 2.
		byte[] flagBytes = store.getRecord(2);
		for (byte b = 0; b < flagBytes.length; b++)
			setFlag(b, flagBytes[b] == 1);
		store.closeRecordStore();
		store = null;
	}

	private static void save() throws RecordStoreException
	{
		// Opens without creating; a missing store throws, and saveQuietly answers that with
		// resetStore.
		store = RecordStore.openRecordStore("swophy", false);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			// The write order must match load exactly.
			for (int i = 0; i < 11; i++)
			{
				out.writeInt(scores[i]);
			}
			for (int i = 0; i < 3; i++)
			{
				out.writeInt(GameBoard.getInstance().maxLevels[i]);
			}
			out.writeInt(BallBoard.milestoneIndex);
			byte[] record = bytes.toByteArray();
			store.setRecord(1, record, 0, record.length);
		}
		catch (IOException e)
		{
			System.out.println(e.toString());
		}
		byte[] flagBytes = new byte[slotFlags.size()];
		for (byte b = 0; b < slotFlags.size(); b++)
		{
			flagBytes[b] = (byte)(getFlag(b) ? 1 : 0);
		}
		store.setRecord(2, flagBytes, 0, flagBytes.length);
		store.closeRecordStore();
		store = null;
	}

	/**
	 * Deletes and recreates the store. With true it returns after load, leaving zero scores. With
	 * false it writes the scores and the earlier lastSlot flag back and returns false. Any RMS
	 * failure zeroes the scores in memory, turns the flag on and returns true.
	 */
	public static boolean resetStore(boolean fresh)
	{
		try
		{
			int[] keptScores = new int[11];
			boolean soundOn = true;
			if (!fresh)
			{
				System.arraycopy(scores, 0, keptScores, 0, 11);
				soundOn = getFlag(lastSlot);
			}
			if (store != null)
				try
				{
					store.closeRecordStore();
				}
			catch (RecordStoreException ignored)
			{
			}
			try
			{
				RecordStore.deleteRecordStore("swophy");
			}
			catch (RecordStoreNotFoundException ignored)
			{
			}
			load();
			if (fresh)
				return true;
			scores = keptScores;
			setFlag(lastSlot, soundOn);
			save();
		}
		catch (RecordStoreException e)
		{
			scores = new int[11];
			setFlag(lastSlot, true);
			return true;
		}
		return false;
	}

	public static boolean[] getFlags()
	{
		int count = slotFlags.size();
		boolean[] flags = new boolean[count];
		for (int j = 0; j < count; j++)
		{
			flags[j] = ((Boolean)slotFlags.elementAt(j)).booleanValue();
		}
		return flags;
	}

	public static void initFlags()
	{
		// Appends one flag, default true, and points lastSlot at it; each call adds another.
		slotFlags.addElement(new Boolean(true));
		lastSlot = (byte)(slotFlags.size() - 1);
	}

	public static String formatScores(int mode)
	{
		StringBuffer text = new StringBuffer();
		int i;
		// Mode 3 prints only the single best. Other modes print their five slots numbered 1 to
		// 5, so mode 1 prints slots 5–9.
		if (mode == 3)
		{
			text.append("当前最高分：\n\n");
			text.append(scores[10]);
			text.append("\n");
		}
		else
			for (i = mode * 5; i < 5 * (mode + 1); i++)
			{
				text.append(i + 1 - mode * 5 + ".  ");
				text.append(scores[i]);
				text.append("\n");
			}
		return text.toString();
	}

	public static void submitScore(int score, int mode)
	{
		// A score enters only if it beats the lowest entry of its table, slot 5 * (mode + 1) - 1,
		// e.g. slot 9 for mode 1. Ties do not enter, and mode 2 has no table.
		if (mode == 3)
		{
			if (score > scores[10])
				insertScore(score, mode);
		}
		else if (mode != 2 && score > scores[(5 * (mode + 1) - 1)])
			insertScore(score, mode);
	}

	/**
	 * Carries the value down the table, swapping whenever it is larger, so the order stays
	 * descending and the last entry drops out. For example, 90,70,50,30,10 with 60 becomes
	 * 90,70,60,50,30. The store is saved after each insertion.
	 */
	private static void insertScore(int score, int mode)
	{
		if (mode == 3)
		{
			if (score > scores[10])
				scores[10] = score;
		}
		else
			for (int slot = mode * 5; slot < 5 * (mode + 1); slot++)
			{
				if (score > scores[slot])
				{
					int i = scores[slot];
					scores[slot] = score;
					score = i;
				}
			}
		saveQuietly();
	}

	/**
	 * A failed save rebuilds the store through resetStore(false) instead of throwing.
	 */
	public static void saveQuietly()
	{
		try
		{
			save();
		}
		catch (RecordStoreException e)
		{
			resetStore(false);
		}
	}
}
