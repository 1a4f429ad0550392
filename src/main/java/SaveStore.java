/*
 * Static store for settings and save values, plus helpers that keep save data in record 1 of a
 * named RMS record store. openReader copies that record into a DataInputStream; openWriter only
 * starts an in-memory buffer, and closeStreams must follow to write the buffer to the store named
 * in openWriter and close both streams. The reader, writer and buffer are single static fields, so
 * one read and one write can be open at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore
{
  private static int slot = 0;
  private static int limit = 5;
  public static int selectedItem = 0;
  public static int[] sharedInts;

  public static boolean repaintNeeded = false;
  public static String pendingName = null;

  private static String storeName = null;
  private static ByteArrayOutputStream writeBuffer = null;
  private static DataOutputStream writer = null;
  private static DataInputStream reader = null;

  /**
   * Fixed sizes: indexes 0-11 for ints, 0-13 for flags and only 0 for strings; others throw
   * ArrayIndexOutOfBoundsException.
   */
  private static int[] intValues = new int[12];
  private static int[] flagValues = new int[14];

  private static String[] stringValues = new String[1];

  public static boolean musicEnabled;
  public static String languageCode;
  public static String titleText;
  public static boolean onlineEnabled;
  public static boolean soundEnabled;
  public static String serviceUrl;
  public static String highScoreText;
  public static String difficultyText;
  public static String saveKey;

  public static final void setIntValue(int index, int value)
  {
    intValues[index] = value;
  }

  public static final int getIntValue(int index)
  {
    return intValues[index];
  }

  public static final void setFlagValue(int index, int value)
  {
    flagValues[index] = value;
  }

  public static final int getFlagValue(int index)
  {
    return flagValues[index];
  }

  public static final void setStringValue(int index, String value)
  {
    stringValues[index] = value;
  }

  public static final String getStringValue(int index)
  {
    return stringValues[index];
  }

  public static final void setSlot(int newSlot)
  {
    slot = newSlot;
  }

  public static final int getSlot()
  {
    return slot;
  }

  public static final void setLimit(int newLimit)
  {
    limit = newLimit;
  }

  public static final int getLimit()
  {
    return limit;
  }

  /**
   * The store is not created when missing; any failure, such as no store or no record 1, returns
   * null. Either way the earlier reader is replaced.
   */
  public static final DataInputStream openReader(String name)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(name, false);
      try
      {
        reader = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      } finally {
        // getRecord returns a copy, so the store can close before the stream is read.
        store.closeRecordStore();
      }
    } catch (Exception e) {
      reader = null;
    }

    return reader;
  }

  /**
   * Nothing reaches the store until closeStreams; calling this again first discards the earlier
   * unsaved buffer.
   */
  public static final DataOutputStream openWriter(String name)
  {
    try
    {
      storeName = name;
      writeBuffer = new ByteArrayOutputStream();
      writer = new DataOutputStream(writeBuffer);
    }
    catch (Exception e) {
    }
    return writer;
  }

  public static final void closeStreams()
  {
    try
    {
      // Saving comes first; DataOutputStream passes each write straight to writeBuffer, so closing
      // writer afterwards loses nothing. Any exception silently skips the remaining closes.
      if (writeBuffer != null) {
        writeRecord();
      }
      if (writer != null)
      {
        writer.close();
        writer = null;
      }
      if (reader != null)
      {
        reader.close();
        reader = null;
      }
    }
    catch (Exception e)
    {
    }
  }

  private static void writeRecord()
  {
    try
    {
      byte[] bytes = writeBuffer.toByteArray();
      writeBuffer.close();
      // The buffer is dropped before the store opens, so a failed save is not retried by a later
      // closeStreams.
      writeBuffer = null;

      // true creates the store when it does not exist.
      RecordStore store = RecordStore.openRecordStore(storeName, true);
      try
      {
        // A new store gets record 1, as openReader expects; an existing one has it replaced, so a
        // failed write keeps the old data.
        if (store.getNumRecords() == 0) {
          store.addRecord(bytes, 0, bytes.length);
        } else {
          store.setRecord(1, bytes, 0, bytes.length);
        }
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }
}
