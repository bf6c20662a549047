/*
 * Wraps one MIDI Player loaded from a resource, together with an on/off sound setting kept in the
 * "sound_state" record store. The constructor reads that setting. load creates and prefetches the
 * player once. play records the loop mode and starts playback when sound is enabled. update is
 * meant to be called repeatedly and starts or stops the player to match soundEnabled and the
 * play-once or loop-forever mode. close releases the player so that a later load can create a new
 * one.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SoundPlayer {

  //members
  public boolean looped;              //cleared when a single-play sound ends
  public boolean soundEnabled = true; //sound state kept in rms
  public boolean playOnce;
  public boolean ready;
  public boolean loopForever;         //loop count
  public boolean playing;             //cleared when a single-play sound ends

  //private
  private int stateCode;
  private Player player;
  
  public SoundPlayer(boolean flag) {
    loadSoundState();
  }
  
  /**
   * On end of media for a play-once sound, this clears playing and looped, so the next update
   * stops the player.
   */
  public final void playerUpdate(Player player, String event, Object eventData) {
    if (playOnce && event.equals(PlayerListener.END_OF_MEDIA)) {
      if (playing) {
        playing = false;
      } 
      if (looped) {
        looped = false;
      }
    }
  }
  public final void setLoops(int loops) {
    player.setLoopCount(loops);
  }

  public final void play(int loops) {
    // The loop count changes only on an existing player that is not running. loopForever is still
    // recorded, and -1 means endless.
    if (player != null && player.getState() != Player.STARTED) {
      setLoops(loops);
    }
    loopForever = loops == -1;
    if (soundEnabled) {
      startPlayback();
    }
  }
  
  public final void load(String resource) {    
    InputStream is = this.getClass().getResourceAsStream(resource);
    try {
      // A player is created only once; an existing one is kept until close sets it back to null.
      if (player == null && is != null) {
        player = Manager.createPlayer(is, "audio/midi");
        player.prefetch();
        if (playOnce) {
          player.setLoopCount(1);
        } else if (loopForever) {
          player.setLoopCount(-1);
        }
      }
    } catch (Exception je) {
      je.printStackTrace();
    }
  }
  
  public final void startPlayback() {
    // Playback starts only from PREFETCHED, so a running or closed player is left as it is.
    if (player != null && player.getState() == Player.PREFETCHED) {
      try {
        player.start();
      } catch (Exception pe) {
        pe.printStackTrace();
      }  
    }
  }
  
  public final void stop() {
    if (player != null && player.getState() == Player.STARTED) {
      try {
        player.stop();
      } catch (Exception pe) {
        pe.printStackTrace();
      }  
    }
  }
  
  public final void close() {
    if (player != null && player.getState() != Player.CLOSED) {
      player.close();
      player  = null;
    }
  }
  
  public final void saveSoundState() {
    //save the sound state in rms
    byte[] soundVal = new byte[1];
    if (soundEnabled == true) {
      soundVal[0] = 1;
    } else {
      soundVal[0] = 0;
    }
    
    try {
      RecordEnumeration re;
      RecordStore store = RecordStore.openRecordStore("sound_state", true);
      // An empty store gets a record first, so the enumeration always has an id to overwrite: 1
      // means enabled, 0 means disabled.
      if (store.getNumRecords() == 0) {
        store.addRecord(soundVal, 0, soundVal.length);
      } 
      re = store.enumerateRecords(null, null, false);
      re.reset();
      store.setRecord(re.nextRecordId(), soundVal, 0, soundVal.length);
      
      store.closeRecordStore();
      re.destroy();
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void loadSoundState() {
    byte[] soundVal = new byte[1];
    try {
      RecordStore store = RecordStore.openRecordStore("sound_state", true);
      RecordEnumeration re = store.enumerateRecords(null, null, false);
      // With no stored record, sound defaults to enabled and the byte 1 is stored.
      if (store.getNumRecords() == 0) {
        soundEnabled = true;
        if (soundEnabled) {
          soundVal[0] = 1;
        }
        store.addRecord(soundVal, 0, soundVal.length);
      } else {
        re = store.enumerateRecords(null, null, false);
        re.reset();
        store.getRecord(re.nextRecordId(), soundVal, 0);
        // A byte other than 0 or 1 leaves soundEnabled unchanged.
        if (soundVal[0] == 1) {
          soundEnabled = true;
        } else if (soundVal[0] == 0) {
          soundEnabled = false;
        }
      }
      store.closeRecordStore();
      re.destroy();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
  }
  
  public final void update() {
    if (player != null) {
      if (soundEnabled) {
        if (playOnce) {
          // Once playerUpdate has cleared both flags, the play-once sound is stopped; until then,
          // it is restarted whenever it is not running.
          if (!playing && !looped) {
            stop();
          } else if (player.getState() != Player.STARTED) {
            startPlayback();
          }
        } else if (loopForever) {
          startPlayback();
        }
      } else {
        // With sound disabled, every update stops any running playback.
        stop();
      }
    }
  }
}
