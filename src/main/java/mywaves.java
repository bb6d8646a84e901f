import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class mywaves extends MIDlet 
	implements Runnable, CommandListener
{
	private Display mDisplay;
	private Thread mThread = null;
	
    private static final String kUrlPropertyName = "Mobile.url";
    private static final String kUserKeyPropertyName = "Mobile.key";
   
    private String mBaseURL = null;
    
    private DeviceFingerprint mFingerprint = null;
    
    /**
     * This is my MIDlet constructor
     */
    public mywaves() 
    {
    }
    
    /*
	Start the MIDlet
	*/
	public void startApp() 
	{
		// Each call builds a new fingerprint and starts a new thread running run.
		mDisplay = Display.getDisplay( this );
		
		mFingerprint = new DeviceFingerprint( this );
		
        mThread = new Thread( this );
        mThread.start();
    } //startApp
    
    /*
	Pause the MIDlet
	*/
    public void pauseApp() 
    {
    } //pauseApp

    /**
	 * Destroy the MIDlet
     */
    public void destroyApp( boolean fUnconditional ) 
    {
    } //destroyApp
    
    /**
	 * Implementation of Runnable.run
     */
	public void run()
	{
	    System.out.println("got here 1");
		mBaseURL = getAppProperty( kUrlPropertyName );
		if ( mBaseURL == null )
			mBaseURL = "";
		// A missing or empty Mobile.url property falls back to the built-in base URL.
		if ( mBaseURL.equals( "" ) )
			mBaseURL = "http://www.tunecast.example/m/partner/getjar_java";
        String userKey = getAppProperty( kUserKeyPropertyName );
        if ( userKey == null )
			userKey = "";
				
		// With no user key, InitScreen calls launch itself with a guid, either at once or after a
		// key press, so this thread must return here.
		if ( userKey.equals( "" ) ) {
		    InitScreen is = new InitScreen( this );
		    is.run();
		    return;
		}
		
		String appendToURL = "?key=" + userKey;
		launch( appendToURL );
	}
	
	/**
	 * Needs startApp and run first, since mFingerprint and mBaseURL are read here. The result
	 * looks like base?key=K&fingerprint=F&launcherversion=V.
	 */
	public void launch( String appendToURL ) {
	    String myURL = mBaseURL + appendToURL + "&fingerprint=" + mFingerprint.toString();
	    String version = null;
	    try {
			version = getAppProperty( "MIDlet-Version" );
	    }
	    catch ( Exception ex ) {
			// ignore this
	    }
	    if ( version != null ) {
			myURL += "&launcherversion=" + version;
	    }
	    try {
			// A true result means the MIDlet must exit before the request can be served.
			boolean mustDie = platformRequest( myURL );
			if ( mustDie )
			    notifyDestroyed();
	    }
	    catch ( Exception ex ) {
			// On failure the error is shown and the MIDlet stays alive until Exit is chosen.
			Form screen = new Form( "Exception" );
			screen.append( new StringItem( null, ex.toString() ) );
			screen.addCommand( new Command( "Exit", Command.EXIT, 0 ) );
			screen.setCommandListener( this ); // the MIDlet handles the form's Commands
			mDisplay.setCurrent( screen );
			return;
	    }
	    notifyDestroyed();
	}
	
    /**
     * Handler for events that occur in a child screen. (An event may be defined
     * as a command being invoked, or a state being changed, or something 
     * happening in a custom control that is contained with a Form.)
     *
     * @param command Command that was invoked
     * @param displayable Originator of the command, one of our screens
     */
    public void commandAction( 
	Command	command,
	Displayable displayable)
    {
	if (command.getCommandType() == Command.EXIT)
	    {
		notifyDestroyed();
	    }
    } //commandAction

}
