/*
 * Runs the mywaves MIDlet inside MicroEmulator with no visible UI and checks which URLs it hands
 * to platformRequest, what screens it shows and what it saves. Context plays the phone's side: it
 * records or refuses each launch, and Phone injects app properties and raises a flag when the
 * MIDlet ends. Each test builds a Phone and passes it to start, which configures in-memory record
 * stores and boots the MIDlet. The test then polls the current screen or the destroyed flag every
 * 20 ms. The UUID, SavedInfo and DeviceFingerprint tests call those classes directly, and two of
 * them first start a MIDlet so that record stores and a current MIDlet exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs mywaves in MicroEmulator, in-process and headless, as org.microemu.app.Headless joins it.
 */
public class MywavesTest
{
  private static final String BUILT_IN_URL = "http://www.tunecast.example/m/partner/getjar_java";
  private static final String VERSION = "1.0.0";
  /**
   * A lowercase version-4 UUID: the third group must start with 4, and the fourth group must start
   * with 8, 9, a or b, meaning the variant bits are 10.
   */
  private static final String GUID = "[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}";
  /**
   * The fingerprint is expected to start with 1%7c and to run up to launcherversion, which must
   * equal the MIDlet-Version that Phone sets.
   */
  private static final String FINGERPRINT = "&fingerprint=1%7c[^&]*&launcherversion=" + VERSION;

  /** The phone: records each URL handed to platformRequest, or refuses it when refusal is set. */
  static class Context implements EmulatorContext
  {
    final List<String> urls = new ArrayList<String>();
    /**
     * When this is non-null, platformRequest throws ConnectionNotFoundException with this text
     * instead of recording the URL.
     */
    String refusal;
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    public DisplayComponent getDisplayComponent() { return displayComponent; }
    public InputMethod getDeviceInputMethod() { return inputMethod; }
    public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
    public FontManager getDeviceFontManager() { return fontManager; }

    public InputStream getResourceAsStream(String name)
    {
      // Resources are looked up through the running MIDlet's class, so they come from the loader
      // that loaded the MIDlet.
      return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url)
    {
      // ConnectionNotFoundException is checked, and this signature declares no throws clause;
      // giving raise the type argument RuntimeException lets the compiler accept the throw.
      if (refusal != null)
        Context.<RuntimeException>raise(new ConnectionNotFoundException(refusal));
      urls.add(url);
      // Returning false tells the MIDlet, under MIDP rules, that it need not exit before the
      // request is served.
      return false;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable t) throws T
    {
      // The cast is erased at runtime, so the original throwable propagates unchanged.
      throw (T) t;
    }
  }

  /** The emulator, answering the app properties the test sets beside its own. */
  static class Phone extends Common
  {
    final Context context;
    final Properties properties = new Properties();
    /**
     * Volatile because the emulator's thread sets it while the test thread polls it in awaitEnd.
     */
    volatile boolean destroyed;

    Phone(String... nameValues)
    {
      // Chaining makes the same Context go both to Common and to the field that the tests inspect.
      this(new Context(), nameValues);
    }

    private Phone(Context context, String... nameValues)
    {
      super(context);
      this.context = context;
      // Set before the pairs are applied, so a pair may override it.
      properties.setProperty("MIDlet-Version", VERSION);
      // Arguments are read as name/value pairs, so ("Mobile.key", "K42") sets one property; an odd
      // count throws ArrayIndexOutOfBoundsException.
      for (int i = 0; i < nameValues.length; i += 2)
        properties.setProperty(nameValues[i], nameValues[i + 1]);
    }

    public String getAppProperty(String name)
    {
      String value = properties.getProperty(name);
      // Names not set here fall back to Common's own answer.
      return value != null ? value : super.getAppProperty(name);
    }

    public void notifyDestroyed(MIDletContext midletContext)
    {
      destroyed = true;
      super.notifyDestroyed(midletContext);
    }
  }

  /** Starts mywaves in the phone, on the given record stores when not null. */
  private static Phone start(Phone phone, RecordStoreManager stores)
  {
    // "--rms memory" keeps record stores in memory, so each start has empty stores unless some are
    // passed in; the last argument names the MIDlet to run.
    phone.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "mywaves")),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
        J2SEDevice.class);
    // Reusing an earlier phone's manager lets this start see records the earlier run saved.
    if (stores != null)
      phone.setRecordStoreManager(stores);
    phone.initMIDlet(true);
    return phone;
  }

  /** The screen of the running MIDlet, reached as the device reaches it. */
  private static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Waits for a screen of the named class: the MIDlet's classes come from the emulator's loader. */
  private static Displayable awaitScreen(String className) throws InterruptedException
  {
    // Polls up to 500 times at 20 ms, about ten seconds, before failing.
    for (int i = 0; i < 500; i++) {
      Displayable current = display().getCurrent();
      if (current != null && current.getClass().getName().equals(className))
        return current;
      Thread.sleep(20);
    }
    // fail throws, so the return below is never reached.
    fail("no " + className + " was shown");
    return null;
  }

  private static void awaitEnd(Phone phone) throws InterruptedException
  {
    // Stops early once notifyDestroyed has set the flag.
    for (int i = 0; i < 500 && !phone.destroyed; i++)
      Thread.sleep(20);
    assertTrue("the MIDlet ended", phone.destroyed);
  }

  /** Chooses the screen's Exit command, as the phone's soft key does. */
  private static void chooseExit(Displayable screen) throws Exception
  {
    // getCommands is not public on Displayable, so it is reached through reflection.
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    for (Object command : (Vector<?>) commands.invoke(screen))
      if (((Command) command).getCommandType() == Command.EXIT) {
        // Routing through the display delivers the command to the MIDlet's own command listener.
        display().commandAction((Command) command, screen);
        return;
      }
    fail("no Exit command");
  }

  /** Starts mywaves with no key and presses a key on its InitScreen. */
  private static Phone firstStart() throws Exception
  {
    Phone phone = start(new Phone(), null);
    awaitScreen("InitScreen");
    // No launch may happen before the key press.
    assertTrue(phone.context.urls.isEmpty());
    // The key itself does not matter here.
    display().keyPressed(Canvas.KEY_NUM5);
    awaitEnd(phone);
    return phone;
  }

  @Test
  public void firstStartMakesSavesAndLaunchesANewGuid() throws Exception
  {
    Phone phone = firstStart();
    assertEquals(1, phone.context.urls.size());
    String url = phone.context.urls.get(0);
    // Dots in the built-in URL are escaped so the regex matches them literally.
    assertTrue(url, url.matches(BUILT_IN_URL.replace(".", "\\.") + "\\?guid=" + GUID + FINGERPRINT));
    // Skips the 5 characters of "guid=" and stops at the first '&', which begins the fingerprint.
    String guid = url.substring(url.indexOf("guid=") + 5, url.indexOf('&'));
    // Reading the record store back shows that the launched GUID was also saved.
    assertEquals(guid, new SavedInfo("MywavesLauncher").mID.toString());
  }

  @Test
  public void laterStartLaunchesTheSavedGuidAtOnce() throws Exception
  {
    Phone first = firstStart();
    String url = first.context.urls.get(0);
    // The fingerprint holds the heap size, which may grow between the two starts.
    String guidPart = url.substring(0, url.indexOf("&fingerprint=") + 13);

    // No key is pressed: the later start ends by itself.
    Phone later = start(new Phone(), first.getRecordStoreManager());
    awaitEnd(later);
    // A saved GUID makes the MIDlet launch once with no InitScreen.
    assertEquals(1, later.context.urls.size());
    assertTrue(later.context.urls.get(0), later.context.urls.get(0).startsWith(guidPart));
  }

  @Test
  public void keyLaunchesWithMobileUrlOrTheBuiltInOne() throws Exception
  {
    // A key plus Mobile.url should launch that URL with ?key= and the fingerprint.
    Phone phone = start(new Phone("Mobile.key", "K42", "Mobile.url", "http://partner.example/go"), null);
    awaitEnd(phone);
    assertEquals(1, phone.context.urls.size());
    String url = phone.context.urls.get(0);
    assertTrue(url, url.matches("http://partner\\.example/go\\?key=K42" + FINGERPRINT));

    // An empty Mobile.url falls back to the built-in URL.
    phone = start(new Phone("Mobile.key", "K42", "Mobile.url", ""), null);
    awaitEnd(phone);
    url = phone.context.urls.get(0);
    // startsWith is used here, so BUILT_IN_URL's dots need no escaping.
    assertTrue(url, url.startsWith(BUILT_IN_URL + "?key=K42&fingerprint="));
  }

  @Test
  public void exitOnTheInitScreenEndsWithoutLaunching() throws Exception
  {
    Phone phone = start(new Phone(), null);
    chooseExit(awaitScreen("InitScreen"));
    awaitEnd(phone);
    assertTrue(phone.context.urls.isEmpty());
  }

  @Test
  public void refusedUrlShowsTheErrorUntilExit() throws Exception
  {
    Phone phone = new Phone("Mobile.key", "K42");
    // Set before start so that the first launch is refused.
    phone.context.refusal = "no browser";
    start(phone, null);
    // Form is a platform class, so its own name identifies the error screen.
    Form form = (Form) awaitScreen(Form.class.getName());
    assertEquals("Exception", form.getTitle());
    assertEquals(new ConnectionNotFoundException("no browser").toString(),
        ((StringItem) form.get(0)).getText());
    // The error screen stays up; the MIDlet must not end by itself.
    assertFalse(phone.destroyed);
    chooseExit(form);
    awaitEnd(phone);
  }

  @Test
  public void uuidSetsVersionAndVariantBitsAndReadsOnlyValidData()
  {
    byte[] bytes = new byte[16];
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte) i;
    // Bytes 0..15: byte 6 (0x06) becomes 0x46 as its high nibble is forced to 4, and byte 8 (0x08)
    // becomes 0x88 as its top two bits are forced to 10.
    assertEquals("00010203-0405-4607-8809-0a0b0c0d0e0f", new UUID(bytes).toString());
    Arrays.fill(bytes, (byte) 0xff);
    UUID ones = new UUID(bytes);
    // All ones: byte 6 becomes 0x4f and byte 8 becomes 0xbf.
    assertEquals("ffffffff-ffff-4fff-bfff-ffffffffffff", ones.toString());

    UUID read = new UUID();
    assertTrue(read.readFromData(ones.rawData.clone()));
    assertFalse("wrong length", read.readFromData(new byte[15]));
    // Raw all-0xff data has version nibble f, not 4.
    assertFalse("wrong version", read.readFromData(bytes));
    byte[] variant = ones.rawData.clone();
    // 0xff in byte 8 has top bits 11, not the variant 10.
    variant[8] = (byte) 0xff;
    assertFalse("wrong variant", read.readFromData(variant));
  }

  private static void addRecord(RecordStore store, byte[] cookie, byte[] data) throws Exception
  {
    // A record is the cookie followed by the data.
    byte[] raw = new byte[cookie.length + data.length];
    System.arraycopy(cookie, 0, raw, 0, cookie.length);
    System.arraycopy(data, 0, raw, cookie.length, data.length);
    store.addRecord(raw, 0, raw.length);
  }

  @Test
  public void savedInfoSkipsBadRecordsAndSavesOne() throws Exception
  {
    start(new Phone(), null);
    awaitScreen("InitScreen");
    byte[] cookie = { 'Z', 'Z', -91, -91 };
    byte[] bytes = new byte[16];
    Arrays.fill(bytes, (byte) 0x22);
    RecordStore store = RecordStore.openRecordStore("SavedInfoTest", true);
    // This record's fourth byte differs from the cookie; the next record has the cookie, but its
    // all-0x22 data has version nibble 2, so neither yields a valid ID.
    addRecord(store, new byte[] { 'Z', 'Z', -91, 0 }, new UUID(bytes).rawData);
    addRecord(store, cookie, bytes);
    store.closeRecordStore();
    assertFalse(new SavedInfo("SavedInfoTest").mID.isValid());

    Arrays.fill(bytes, (byte) 0x11);
    UUID id = new UUID(bytes);
    store = RecordStore.openRecordStore("SavedInfoTest", false);
    // A third record with the cookie and valid UUID data is the one SavedInfo should load.
    addRecord(store, cookie, id.rawData);
    store.closeRecordStore();
    SavedInfo info = new SavedInfo("SavedInfoTest");
    assertEquals(id.toString(), info.mID.toString());

    info.save();
    store = RecordStore.openRecordStore("SavedInfoTest", false);
    // After save, the store must hold exactly one record.
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
    assertEquals(id.toString(), new SavedInfo("SavedInfoTest").mID.toString());
  }

  @Test
  public void fingerprintJoinsItsFieldsInOrderWithoutSeparatorsInTheNames() throws Exception
  {
    start(new Phone(), null);
    awaitScreen("InitScreen");
    // Needs a running MIDlet, hence the start above.
    DeviceFingerprint fingerprint = new DeviceFingerprint(MIDletBridge.getCurrentMIDlet());
    // Fields are set directly; every %7c inside a field disappears from the output, so "Phone%7c1"
    // becomes Phone1, and fields are then joined by %7c in this order after a leading 1, with true
    // shown as 1.
    fingerprint.platform = "Phone%7c1";
    fingerprint.configuration = "%7cCLDC-1.1%7c";
    fingerprint.profiles = "MIDP-2.0%7c%7cJSR-75";
    fingerprint.height = 208;
    fingerprint.width = 176;
    fingerprint.color = true;
    fingerprint.ncolors = 65536;
    fingerprint.nalphas = 2;
    fingerprint.memory = 1024;
    assertEquals("1%7cPhone1%7cCLDC-1.1%7cMIDP-2.0JSR-75%7c208%7c176%7c1%7c65536%7c2%7c1024",
        fingerprint.toString());
  }
}
