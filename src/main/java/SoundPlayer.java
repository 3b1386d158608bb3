/*
 * Plays sounds on two channels of Mobile Media API players, using sound bytes loaded from a pack
 * through Rng. Callers queue requests with playSound. tick or the run loop then calls
 * processQueue, which, once any music countdown has finished, turns each channel's pending event
 * into a new Player and marks finished players idle. Per-channel state lives in parallel static
 * arrays indexed by channel, so initialize must run first. release, reached when run's loop ends,
 * nulls all of them.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer implements Runnable {
   // Channel 0 plays music, channel 1 effects.
   static final int CHANNELS = 2;
   /**
    * Number of sound slots, set by initialize; soundData and soundFormats have this length.
    */
   static int soundCount;
   private static boolean initialized;
   public static int currentSound = -1;
   /**
    * Indexed by sound id; loadSound, unloadSound and playSound return early for ids whose entry is
    * false.
    */
   static final boolean[] soundEnabled = new boolean[]{true, true, true, false, true, true, false, false, false, false, false, false, false, false, false, false, true, false, true, false, false, true, true, false};
   private static byte[][] soundData;
   private static int[] soundFormats;
   private static Player[] players;
   private static int[] playerSounds;
   private static int[] playerVolumes;
   /**
    * Per channel: 0 means no player, 1 a prepared or stopped player, 2 a started one.
    */
   private static int[] playerStates;
   private static int[] playerTimes;
   private static int[] loopFlags;
   private static Thread playbackThread;
   /**
    * Five ints per channel: a constant 2, the sound id, then three request values in the order
    * enqueueEvent writes them.
    */
   private static int[] eventQueue;
   private static int[] queueHeads;
   private static int[] queueSizes;
   /**
    * Ticks left before music restarts; -1 turns the countdown off.
    */
   private static int countdown;

   static void setCountdown(int i) {
      countdown = i;
   }

   /**
    * True for ids 0 through 12, the ones that update currentSound and that autoplay silences.
    */
   private static boolean isValidSound(int iIndex) {
      if (false
         || iIndex == 0
         || iIndex == 1
         || iIndex == 2
         || iIndex == 3
         || iIndex == 4
         || iIndex == 5
         || iIndex == 6
         || iIndex == 7
         || iIndex == 8
         || iIndex == 9
         || iIndex == 10
         || iIndex == 11
         || iIndex == 12) {
         return true;
      }

      return false;
   }

   /**
    * Reduces any value to 0, so each queue has exactly one slot: 1 becomes 0 and -3 becomes 0.
    */
   private static int wrapIndex(int iValue) {
      while (iValue >= 1) {
         iValue -= 1;
      }

      while (iValue < 0) {
         iValue += 1;
      }

      return iValue;
   }

   /**
    * wrapIndex always supplies an event index of 0, so channel c's event starts at c*5, for
    * example 5 for channel 1.
    */
   private static int eventIndex(int iQueueIndex, int iEventIndex) {
      return iQueueIndex * 1 * 5 + iEventIndex * 5;
   }

   /**
    * The second parameter is a field offset from 0 to 4, read from the head event.
    */
   private static int readEvent(int iQueueIndex, int iEventIndex) {
      return eventQueue[eventIndex(iQueueIndex, queueHeads[iQueueIndex]) + iEventIndex];
   }

   // The queue holds a single event, so a new one replaces any pending one.
   private static void enqueueEvent(int iQueueIndex, int iRepeat, int iSoundId, int iPriority, int iVolume, int iDelay) {
      if (!initialized) {
         return;
      }

      int iEventIndex = eventIndex(iQueueIndex, wrapIndex(queueHeads[iQueueIndex] + queueSizes[iQueueIndex]));
      eventQueue[iEventIndex + 0] = iRepeat;
      eventQueue[iEventIndex + 1] = iSoundId;
      eventQueue[iEventIndex + 2] = iPriority;
      eventQueue[iEventIndex + 3] = iVolume;
      eventQueue[iEventIndex + 4] = iDelay;
      // Size is set to 1 rather than incremented, so repeated calls within one tick still leave a
      // single event.
      queueSizes[iQueueIndex] = 1;
   }

   private static void dequeueEvent(int iQueueIndex) {
      queueHeads[iQueueIndex] = wrapIndex(queueHeads[iQueueIndex] + 1);
      // Head stays at 0 and size drops back to 0.
      queueSizes[iQueueIndex] -= 1;
   }

   /**
    * Until this runs, initialized is false and enqueue, load and store calls do nothing.
    */
   static void initialize(int iCount) throws Exception {
      players = new Player[CHANNELS];
      playerSounds = new int[CHANNELS];
      playerVolumes = new int[CHANNELS];
      playerStates = new int[CHANNELS];
      playerTimes = new int[CHANNELS];
      loopFlags = new int[CHANNELS];
      eventQueue = new int[CHANNELS * 5];
      queueHeads = new int[CHANNELS];
      queueSizes = new int[CHANNELS];

      for (int i = 0; i < CHANNELS; i++) {
         queueHeads[i] = 0;
         queueSizes[i] = 0;
      }

      soundCount = iCount;
      soundData = new byte[soundCount][];
      soundFormats = new int[soundCount];
      initialized = true;
      // The countdown starts off, so music waits for requestSound or setCountdown.
      setCountdown(-1);
   }

   private static void release() {
      // Cleared first so calls made during teardown return early instead of touching arrays that
      // are about to be nulled.
      initialized = false;
      stopAll();

      for (int i = 0; i < soundCount; i++) {
         soundData[i] = null;
      }

      soundData = (byte[][])null;
      soundFormats = null;

      for (int i = 0; i < CHANNELS; i++) {
         releasePlayer(i);
      }

      players = null;
      playerSounds = null;
      playerVolumes = null;
      playerStates = null;
      playerTimes = null;
      loopFlags = null;
      playbackThread = null;
      eventQueue = null;
      queueHeads = null;
      queueSizes = null;
      System.gc();
   }

   /**
    * Reads entry number sound from pack s and stores it with the format Rng reports for that read.
    * The pack is closed before storing.
    */
   static void loadSound(String s, int sound) throws Exception {
      if (!initialized || sound < 0) {
         return;
      }
      if (!soundEnabled[sound]) {
         return;
      }

      Rng.openPack(s);
      byte[] bs = Rng.readEntry(sound);
      Rng.closePack();
      storeSound(bs, Rng.loadedFormat, sound);
   }

   private static void storeSound(byte[] data, int soundFormat, int iSound) throws Exception {
      if (!initialized) {
         return;
      }
      if (!soundEnabled[iSound]) {
         return;
      }

      soundData[iSound] = data;
      soundFormats[iSound] = soundFormat;
   }

   static void unloadSound(int iSound) throws Exception {
      if (!initialized || iSound < 0) {
         return;
      }
      if (!soundEnabled[iSound]) {
         return;
      }

      soundData[iSound] = null;
      System.gc();
   }

   /**
    * playFromQueue reads the stored values back so that iLoop picks the channel and iPriority
    * reaches startPlayer as iDelay, where 0 loops forever. iDelay reaches startPlayer as iVolume,
    * and iVolume reaches it as iPriority. A zero volume drops the request, which is how
    * checkCountdown mutes music when sound is off.
    */
   static void playSound(int iLoop, int iSound, int iPriority, int iVolume, int iDelay) {
      if (iSound < 0 || iVolume == 0) {
         return;
      }
      if (!soundEnabled[iSound]) {
         return;
      }

      enqueueEvent(iLoop, 2, iSound, iDelay, iVolume, iPriority);
   }

   static final void stopSound(int iLoop) {
      stopPlayer(iLoop);
   }

   public static void tick() {
      processQueue();
   }

   /**
    * The channel's previous player is always discarded first, and realize and prefetch run here so
    * that start has less work left. An unloaded sound has null data, which makes the stream
    * constructor throw; processQueue then logs the error and drops the event.
    */
   private static void preparePlayer(int iQueueIndex) throws Exception {
      int iSoundIndex = readEvent(iQueueIndex, 1);
      releasePlayer(iQueueIndex);
      players[iQueueIndex] = Manager.createPlayer(new ByteArrayInputStream(soundData[iSoundIndex]), Rng.contentType(soundFormats[iSoundIndex]));
      if (players[iQueueIndex] == null) {
         return;
      }
      players[iQueueIndex].realize();
      players[iQueueIndex].prefetch();
      playerStates[iQueueIndex] = 1;
      playerSounds[iQueueIndex] = iSoundIndex;
   }

   /**
    * Errors from start are swallowed, and the channel is still recorded as state 2.
    */
   private static void startPlayer(int iQueueIndex, int iSoundIndex, int iVolume, int iDelay, int iPriority) throws Exception {
      preparePlayer(iQueueIndex);
      if (iDelay == 0) {
         // A loop count of -1 repeats the sound until it is stopped.
         players[iQueueIndex].setLoopCount(-1);
      }
      try{
         if (isValidSound(iSoundIndex)) {
            currentSound = iSoundIndex;
         }

         players[iQueueIndex].start();
      }catch(Exception e) {
         
      }

      playerStates[iQueueIndex] = 2;
      playerTimes[iQueueIndex] = iPriority;
      loopFlags[iQueueIndex] = iDelay;
      playerVolumes[iQueueIndex] = iVolume;
      playerSounds[iQueueIndex] = iSoundIndex;
   }

   private static void playFromQueue(int iQueueIndex) throws Exception {
      int iSoundIndex = readEvent(iQueueIndex, 1);
      int iVolume = readEvent(iQueueIndex, 2);
      int iDelay = readEvent(iQueueIndex, 4);
      int iPriority = readEvent(iQueueIndex, 3);
      // In game state 16 with autoplay on, a request for any sound from 0 to 12 stops channel 0
      // instead of playing, whichever channel it was queued on.
      if (Rng.gameState == 16
         && Engine.getInstance().autoPlay
         && isValidSound(iSoundIndex)) {
         stopPlayer(0);
         return;
      }

      startPlayer(iQueueIndex, iSoundIndex, iVolume, iDelay, iPriority);
   }

   /**
    * Stop errors are ignored, and releasePlayer then closes the player and leaves the state at 0.
    */
   private static void stopPlayer(int iQueueIndex) {
      if (players[iQueueIndex] == null) {
         return;
      }

      try {
         players[iQueueIndex].stop();
      } catch (Exception ex) {
      }

      playerStates[iQueueIndex] = 1;
      releasePlayer(iQueueIndex);
   }

   /**
    * Returns false to make processQueue skip the queues for this tick. While its conditions hold,
    * each call lowers the count by one and keeps channel 0 stopped; at 0 it turns itself off and
    * queues music. Example: after requestSound sets 5, the first four calls leave 4, 3, 2 and 1
    * and return false, and the fifth reaches 0 and returns true. When the conditions fail, the
    * count is frozen and the call returns true.
    */
   private static boolean checkCountdown() {
      int iSound = getCurrentSound();
      if (!Rng.paused
         && countdown >= 0
         && Engine.getInstance().screenState != 3
         && (Rng.gameState != 16
         || !Engine.getInstance().autoPlay)
         && (Rng.gameState != 9
         || Engine.getInstance().screenState != 11)
         && (Rng.gameState != 9
         || Engine.getInstance().screenState != 1)) {
         countdown -= 1;
         if (countdown > 0) {
            stopPlayer(0);
            return false;
         } else {
            countdown = -1;
            // States 7 and 9 replay sound 0 unless music has already started. Other states replay
            // currentSound, but only in music mode 1.
            if (Rng.gameState == 7 || Rng.gameState == 9) {
               if (!Engine.getInstance().musicStarted) {
                  playSound(0, 0, 1, Engine.soundOn ? 100 : 0, 0);
               }
            } else if (Engine.getInstance().musicMode == 1) {
               playSound(0, iSound, 1, Engine.soundOn ? 100 : 0, 0);
            }

            return true;
         }
      } else {
         return true;
      }
   }

   private static void processQueue() {
      if (!initialized
         || Rng.paused
         || Rng.gameState < 5) {
         return;
      }

      if (!checkCountdown()) {
         return;
      }

      // Exceptions are logged and the event is dequeued anyway, so a failing request is dropped
      // rather than retried on every tick.
      for (int iQueueIndex = 0; iQueueIndex < CHANNELS; iQueueIndex += 1) {
         while (queueSizes[iQueueIndex] > 0) {
            try {
               playFromQueue(iQueueIndex);
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            dequeueEvent(iQueueIndex);
         }

         // A started player that is back in PREFETCHED (300) has stopped or reached the end of its
         // media, so the channel is marked idle with no sound.
         if (players[iQueueIndex] != null
            && players[iQueueIndex].getState() == 300
            && playerStates[iQueueIndex] == 2
            && playerSounds[iQueueIndex] >= 0) {
            playerSounds[iQueueIndex] = -1;
            playerStates[iQueueIndex] = 1;
         }
      }
   }

   /**
    * Calls processQueue repeatedly with no pause while gameState is non-negative, then frees
    * everything.
    */
   public final void run() {
      while (Rng.gameState >= 0) {
         processQueue();
      }

      release();
   }

   /**
    * True only while the channel's player is STARTED (400), that is, actually playing.
    */
   protected static boolean isPlayerReady(int iQueueIndex) {
      if (!initialized) {
         return false;
      }

      if (players[iQueueIndex] == null) {
         return false;
      }

      if (players[iQueueIndex].getState() != 400) {
         return false;
      }

      return true;
   }

   /**
    * If stop, deallocate or close throws, the remaining steps are skipped and the reference is
    * kept, yet the state is still reset to 0.
    */
   private static void releasePlayer(int iQueueIndex) {
      if (players == null || players[iQueueIndex] == null) {
         return;
      }

      try {
         players[iQueueIndex].stop();
         players[iQueueIndex].deallocate();
         players[iQueueIndex].close();
         players[iQueueIndex] = null;
         System.gc();
      } catch (Exception ex) {
      }

      playerStates[iQueueIndex] = 0;
   }

   /**
    * Queued events are not cleared and still play on the next processQueue.
    */
   static void stopAll() {
      for (int i = 0; i < CHANNELS; i++) {
         stopSound(i);
      }
   }

   static int getCurrentSound() {
      return !initialized ? -1
         : currentSound;
   }

   private static void setPlayerSound(int iQueueIndex, int iSoundIndex) {
      if (!initialized || playerSounds == null) {
         return;
      }

      playerSounds[iQueueIndex] = iSoundIndex;
   }

   /**
    * When channel 0 is not playing, records the id and starts a five-tick countdown.
    * checkCountdown then chooses what to play from the game state and currentSound, not from this
    * id.
    */
   static void requestSound(int iSoundIndex) {
      if (!isPlayerReady(0)) {
         setPlayerSound(0, iSoundIndex);
         setCountdown(5);
      }
   }
}
