import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 over bytes fed one at a time. After finish, digestBits holds the 20-byte digest.
 */
public class SHA1
{
  public byte[] digestBits;

  private MessageDigest mDigest;

  public void init()
  {
    try {
        mDigest = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
        throw new RuntimeException(e.toString());
    }
  }

  public void update(byte b)
  {
    mDigest.update(b);
  }

  public void finish()
  {
    digestBits = mDigest.digest();
  }
}
