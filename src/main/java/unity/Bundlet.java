/*
 * Lets a game written like a MIDlet run inside one host MIDlet. The host registers itself once
 * through setMidlet, then drives each game through startBundlet, pauseBundlet and destroyBundlet,
 * which forward to the subclass's lifecycle methods. The game's requests for the display, JAD
 * properties, exit and platform requests all go to that one static host.
 */
package unity;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// A game of the bundle; BundleMIDlet drives it and it reaches the host MIDlet through here.

public abstract class Bundlet
{
  /**
   * Shared by every instance. setMidlet must run before any forwarding method below, or those
   * methods dereference null.
   */
  private static MIDlet midlet;

  public static void setMidlet(MIDlet host)
  {
    midlet = host;
  }

  public static Display getDisplay(Bundlet bundlet)
  {
    return Display.getDisplay(midlet);
  }

  public void startBundlet()
    throws MIDletStateChangeException
  {
    startApp();
  }

  public void pauseBundlet()
  {
    pauseApp();
  }

  public void destroyBundlet(boolean unconditional)
    throws MIDletStateChangeException
  {
    destroyApp(unconditional);
  }

  public abstract void startApp()
    throws MIDletStateChangeException;

  public abstract void pauseApp();

  public abstract void destroyApp(boolean unconditional)
    throws MIDletStateChangeException;

  public String getAppProperty(String key)
  {
    return midlet.getAppProperty(key);
  }

  public void notifyDestroyed()
  {
    midlet.notifyDestroyed();
  }

  public boolean platformRequest(String url)
    throws ConnectionNotFoundException
  {
    return midlet.platformRequest(url);
  }
}
