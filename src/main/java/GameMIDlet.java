/*
 * Starts the game by showing the canvas and starting its thread at construction. startApp shows
 * the canvas again, and exitGame disposes the canvas and clears the display before ending the
 * MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

  private ShooterCanvas canvas = new ShooterCanvas(this);

  public GameMIDlet() {
    try {
      Display.getDisplay(this).setCurrent(canvas);
    } catch(Exception ex) {
      ex.printStackTrace();
    }

    canvas.startThread();
  }

  public void pauseApp() {
  }

  public void startApp() {
    try {
      Display.getDisplay(this).setCurrent(canvas);
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  public void exitGame() {
    canvas.dispose();
    Display.getDisplay(this).setCurrent(null);
    // destroyApp calls notifyDestroyed, which tells the platform the MIDlet has ended.
    destroyApp(true);
  }

  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
}
