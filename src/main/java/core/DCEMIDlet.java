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
	private boolean suspended = false;
	private boolean resumePending = false;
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
	 * suspended turns true, muting sound, once running or visible is false. It turns false again,
	 * unmuting and raising resumePending, only when both are true.
	 */
	public synchronized final void updateState() {
		boolean wasSuspended = this.suspended;
		boolean shouldBeSuspended = !this.running || !this.visible;

		if (!wasSuspended && shouldBeSuspended) {
			this.suspended = true;
			SoundPlayer.mute();
		}
		if (wasSuspended && !shouldBeSuspended) {
			this.resumePending = true;
			this.suspended = false;
			SoundPlayer.unmute();
		}
	}

	public final String getProperty(String key) {
		return getAppProperty(key);
	}

	public final InputState getInput() {
		return this.canvas;
	}

	public final boolean isSuspended() {
		return this.suspended;
	}

	/**
	 * Returns resumePending once and clears it, so only the first caller after a resume sees true.
	 */
	public synchronized final boolean isReady() {
		boolean resumePending = this.resumePending;
		this.resumePending = false;
		return resumePending;
	}

	final public boolean isFinished() {
		return this.destroyed;
	}

	/**
	 * Runs the whole scene on this thread. When handle returns, sound is released before the
	 * MIDlet reports itself destroyed.
	 */
	final public void run() {
		createScene().handle(this);
		SoundPlayer.releaseCurrent();
		notifyDestroyed();
	}

	abstract public Listener createScene();
}
