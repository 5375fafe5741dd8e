package core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Context;
import unnamed.GameCanvas;
import unnamed.InputState;
import unnamed.Listener;
import unnamed.SoundPlayer;

abstract public class DCEMIDlet extends MIDlet implements Context, Runnable {
	final private GameCanvas canvas;

	final private Display display;

	private boolean running = false;
	public boolean visible = false;

	public Thread worker = null;
	private boolean started = false;
	private boolean pausePending = false;
	private boolean destroyed = false;

	public DCEMIDlet() {
		this.display = Display.getDisplay(this);
		// The display is fetched first because the canvas is built around it.
		this.canvas = new GameCanvas(this, display);
	}

	final public void startApp() {
		this.running = true;
		updateState();
		display.setCurrent(canvas);
	}

	final public void pauseApp() {
		this.running = false;
		updateState();
	}

	final public void destroyApp(boolean unconditional) {
		this.destroyed = true;
	}

	/**
	 * Despite its name, started is true while paused. It turns true, muting sound, once running or
	 * visible is false. It turns false again, unmuting and raising pausePending, only when both
	 * are true.
	 */
	public synchronized final void updateState() {
		boolean wasStarted = this.started;
		boolean shouldBeStopped = !this.running || !this.visible;

		if (!wasStarted && shouldBeStopped) {
			this.started = true;
			SoundPlayer.mute();
		}
		if (wasStarted && !shouldBeStopped) {
			this.pausePending = true;
			this.started = false;
			SoundPlayer.unmute();
		}
	}

	public final String localize(String key) {
		return getAppProperty(key);
	}

	public final InputState getInput() {
		return this.canvas;
	}

	public final boolean isVisible() {
		return this.started;
	}

	/**
	 * Returns pausePending once and clears it, so only the first caller after a resume sees true.
	 */
	public synchronized final boolean isReady() {
		boolean pausePending = this.pausePending;
		this.pausePending = false;
		return pausePending;
	}

	final public boolean isFinished() {
		return this.destroyed;
	}

	/**
	 * Runs the whole scene on this thread. When handle returns, sound is released before the
	 * MIDlet reports itself destroyed.
	 */
	final public void run() {
		Listener scene = createScene();
		scene.handle(this);
		SoundPlayer.releaseCurrent();
		notifyDestroyed();
	}

	abstract public Listener createScene();
}
