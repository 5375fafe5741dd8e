package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
	// loads a looping MIDI sound from the given resource name
	public static final SoundPlayer newLoopingMidi(String resName)
	{
		// 5 sets the MIDI and looping bits; newMidi sets only MIDI.
		return new SoundPlayer(resName, 5);
	}
	public static final SoundPlayer newMidi(String resName)
	{
		return new SoundPlayer(resName, 1);
	}
	
	private SoundPlayer(String resName, int type)
	{
		this.locator = resName;
		this.flags = type;
	}
	
	/**
	 * At end of media a looping sound restarts; otherwise the playing bit (8) is cleared. A failed
	 * restart leaves bit 8 set.
	 */
	public final synchronized void playerUpdate(Player player, String event, Object eventData)
	{
		if (event == PlayerListener.END_OF_MEDIA)
		{
			if ((flags & 8) != 0)
			{
				if ((flags & 4) != 0)
				{
					try { player.start(); }
					catch (Exception _e)
					{
					}
					return;
				}
				// -9 is ~8: clears only the playing bit.
				flags &= -9;
			}
		}
	}
	
	public final synchronized void setVolume(int level)
	{
		this.level = level;
		applyVolume();
	}
	
	private final synchronized void applyVolume()
	{
		if (player != null && volumeControl != null)
			volumeControl.setLevel(level);
	}
	
	private final synchronized void initPlayer()
	{
		// No content type gave a player: there is nothing to set up.
		if (player == null)
			return;
		try { player.realize(); } catch(Exception _e) {}
		try { player.prefetch(); } catch(Exception _e) {}
		try
		{
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
		}
		catch (Exception _e)
		{
		}
		player.addPlayerListener(this);
	}
	
	
	/**
	 * Only one instance holds a player at a time; activating another releases the previous one's
	 * player. The content type that works is cached statically and shared by all instances.
	 */
	private final synchronized boolean activate()
	{
		if(current == this)
			return true;
		
		if(current != null)
		{
			current.release();
			current = null;
		}
		
		// The stream of a content type that fails is closed before the next one is tried.
		InputStream in = null;
		// Once a MIDI player exists, the WAV branch below is skipped because player is non-null.
		if((flags & 1) != 0 && player == null)
		{
			if(midiType == null)
			{
				int count = midiTypes.length;
				int i = 0;
				String type;
				
				while(i < count)
				{
					type = midiTypes[i];
					try { player = Manager.createPlayer(in = ResourceLoader.open(locator), type); }
					catch(Exception _e) { try { in.close(); } catch(Exception _f) {} }
					if(player != null)
					{
						midiType = type;
						break;
					}
					i++;
				}
			}
			else
				try { player = Manager.createPlayer(ResourceLoader.open(locator), midiType); } catch(Exception _e) {}
			initPlayer();
		}
		
		if((flags & 2) != 0 && player == null)
		{
			if(wavType == null)
			{
				int count = wavTypes.length;
				int i = 0;
				String type;
				
				while(i < count)
				{
					type = wavTypes[i];
					try { player = Manager.createPlayer(in = ResourceLoader.open(locator), type); }
					catch(Exception _e) { try { in.close(); } catch(Exception _f) {} }
					if(player != null)
					{
						wavType = type;
						break;
					}
					i++;
				}
			}
			else
				try { player = Manager.createPlayer(ResourceLoader.open(locator), wavType); } catch(Exception _e) {}
			initPlayer();
		}
		
		applyVolume();
		// Becomes current and returns true even when no player was created; play then just does
		// nothing.
		current = this;
		return true;
	}
	
	public final synchronized boolean isPlaying()
	{
		return (flags & 8) != 0;
	}
	
	private synchronized boolean ensureActive(int time)
	{
		return activate();
	}
	
	public final synchronized void play(int time)
	{
		if(muted)
			return;
		
		if(!ensureActive(time))
			return;
		
		stopPlayer();
		if(player != null)
			try
			{
				player.start();
				// Bit 8 is set only if start succeeded.
				flags |= 8;
			}
			catch(Exception _e) {}
	}
	
	private synchronized void stopPlayer()
	{
		if((flags & 8) != 0)
		{
			if(player != null && player.getState() == Player.STARTED)
				try { player.stop(); } catch(Exception _e) {}
			flags &= -9;
		}
	}
	
	private final synchronized void release()
	{
		stopPlayer();
		
		if(player != null)
		{
			try { player.deallocate(); } catch(Exception _e) {}
			try { player.close(); } catch(Exception _e) {}
			player = null;
			volumeControl = null;
		}
	}
	
	public final synchronized void dispose()
	{
		release();
		if(current == this)
			current = null;
		System.gc();
	}
	
	// unmutes and restarts the current sound if it is a looping MIDI sound
	public static final synchronized void unmute()
	{
		muted = false;
		// 5 = MIDI and looping bits, i.e. sounds made by newLoopingMidi; one-shot sounds are not
		// restarted.
		if(current != null && (current.flags & 5) == 5)
			current.play(0);
	}
	
	
	// stops player and disables it
	public static final synchronized void mute()
	{
		muted = true;
		if(current != null)
			current.stopPlayer();
	}
	
	// deallocates currently active player instance
	public static final synchronized void releaseCurrent()
	{
		if(current != null)
		{
			current.stopPlayer();
			current.dispose();
		}
	}
	
	
	/**
	 * Starts muted: play does nothing until unmute is called.
	 */
	private static boolean muted = true;
	
	private static SoundPlayer current = null;
	
	// resource name to load sound resource from
	private final String locator;
	// bitmask flags:
	// bit 1: MIDI sound
	// bit 2: WAV sound
	// bit 4: looping
	// bit 8: currently playing
	private int flags = 0;
	
	
	private int level = 0;
	// current active player state object instance
	private Player player = null;
	// level volume control interface instance
	private VolumeControl volumeControl = null;
	
	// MIDI content type found to work, and the candidates
	private static String midiType = null;
	/**
	 * Tried in order; the first type that yields a player becomes midiType.
	 */
	private static String[] midiTypes = new String[] { "audio/x-midi", "audio/midi", "audio/x-mid", "audio/mid", "audio/sp-midi" };
	// WAV content type found to work, and the candidates
	private static String wavType = null;
	private static String[] wavTypes = new String[] { "audio/x-wav", "audio/wav" };
}
