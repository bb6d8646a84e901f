/*
 * Collects a description of the device once, in the constructor, into public fields: three system
 * properties, total heap size, the screen height and width measured through a temporary Form, and
 * the display's color, color-count and alpha-level values. toString joins the version number and
 * these values, ten fields in all, with kFingerprintSeparator between each pair. First it strips
 * that separator from the three property strings so no field can contain it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public
class DeviceFingerprint
{
  public String platform;
  public String configuration;
  public String profiles;

  public int height;
  public int width;

  public boolean color;
  public int ncolors;
  public int nalphas;

  public long memory;

  private int version = 1;

  private boolean stringdone;
  private String mestring;

  public DeviceFingerprint(MIDlet app)
  {
    initPlatformInfo();
    initMemory();
    // The MIDlet is needed only to reach its Display for the color queries.
    initDisplayInfo(app);
    initSecurityInfo();
    stringdone = false;
  }

  public String toString()
  {
    // Returns the stored mestring only when stringdone is true; otherwise the string is rebuilt
    // from the current field values.
    if(stringdone)
      return mestring;

    // sanitize the strings for vertical bar
    String sanitized_platform =
      removeSubstring(platform, kFingerprintSeparator);
    String sanitized_configuration =
      removeSubstring(configuration, kFingerprintSeparator);
    String sanitized_profiles =
      removeSubstring(profiles, kFingerprintSeparator);

    // now figure out how big the resultant string is
    int length = 70 + sanitized_platform.length() +
    sanitized_configuration.length() +
    sanitized_profiles.length();
    // length is only an initial capacity; if the numbers need more room the StringBuffer grows, so
    // the estimate affects speed, not the output.
    StringBuffer sb = new StringBuffer(length);

    // Now write out the string
    sb.append(version);
    sb.append(kFingerprintSeparator);
    sb.append(sanitized_platform);
    sb.append(kFingerprintSeparator);
    sb.append(sanitized_configuration);
    sb.append(kFingerprintSeparator);
    sb.append(sanitized_profiles);
    sb.append(kFingerprintSeparator);
    sb.append(height);
    sb.append(kFingerprintSeparator);
    sb.append(width);
    sb.append(kFingerprintSeparator);
    // The boolean is written as 1 or 0.
    if(color)
      sb.append(1);
    else
      sb.append(0);
    sb.append(kFingerprintSeparator);
    sb.append(ncolors);
    sb.append(kFingerprintSeparator);
    sb.append(nalphas);
    sb.append(kFingerprintSeparator);
    sb.append(memory);
    mestring = sb.toString();
    return sb.toString();
  }

  private void initPlatformInfo()
  {
    platform = System.getProperty("microedition.platform");
    configuration = System.getProperty("microedition.configuration");
    profiles = System.getProperty("microedition.profiles");
  }

  private void initMemory()
  {
    Runtime r = Runtime.getRuntime();
    memory = r.totalMemory();
  }

  private void initDisplayInfo(MIDlet app)
  {
    Display d = Display.getDisplay(app);

    // Create a temp Form object to determine how big the screen is
    Form f = new Form("tmpjnk");
    // A Form reports the area available to a screen, which can be smaller than the physical
    // display.
    height = f.getHeight();
    width = f.getWidth();

    color = d.isColor();
    ncolors = d.numColors();
    nalphas = d.numAlphaLevels();
  }
  private void initSecurityInfo()
  {
  }
  private String removeChar(final String s, final char c)
  {
    if(s == null)
      return "";
    if(s.length() == 0)
      return "";
    StringBuffer sb = new StringBuffer(s.length());
    for(int i = 0; i < s.length(); i++)
    {
      if(s.charAt(i) != c)
        sb.append(s.charAt(i));
    }
    return sb.toString();
  }
  /**
   * Removes every non-overlapping occurrence of sub, left to right. Example: s = "xAByAB", sub =
   * "AB": first = 1, so "x" is appended and current = 3. The next match at 4 appends "y" and
   * current = 6. No match remains, so the empty tail is added, giving "xy". A null or empty s
   * gives "", so a missing property becomes an empty field.
   */
  private String removeSubstring(final String s, final String sub)
  {
    if(s == null)
      return "";
    if(s.length() == 0)
      return "";

    // check if sub is in s, and if so, don't do expensive stuff
    int first = s.indexOf(sub);
    if(first == -1)
      return s;
    int current = 0;
    StringBuffer sb = new StringBuffer(s.length());

    while(first != -1)
    {
      sb.append(s.substring(current, first));
      current = first + sub.length();
      first = s.indexOf(sub, current);
    }
    sb.append(s.substring(current));

    return sb.toString();
  }


  private static final
  String kFingerprintSeparator = "%7c";
}
