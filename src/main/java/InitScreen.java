/*
 * Gets a device ID and passes it to the app's launch method. On start it loads any saved ID from
 * the record store and launches with it right away if valid. Otherwise it shows itself, packs
 * several UUID-derived byte arrays into one buffer with two spare bytes, and waits for a key
 * press. The key press delay fills the spare bytes, the buffer is SHA-1 hashed, and the digest
 * becomes a new UUID that is saved and launched. run must reach its end before a key press does
 * anything, since only then is mWaitingForKey set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

public class InitScreen extends Canvas implements
    CommandListener, Runnable {

    private String mMessage = "Initializing TuneCast...";

    private mywaves mApp;

    private UUID mUUID;
    
    private int mWidth;
    private int mHeight;
    
    private Command mExitCommand;
    
    private long mStartTime;
    
    private byte[] mHashFodder;
    
    /**
     * Gates keyPressed so keys before the prompt do nothing; cleared in endKeyPressDelay so only
     * the first key after the prompt makes an ID.
     */
    private boolean mWaitingForKey;

    private SavedInfo mSavedInfo;
    
    public InitScreen( mywaves app ) {
        mApp = app;
        
        mExitCommand = new Command( "Exit", Command.EXIT, 0 );
        
        addCommand( mExitCommand );
        setCommandListener( this );
        
        // Size is read once here, and paint uses these cached values.
        mWidth = getWidth();
        mHeight = getHeight();
        
        mWaitingForKey = false;
    }

    protected void keyPressed( int keyCode ) {
        if( mWaitingForKey ) {
            endKeyPressDelay();
        }
    }

    protected void paint( Graphics g ) {
        g.setColor( 0xffffff );
        g.fillRect( 0, 0, mWidth, mHeight );

        g.setColor( 0x000000 );
        if( mMessage != null ) {
            g.drawString( mMessage, mWidth/2, mHeight/10, 
                Graphics.HCENTER | Graphics.TOP );
        }
    }
    
    private void setMessage( String message ) {
        mMessage = message;
        repaint();
    }
    
    public void run() {
        // try to get an old UUID
        try {
            mSavedInfo = new SavedInfo( "MywavesLauncher" );
            // With a valid stored ID, run returns before the screen is shown or any bytes are
            // gathered.
            if ( mSavedInfo.mID.isValid() ) {
                String id = mSavedInfo.mID.toString();
                System.out.println( "Old UUID: " + id );
                mApp.launch( "?guid=" + id );
                return;
            } 
        } catch ( RecordStoreException e ) {}
        
        // A record store error in the block above falls through to making a new ID.
        Display display = Display.getDisplay( mApp );
        display.setCurrent( this );
        
        byte[] time = UUID.getTime();
        byte[] platform = UUID.getPlatform();
        byte[] mem = UUID.getMemory();
        byte[] disp = UUID.getDisplayInfo();
        byte[] math = UUID.getArithmeticBenchmark();
        byte[] rand = UUID.getRandom();
        
        // The extra 2 bytes hold the key-press delay, written at len-2 and len-1 in
        // endKeyPressDelay.
        int length = time.length + platform.length + mem.length +
            disp.length + math.length + rand.length + 2;
            
        mHashFodder = new byte[ length ];
        System.out.println( "Hash fodder length: " + length );
        
        int i;
        // j is the write offset, advanced by each array's length after its copy, so the arrays lie
        // back to back in this order.
        int j = 0;
        for( i = 0; i < time.length; i++ ) {
            mHashFodder[i+j] = time[i];
        }
        j += time.length;
        for( i = 0; i < platform.length; i++ ) {
            mHashFodder[i+j] = platform[i];
        }
        j += platform.length;
        for( i = 0; i < mem.length; i++ ) {
            mHashFodder[i+j] = mem[i];
        }
        j += mem.length;
        for( i = 0; i < disp.length; i++ ) {
            mHashFodder[i+j] = disp[i];
        }
        j += disp.length;
        for( i = 0; i < math.length; i++ ) {
            mHashFodder[i+j] = math[i];
        }
        j += math.length;
        for( i = 0; i < rand.length; i++ ) {
            mHashFodder[i+j] = rand[i];
        }
        j += rand.length;
                        
        mStartTime = startKeyPressDelay();
    }
    
    public void commandAction( Command command, Displayable item ) {
        // Any EXIT command ends the MIDlet, even while waiting for a key.
        if( command.getCommandType() == Command.EXIT ) {
            mApp.notifyDestroyed();
        }
    }
    
    private long startKeyPressDelay() {
        setMessage( "Press any key to continue" );

        long start = System.currentTimeMillis();
        
        mWaitingForKey = true;

        return start;
    }
    
    private void endKeyPressDelay() {
        long end = System.currentTimeMillis();
        
        long duration = end - mStartTime;
        mWaitingForKey = false;
        
        int len = mHashFodder.length;
        // Only the low 16 bits of the delay are kept: 70000 ms is 0x11170, stored as 0x11 then
        // 0x70.
        mHashFodder[ len-2 ] = (byte) ((duration & 0xff00) >>> 8);
        mHashFodder[ len-1 ] = (byte) (duration & 0xff);
        
        SHA1 s = new SHA1();
        s.init();
        
        int i;
        for( i = 0; i < len; i++ )
        {
            s.update( mHashFodder[i] );
        }
        s.finish();
        
        // The first UUID.BYTES_LENGTH bytes of the digest form the new ID.
        byte[] data = new byte[UUID.BYTES_LENGTH];
        for( i = 0; i < UUID.BYTES_LENGTH; i++ ) {
            data[i] = s.digestBits[i];
        }
        
        UUID newUUID = new UUID( data );
        String id = newUUID.toString();
        System.out.println( "New UUID: " + id );
        
        // Save the UUID in the device's record store
        try {
            // mSavedInfo is still null if its constructor threw in run, so it is tried again here.
            if ( mSavedInfo == null ) {
                mSavedInfo = new SavedInfo( "MywavesLauncher" );
            }
            mSavedInfo.mID = newUUID;
            mSavedInfo.save();
        } catch ( RecordStoreException e ) {}

        // A failed save does not stop the launch; the new ID is sent for this launch anyway.
        mApp.launch( "?guid=" + id );
    }
    
    
}
