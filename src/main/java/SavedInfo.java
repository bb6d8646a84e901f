/*
 * Keeps one UUID across runs in an RMS record store named by the caller. The constructor makes a
 * new UUID, then load() replaces it with the first stored record that starts with MAGIC_COOKIE and
 * whose remaining bytes form a 16-byte UUID passing isValid(). save() deletes every record and
 * writes mID back as a single record, cookie first, so the next load finds it. Each method opens
 * and closes the store itself, so no handle is held between calls.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SavedInfo
{
  public UUID mID;

  public SavedInfo(String recordStoreName)
    throws RecordStoreException
  {
    mRecordStoreName = recordStoreName;
    mID = new UUID();
    load();
  }

  private void load() throws RecordStoreException
  {
    RecordStore rs = null;
    RecordEnumeration re = null;

    System.out.println("Loading");

    try {
        // Passing true creates the store if it is missing, so on a first run the enumeration is
        // empty and mID keeps the constructor's value.
        rs = RecordStore.openRecordStore(mRecordStoreName, true );
        re = rs.enumerateRecords(null, null, false);
        System.out.println("Opened record store");

        while( re.hasNextElement() )
        {
          System.out.println("Found a record");
          byte[] raw = re.nextRecord();
          if(raw != null)
            System.out.println("Found non-null raw contents: " + printhex(raw));
          byte[] data = removeMagicCookie(raw);
          if(data != null)
            System.out.println("Good cookie, non-null data: " + printhex(data));
          if(data != null)
          {
            UUID id = new UUID();
            if(id.readFromData(data))
            {
              mID = id;
              System.out.println("Found valid ID in record store");
              // Returning here still runs the finally block, so the enumeration and store are
              // closed.
              return;
            }
          }
	  else
	  {
	    System.out.println("Removing magic cookie didn't work");
	  }
        }
    }
    finally
    {
        // It's important to close any open RecordStore resources.
        if (re != null)
            re.destroy();
        if (rs != null)
            rs.closeRecordStore();
    }
  }

  public void save() throws RecordStoreException
  {
    RecordStore rs = null;
    RecordEnumeration ren = null;

    System.out.println("Saving");

    try
    {
        // Open up a recordstore and a recordEnumeration.
        rs = RecordStore.openRecordStore(mRecordStoreName, true );
        ren = rs.enumerateRecords(null, null, false);

        // Remove all existing records before writing the ID
        while(ren.hasNextElement())
        {
          int id = ren.nextRecordId();
          rs.deleteRecord(id);
        }
	byte[] data = mID.rawData;
	byte[] raw = addMagicCookie(data);
	rs.addRecord(raw, 0, raw.length);
    }
    finally
    {
        // It's important to close any open RecordStore resources.
        if (ren != null)
            ren.destroy();
        if (rs != null)
            rs.closeRecordStore();
    }
  }
  private boolean checkMagicCookie(byte[] raw)
  {
    // The record must be strictly longer than the cookie, so a record holding only the cookie is
    // rejected and removeMagicCookie never yields an empty array.
    if(raw.length <= MAGIC_COOKIE.length)
      return false;
    for(int i = 0; i < MAGIC_COOKIE.length; i++)
      if(raw[i] != MAGIC_COOKIE[i])
	return false;
    return true;
  }
  private byte[] removeMagicCookie(byte[] raw)
  {
    if(raw == null)
      return null;
    if(!checkMagicCookie(raw))
      return null;
    // Example: a 20-byte record gives 16 data bytes, the length readFromData accepts.
    byte[] result = new byte[raw.length-MAGIC_COOKIE.length];
    
    for(int i = 0; i < result.length; i++)
    {
      result[i] = raw[i+MAGIC_COOKIE.length];
    }
    return result;
  }

  private byte[] addMagicCookie(byte[] data)
  {
    if(data == null)
      return null;
    byte[] result = new byte[data.length+MAGIC_COOKIE.length];

    int i;
    for(i = 0 ; i < MAGIC_COOKIE.length; i++)
    {
      result[i] = MAGIC_COOKIE[i];
    }
    // i continues from MAGIC_COOKIE.length, so data[0] lands right after the cookie.
    for(; i < result.length; i++)
    {
      result[i] = data[i-MAGIC_COOKIE.length];
    }
    return result;
  }

  public static String printhex(byte[] bytes)
  {
    final char[] HEXCHARS =
    {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    byte val;
    if(bytes == null)
      return "";
    if(bytes.length == 0)
      return "";
    StringBuffer sb = new StringBuffer(bytes.length*2);
    for(int i = 0; i < bytes.length; i++)
    {
      // The & promotes the byte to int and masks it, so the shifted index is 0 to 15 even for
      // negative bytes; for example 0x3c gives indexes 3 and 12, written "3c".
      val = (byte)((bytes[i] & 0xf0)>>> 4);
      sb.append(HEXCHARS[val]);
      val = (byte)(bytes[i] & 0x0f);
      sb.append(HEXCHARS[val]);
    }
    return sb.toString();
  }

  private static final byte[] MAGIC_COOKIE =
  {
    'Z', 'Z', -91, -91
  };
  private String mRecordStoreName;
}
