package plumber;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
	static CatMID instance;   // The current CatMID object
	static PipeCanvas game = null;  // The currently active game

	/** Constructor for the app. */
	public CatMID() {
		instance = this;  // Record the current CatMID
	}

	/** Starts the app by opening the initial game screen. */
	public void startApp() {
		// startApp runs again on each resume after pauseApp, so the game is created and shown only
		// on the first call.
		if(game == null) {
			game = new PipeCanvas(this);  // Create the game object
			game.showScreen(game);  // Move to the new game screen 
		}
	}

	/** Returns the app's Display. */
	static Display display() {
		return Display.getDisplay(instance);
	}

	/** Empty placeholder required by MIDlet. */
	public void pauseApp() { }

	/** Instructs the game to shutdown. */
	public void destroyApp(boolean unconditional) { 
		if(game != null) game.saveSettings();  // Ask the game to clean up
	}


	/** Shuts down the game. */
	public static void quit() {
		game.exitGame();  // Stop the game
		// notifyDestroyed does not make the platform call destroyApp, so settings are saved here
		// first.
		instance.destroyApp(true);
		instance.notifyDestroyed();  // Close the game
		instance = null;
	}
}
