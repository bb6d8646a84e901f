import java.util.Random;

import javax.microedition.lcdui.Form;

/**
 * A 16-byte ID printed as 36 characters (32 hex digits and 4 dashes).
 */
public class UUID
{
  public static final int BYTES_LENGTH = 16;
  public static final int LENGTH_AS_STRING = 36;
  public byte[] rawData = new byte[BYTES_LENGTH];

  public UUID()
  {
  }

  public UUID(byte[] data)
  {
    // Shorter input leaves the remaining bytes at their initial value. Bytes past 16 are ignored.
    for(int i = 0; i < data.length && i < BYTES_LENGTH; i++)
      rawData[i] = data[i];

    // The original spec describes a 'version' byte that seems to indicate
    // how we serialized the UUID, and a 'variant' byte which is set to 2
    // to indicate standard UUID.  We make sure the UUID is constructed
    // that way here.
    rawData[8] &= 0x3f;
    rawData[8] |= 0x80;
    rawData[6] &= 0x0f;
    rawData[6] |= 0x40;
  }

  public boolean readFromData(byte[] data)
  {
    if(data.length != BYTES_LENGTH)
      return false;
    // The array is stored by reference, not copied, and it stays in place even when isValid
    // returns false.
    rawData = data;
    return isValid();
  }
  public boolean isValid()
  {
    // The original spec describes a 'version' byte that seems to indicate
    // how we serialized the UUID, and a 'variant' byte which is set to 2
    // to indicate standard UUID.  For now, we check to make sure that
    // rawData is valid.
    if( (rawData[8] & 0xc0) != 0x80 )
      return false;
    if( (rawData[6] & 0xf0) != 0x40 )
      return false;

    return true;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer(LENGTH_AS_STRING);

    int i = 0;
    byte val;
    // Byte groups of 4, 2, 2, 2 and 6 give hex groups of 8-4-4-4-12.
    for(; i < 4; i++)
    {
      val = (byte)((rawData[i] & 0xf0)>>> 4);
      sb.append(HEXCHARS[val]);
      val = (byte)(rawData[i] & 0x0f);
      sb.append(HEXCHARS[val]);
    }
    sb.append('-');
    for(; i < 6; i++)
    {
      val = (byte)((rawData[i] & 0xf0)>>> 4);
      sb.append(HEXCHARS[val]);
      val = (byte)(rawData[i] & 0x0f);
      sb.append(HEXCHARS[val]);
    }
    sb.append('-');
    for(; i < 8; i++)
    {
      val = (byte)((rawData[i] & 0xf0)>>> 4);
      sb.append(HEXCHARS[val]);
      val = (byte)(rawData[i] & 0x0f);
      sb.append(HEXCHARS[val]);
    }
    sb.append('-');
    for(; i < 10; i++)
    {
      val = (byte)((rawData[i] & 0xf0)>>> 4);
      sb.append(HEXCHARS[val]);
      val = (byte)(rawData[i] & 0x0f);
      sb.append(HEXCHARS[val]);
    }
    sb.append('-');
    for(; i < BYTES_LENGTH; i++)
    {
      val = (byte)((rawData[i] & 0xf0)>>> 4);
      sb.append(HEXCHARS[val]);
      val = (byte)(rawData[i] & 0x0f);
      sb.append(HEXCHARS[val]);
    }
    return sb.toString();
  }

  /**
   * Low 32 bits of the clock, big-endian.
   */
  static byte[] getTime()
  {
    byte[] result = new byte[4];

    long millisecondsSince1970 = System.currentTimeMillis();

    // Masking away the low 24 bits and shifting leaves bits 24 to 31 after the byte cast.
    result[0] = (byte) (
      (millisecondsSince1970 & ~0xffffffL) >>> 24);
    result[1] = (byte) (
      (millisecondsSince1970 & 0xff0000L) >>> 16);
    result[2] = (byte) (
      (millisecondsSince1970 & 0xff00L) >>> 8);
    result[3] = (byte) (
      (millisecondsSince1970 & 0xffL));
    
    return result;
  }

  static byte[] getPlatform()
  {
    String platform = System.getProperty("microedition.platform");
    // A single zero byte keeps a platform segment in the hash input when the property is absent.
    if (platform == null)
    {
      byte[] ret = new byte[1];
      ret[0] = 0;
      return ret;
    }
    // Uses the platform's default character encoding.
    return platform.getBytes();
  }
  
  /**
   * Free memory then total memory, each as its low 32 bits, big-endian.
   */
  static byte[] getMemory()
  {
    /* free and total memory */
    byte[] result = new byte[8];

    Runtime r = Runtime.getRuntime();
    long free = r.freeMemory();
    result[0] = (byte) ((free & ~0xffffffL) >>> 24);
    result[1] = (byte) ((free & 0xff0000L) >>> 16);
    result[2] = (byte) ((free & 0xff00L) >>> 8);
    result[3] = (byte) ((free & 0xffL));

    long all = r.totalMemory();
    result[4] = (byte) ((all & ~0xffffffL) >>> 24);
    result[5] = (byte) ((all & 0xff0000L) >>> 16);
    result[6] = (byte) ((all & 0xff00L) >>> 8);
    result[7] = (byte) ((all & 0xffL));

    return result;
  }

  static byte[] getDisplayInfo()
  {
    // width and height of the display
    byte[] result = new byte[2];
    Form f = new Form("tmpjnk");
    // Only the low 8 bits are kept. A width of 320 stores 64.
    result[0] = (byte)(f.getHeight() & 0xff);
    result[1] = (byte)(f.getWidth() & 0xff);
    return result;
  }

  /**
   * The elapsed time depends on device speed and current load, which adds variation between runs.
   */
  static byte[] getArithmeticBenchmark()
  {
    // crude arithmetic benchmark
    byte[] result = new byte[2];
    Random rand = new Random();
    int[] array1 = new int[100];
    int[] array2 = new int[100];

    for(int i = 0; i < 100; i++)
    {
      array1[i] = rand.nextInt();
      array2[i] = rand.nextInt();
    }

    // now do timing test
    long start = System.currentTimeMillis();
    for(int j = 0; j < 10000; j++)
      for(int i = 0; i < 100; i++)
      {
        long multiplied = array1[i] * array2[i];
      }

    for(int j = 0; j < 10000; j++)
      for(int i = 0; i < 100; i++)
      {
        int divided = array1[i] / array2[i];
      }

    long end = System.currentTimeMillis();

    long duration = end-start;

    // low two bytes of the duration
    result[0] = (byte)((duration & 0xff00L) >>> 8);
    result[1] = (byte)(duration & 0xffL);

    return result;
  }

  /**
   * Two nextInt values, each written big-endian.
   */
  static byte[] getRandom()
  {
    // eight more bytes of randomness
    byte[] result = new byte[8];

    // some random stuff
    Random rand = new Random();
    int num = rand.nextInt();

    result[0] = (byte)((num & 0xff000000) >>> 24);
    result[1] = (byte)((num & 0x00ff0000) >>> 16);
    result[2] = (byte)((num & 0x0000ff00) >>> 8);
    result[3] = (byte)(num & 0x000000ff);

    num = rand.nextInt();

    result[4] = (byte)((num & 0xff000000) >>> 24);
    result[5] = (byte)((num & 0x00ff0000) >>> 16);
    result[6] = (byte)((num & 0x0000ff00) >>> 8);
    result[7] = (byte)(num & 0x000000ff);

    return result;
  }

  public static final char[] HEXCHARS =
  {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
  };

}
