/*
 * Shows a launcher menu of bundled games and, once one is picked, loads its class by name on a new
 * thread, casts it to Bundlet and forwards the MIDlet's lifecycle calls to it. Menu labels come
 * from the BUNDLET-NAMES application property or a default list, while class names and icons
 * always come from fixed comma-separated lists matched by position. startApp, pauseApp and
 * destroyApp forward to the active game once one exists, and until then startApp shows the menu. A
 * failed load clears the state and rebuilds the menu.
 */
package unity;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

//класс выбора игры

public class BundleMIDlet
  extends MIDlet
  implements Runnable, CommandListener
{
  private static final String OK_CMD = "Ok";
  private static final String EXIT_CMD = "Exit"; 
  private static final String BUNDLET_NAMES = "BUNDLET-NAMES";
  private static final String DEFAULT_MIDLET_NAMES =
    "FF Fugitive 3D, The Fast and the Furious Tokyo";
  private static final String DEFAULT_MIDLET_CLASSES =
    "com.ixtatec.ff43d.FF43D, GameMidlet";
  private static final String DEFAULT_MIDLET_ICONS =
    "/ff4/icon.png, /icon.png";

  private List midletSuiteMenu;
  String activeMidletClass;
  Bundlet activeMidlet;

  public void startApp()
    throws MIDletStateChangeException
  {
    // activeMidlet stays null until runMidlet succeeds, so a start before any choice, or after a
    // failed load, shows the menu again.
    if (activeMidlet != null)
      activeMidlet.startBundlet();
    else
      displaySuiteMenu();
  }

  public void pauseApp()
  {
    if (activeMidlet != null)
      activeMidlet.pauseBundlet();
  }

  public void destroyApp(boolean unconditional)
    throws MIDletStateChangeException
  {
    if (activeMidlet != null)
      activeMidlet.destroyBundlet(unconditional);
  }

  private String[] getMidletNames()
  {
    // The selected menu index is used directly as an index into DEFAULT_MIDLET_CLASSES, so entry i
    // here has to name the game at class entry i.
    String midletNames = getAppProperty(BUNDLET_NAMES);
    if (midletNames == null)
      midletNames = DEFAULT_MIDLET_NAMES;
    
    Vector list = split(midletNames, ',');

    String[] names = new String[list.size()];
    int i = 0;
    Enumeration elements = list.elements();
    while (elements.hasMoreElements()) {
      names[i++] = (String)elements.nextElement();
    }
    
    return names;
  }

  private Image[] getMidletIcons()
  {
    if (DEFAULT_MIDLET_ICONS.length() == 0) {
      return null;
    }

    Vector list = split(DEFAULT_MIDLET_ICONS, ',');

    Image[] images = new Image[list.size()];
    int i = 0;
    Enumeration elements = list.elements();
    while (elements.hasMoreElements()) {
      try {
        // An icon that fails to load becomes null, so later icons still line up with their names.
        images[i] = Image.createImage((String)elements.nextElement());
      } catch (IOException e) {
        images[i] = null;
      }
      i++;
    }
    
    return images;
  }

  private String getMidletClass(int index)
  {
    return (String)split(DEFAULT_MIDLET_CLASSES, ',')
                 .elementAt(index);
  }

  /**
   * Cuts at every separator, trims each piece and drops empty pieces, so "a, ,b" gives [a, b] and
   * an empty string gives an empty Vector.
   */
  private Vector split(String string, char separator)
  {
    Vector list = new Vector();
    int i = 0;
    int j = string.indexOf(separator);
    while (j != -1) {
      String element = string.substring(i, j).trim();
      if (element.length() > 0) {
        list.addElement(element);
      }
      i = j + 1; 
      j = string.indexOf(separator, i);
    }
    String element = string.substring(i).trim();
    if (element.length() > 0) {
      list.addElement(element);
    }
    return list;
  }

  private void displaySuiteMenu()
  {
    // The menu is built once and then reused, and runMidlet clears it so that a failed launch
    // builds a fresh one.
    if (midletSuiteMenu == null) {
      midletSuiteMenu = new List(getAppProperty("MIDlet-Name"),
                                 Choice.IMPLICIT, 
                                 getMidletNames(), 
                                 getMidletIcons());
      midletSuiteMenu.addCommand(new Command(OK_CMD, Command.OK, 1));
      midletSuiteMenu.addCommand(new Command(EXIT_CMD, Command.BACK, 2));
      midletSuiteMenu.setCommandListener(this);
    }
    
    Display.getDisplay(this)
           .setCurrent(midletSuiteMenu);
  }
  
  //Обработчик нажатия кнопок на экранае выбора игы
  public void commandAction(Command cmd, Displayable displayable)
  {
    // Removing the listener stops a second press from starting another launch while the first is
    // still running.
    midletSuiteMenu.setCommandListener(null);
    if (cmd.getCommandType() == Command.BACK) {
      notifyDestroyed();
    } else {
      // The game is started on its own thread rather than inside this command callback.
      activeMidletClass = getMidletClass(midletSuiteMenu.getSelectedIndex()); 
      (new Thread(this)).start();     
    }
  }

  public void run()
  {
    runMidlet(activeMidletClass);
  }

  private void runMidlet(String midletClass)
  {
    try {
      // The menu is dropped and garbage collection requested before the game class is loaded, to
      // free memory.
      midletSuiteMenu = null;
      System.gc();
      Class cls = Class.forName(midletClass);
      // The MIDlet is passed to Bundlet before the game class is instantiated.
      Bundlet.setMidlet(this);
      activeMidlet = (Bundlet)cls.newInstance();
      activeMidlet.startBundlet();
    } catch (Exception e) {
      activeMidlet = null;
      activeMidletClass = null;
      displaySuiteMenu();
    }
  }
  
  
    
  public void pausApp() {
    if (activeMidlet != null)
      activeMidlet.pauseBundlet();
  }
}
