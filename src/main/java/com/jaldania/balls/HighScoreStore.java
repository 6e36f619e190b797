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
 * levels 0 and 1, and score 10 is the single best for level 3.
 */
final class HighScoreStore
implements Layout
{
	private static RecordStore store;
	private static Vector slotFlags = new Vector();
	public static int[] scores = new int[11];
	static byte lastSlot = 0;

	private static boolean getFlag(byte paramByte)
	{
		// Negative slots read as true, and setFlag ignores them.
		if (paramByte < 0)
			return true;
		return ((Boolean)slotFlags.elementAt(paramByte)).booleanValue();
	}

	public static void setFlag(byte paramByte, boolean paramBoolean)
	{
		if (paramByte < 0)
			return;
		slotFlags.setElementAt(new Boolean(paramBoolean), paramByte);
	}

	public static void load() throws RecordStoreException
	{
		store = RecordStore.openRecordStore("swophy", true);
		// The loop runs once, so this empty record gets ID 1 and the flag record gets ID 2, the
		// IDs load and save use. The flags written come from slotFlags, so initFlags should run
		// first.
		if (store.getNumRecords() == 0)
		{
			for (int i = 1; i < 2; )
			{
				store.addRecord(null, 0, 0);
				i++;
			}
			byte[] arrayOfBytes = new byte[slotFlags.size()];
			for (byte b = 0; b < slotFlags.size(); )
			{
				arrayOfBytes[b] = (byte)(getFlag(b) ? 1 : 0);
				b = (byte)(b + 1);
			}
			store.addRecord(arrayOfBytes, 0, arrayOfBytes.length);
		}
		// An empty record 1 means nothing has been saved, so scores start at zero. A short record
		// raises IOException, which leaves the values not yet read unchanged.
		if (store.getRecordSize(1) > 0)
		{
			byte[] arrayOfBytes = store.getRecord(1);
			DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfBytes));
			try
			{
				for (int i = 0; i < 11; i++)
				{
					scores[i] = localDataInputStream.readInt();
				}
				for (int i = 0; i < 3; i++)
				{
					GameBoard.getInstance().maxLevels[i] = localDataInputStream.readInt();
				}
				GameBoard.getInstance().normalizeLevels();
				BallBoard.milestoneIndex = localDataInputStream.readInt();
			}
			catch (IOException localIOException)
			{
				System.out.println(localIOException.toString());
			}
		}
		else
			for (int i = 0; i < 11; )
			{
				scores[i] = 0;
				i++;
			}
		Thread.yield();
		// setElementAt needs an existing element for each stored byte, so slotFlags must already
		// be at least as long as record 2.
		byte[] flagBytes = store.getRecord(2);
		for (byte b = 0; b < flagBytes.length; b = (byte)(b + 1))
			setFlag(b, flagBytes[b] == 1);
		store.closeRecordStore();
		store = null;
	}

	private static void save() throws RecordStoreException
	{
		// Opens without creating; a missing store throws, and saveQuietly answers that with
		// resetStore.
		store = RecordStore.openRecordStore("swophy", false);
		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
		try
		{
			// The write order must match load exactly.
			for (int i = 0; i < 11; i++)
			{
				localDataOutputStream.writeInt(scores[i]);
			}
			for (int i = 0; i < 3; i++)
			{
				localDataOutputStream.writeInt(GameBoard.getInstance().maxLevels[i]);
			}
			localDataOutputStream.writeInt(BallBoard.milestoneIndex);
			byte[] arrayOfBytes = localByteArrayOutputStream.toByteArray();
			store.setRecord(1, arrayOfBytes, 0, arrayOfBytes.length);
		}
		catch (IOException localIOException)
		{
			System.out.println(localIOException.toString());
		}
		byte[] arrayOfBytes = new byte[slotFlags.size()];
		for (byte b = 0; b < slotFlags.size(); )
		{
			arrayOfBytes[b] = (byte)(getFlag(b) ? 1 : 0);
			b = (byte)(b + 1);
		}
		store.setRecord(2, arrayOfBytes, 0, arrayOfBytes.length);
		store.closeRecordStore();
		store = null;
	}

	/**
	 * Deletes and recreates the store. With true it returns after load, leaving zero scores. With
	 * false it writes the scores and the earlier lastSlot flag back and returns false. Any RMS
	 * failure zeroes the scores in memory, turns the flag on and returns true.
	 */
	public static boolean resetStore(boolean paramBoolean)
	{
		try
		{
			int[] arrayOfInt = new int[11];
			boolean bool = true;
			if (!paramBoolean)
			{
				System.arraycopy(scores, 0, arrayOfInt, 0, 11);
				bool = getFlag(lastSlot);
			}
			if (store != null)
				try
				{
					store.closeRecordStore();
				}
			catch (RecordStoreException localRecordStoreException2)
			{
			}
			try
			{
				RecordStore.deleteRecordStore("swophy");
			}
			catch (RecordStoreNotFoundException localRecordStoreNotFoundException)
			{
			}
			load();
			if (paramBoolean)
				return true;
			scores = arrayOfInt;
			setFlag(lastSlot, bool);
			save();
		}
		catch (RecordStoreException localRecordStoreException1)
		{
			scores = new int[11];
			setFlag(lastSlot, true);
			return true;
		}
		return false;
	}

	public static boolean[] getFlags()
	{
		int i = slotFlags.size();
		boolean[] arrayOfBoolean = new boolean[i];
		for (int j = 0; j < i; )
		{
			arrayOfBoolean[j] = ((Boolean)slotFlags.elementAt(j)).booleanValue();
			j++;
		}
		return arrayOfBoolean;
	}

	public static void initFlags()
	{
		// Appends one flag, default true, and points lastSlot at it; each call adds another.
		Vector localVector = new Vector(0, 2);
		localVector.addElement(Texts.soundOn);
		slotFlags.addElement(new Boolean(true));
		lastSlot = (byte)(slotFlags.size() - 1);
		String[] arrayOfString = new String[localVector.size()];
		boolean[] arrayOfBoolean = new boolean[slotFlags.size()];
		for (byte b = 0; b < arrayOfString.length; )
		{
			arrayOfString[b] = ((String)localVector.elementAt(b));
			arrayOfBoolean[b] = getFlag(b);
			b = (byte)(b + 1);
		}
	}

	public static String formatScores(int paramInt)
	{
		StringBuffer localStringBuffer = new StringBuffer();
		int i;
		// Level 3 prints only the single best. Other levels print their five slots numbered 1 to
		// 5, so level 1 prints slots 5–9.
		if (paramInt == 3)
		{
			localStringBuffer.append("当前最高分：\n\n");
			localStringBuffer.append(scores[10]);
			localStringBuffer.append("\n");
		}
		else
			for (i = paramInt * 5; i < 5 * (paramInt + 1); )
			{
				localStringBuffer.append(i + 1 - paramInt * 5 + ".  ");
				localStringBuffer.append(scores[i]);
				localStringBuffer.append("\n");
				i++;
			}
		return localStringBuffer.toString();
	}

	public static void submitScore(int paramInt1, int paramInt2)
	{
		// A score enters only if it beats the lowest entry of its table, slot 5 * (level + 1) - 1,
		// e.g. slot 9 for level 1. Ties do not enter, and level 2 has no table.
		if (paramInt2 == 3)
		{
			if (paramInt1 > scores[10])
				insertScore(paramInt1, paramInt2);
		}
		else if (paramInt2 != 2 && paramInt1 > scores[(5 * (paramInt2 + 1) - 1)])
			insertScore(paramInt1, paramInt2);
	}

	/**
	 * Carries the value down the table, swapping whenever it is larger, so the order stays
	 * descending and the last entry drops out. For example, 90,70,50,30,10 with 60 becomes
	 * 90,70,60,50,30. The store is saved after each insertion.
	 */
	private static void insertScore(int paramInt1, int paramInt2)
	{
		if (paramInt2 == 3)
		{
			if (paramInt1 > scores[10])
				scores[10] = paramInt1;
		}
		else
			for (int slot = paramInt2 * 5; slot < 5 * (paramInt2 + 1); )
			{
				if (paramInt1 > scores[slot])
				{
					int i = scores[slot];
					scores[slot] = paramInt1;
					paramInt1 = i;
				}
				slot++;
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
		catch (RecordStoreException localRecordStoreException)
		{
			resetStore(false);
		}
	}
}
