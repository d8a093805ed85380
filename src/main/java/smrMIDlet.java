/*
 * MIDlet entry point: the constructor logs used heap in kilobytes and creates a GameCanvas bound
 * to this MIDlet, startApp shows that canvas, and exitApp ends the application through
 * notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class smrMIDlet extends MIDlet{
  
  public  GameCanvas canvas;

  public smrMIDlet() 
    {
      System.gc();
      totalMemory = Runtime.getRuntime().totalMemory();
      freeMemory = Runtime.getRuntime().freeMemory();
      // Used memory is total minus free, each divided by 1024 first.
      System.out.println("程序内存使用="+((totalMemory/1024)-(freeMemory/1024)));
      canvas = new GameCanvas(this);
    }
    
    
  public final void startApp() throws MIDletStateChangeException
  {
    Display.getDisplay(this).setCurrent(canvas);
  }
    
    
  public final void pauseApp() {}


  public final void destroyApp(boolean unconditional) throws MIDletStateChangeException{}
    
    
  public final void exitApp()
  {notifyDestroyed();}

  private long totalMemory;
  private long freeMemory;
}
