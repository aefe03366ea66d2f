/*
 * Keeps one shared registry of sounds for the current presentation, each backed by a MediaPlayer
 * when it is music or by a slot in a shared SoundPool otherwise. Constructing an AOBSound adds it
 * to the registry, and prepareAnother is meant to be called over and over: it first initializes
 * queued sounds, then prepares them, stopping after about a thirtieth of a second so each call
 * does a bounded slice of work. System pause and resume fan out to every sound, and the static
 * isSystemPaused flag defers any play() made in between. stopAllSounds stops everything, releases
 * players and pool slots, empties the list and resets both queue indexes.
 */
package com.renletor.sdk;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.ArrayList;

class AOBSoundManager {
	
	ArrayList<AOBSound> sounds = new ArrayList<AOBSound>();
	/**
	 * One pool shared by all effect sounds, with up to 15 streams playing at once.
	 */
	SoundPool soundPool = new SoundPool(15, AudioManager.STREAM_MUSIC, 0);
	/**
	 * Cursors into sounds: sounds before initializeIndex have been initialized, those before
	 * prepareIndex prepared; unloadAll sets both back to 0.
	 */
	int prepareIndex, initializeIndex;
	/**
	 * While true, play() on any sound only marks that sound systemPaused, so onSystemResume starts
	 * it later.
	 */
	static boolean isSystemPaused;
	static AOBSoundManager _singleton;
	
	static AOBSoundManager singleton() {
		// Every static helper goes through here, so they all share one sounds list.
		if(_singleton==null) _singleton = new AOBSoundManager(); 
			return _singleton;
	}
	
	/**
	 * Linear search by exact filename; returns the first match, or null if none matches.
	 */
	static AOBSound findSound(String filename) {
		ArrayList<AOBSound> sounds = singleton().sounds;
		for(int i=0;i<sounds.size();i++) {
			AOBSound s = sounds.get(i);
			if(s.filename.equals(filename))
				return s;
		}
		return null;
	}
	
	static AOBSound loadSound(String filename) {
		return singleton().createSound(filename, false);
	}

	static AOBSound loadMusic(String filename) {
		return singleton().createSound(filename, true);
	}
	
	static void onSystemPause() {
		if(AOB.logTrace()) AOB.logTrace("Sound Manager System Pause");
		isSystemPaused = true;
		ArrayList<AOBSound> sounds = singleton().sounds;
		for(int i=0;i<sounds.size();i++) sounds.get(i).onSystemPause();
	}

	static void onSystemResume() {
		if(AOB.logTrace()) AOB.logTrace("Sound Manager System Resume");
		isSystemPaused = false;
		ArrayList<AOBSound> sounds = singleton().sounds;
		for(int i=0;i<sounds.size();i++) sounds.get(i).onSystemResume();
	}
	
	static void playRandomSound() {
		ArrayList<AOBSound> sounds = singleton().sounds;
		// Math.random() is in [0,1), so the index runs from 0 to size-1; e.g. size 3 and random
		// 0.7 give index 2.
		if(sounds.size()>0)
			sounds.get((int)(Math.random() * sounds.size())).play();
	}
	
	static void stopAllSounds() {
		if(AOB.logTrace()) AOB.logTrace("Sound Manager Stop All Sounds");
		ArrayList<AOBSound> sounds = singleton().sounds;
		for(int i=0;i<sounds.size();i++) sounds.get(i).stop();
		// Stopping is followed by unloading and clearing the list, so sounds must be loaded again
		// before they can play.
		unloadAll();
	}
	
	static boolean prepareAnother() {
		// True means work is left for a later call (time ran out or a sound was not ready yet);
		// false means both queues are done.
		return singleton().prepareAnotherSound();
	}

	AOBSound createSound(String filename, boolean isMusic) {
		// The AOBSound constructor adds itself to sounds, so the returned sound is already queued
		// for initialize and prepare.
		return new AOBSound(filename, isMusic);
	}
	
	// Prepare = Read header info, find beginning of sound data, etc.
	// This lazy loading of sounds taxes app less.
	boolean prepareAnotherSound() {
		double time = AOB.time();
		
		while(initializeIndex < sounds.size()) {
			// A false here (a RuntimeException while creating the player or loading into the pool)
			// keeps initializeIndex, so the same sound is retried on the next call.
			if(!sounds.get(initializeIndex).initialize())
				return true;
			
			initializeIndex++;
			// Budget of 1/30 s, about 33 ms, per call; if sounds take 20 ms each, the call returns
			// after the second one and the next call resumes at the third.
			if(AOB.time() - time > 1/30.0) return true;
		}
		
		// Preparing starts only once every sound in the list has passed initialize.
		while(prepareIndex < sounds.size()) {
			// As in initialize(), a sound that is still not prepared 5 seconds after its first
			// attempt is left failed, and the queue moves on.
			if(!sounds.get(prepareIndex).prepare() && AOB.time() - sounds.get(prepareIndex).timeOfFirstInitializationAttempt <= 5)
				return true;
			
			prepareIndex++;
			if(AOB.time() - time > 1/30.0) return true;
		}
		return false;
	}
	
	static void unloadAll() {
		if(AOB.logTrace()) AOB.logTrace("Sound Manager unloadAll()");
		
		ArrayList<AOBSound> sounds = singleton().sounds;
		for(int i=0;i<sounds.size();i++) 
			sounds.get(i).unload();
		sounds.clear();
		singleton().prepareIndex = singleton().initializeIndex = 0;
		// Cleared as well, so sounds loaded afterwards can play at once.
		isSystemPaused = false;
	}
	
	/**
	 * A sound with two back ends: mediaPlayer is set for music, otherwise soundPoolId names the
	 * pool slot and streamId the last stream started from it.
	 */
	class AOBSound implements MediaPlayer.OnErrorListener {
		String filepath, filename;
		boolean isMusic, isPrepared, error, repeats, systemPaused;
		MediaPlayer mediaPlayer;
		int soundPoolId, streamId;
		double timeOfFirstInitializationAttempt;
		
		AOBSound(String filename, boolean isMusic) {
			this.filename = filename;
			this.filepath = findFile(filename);
			this.isMusic = isMusic;
			// With apkAssets set, every sound uses MediaPlayer whatever the caller asked for.
			if(AOB.apkAssets != null)
				this.isMusic = true;
			sounds.add(this);
		}

		String findFile(String filename) {
			AOBPresentation p = AOB.currentPresentation;
			// Resolved through the current presentation, so AOB.currentPresentation must be set
			// before any sound is created.
			return p.getFilepath(filename);
		}
		
		double currentTime() {
			// MediaPlayer reports milliseconds; pool-backed sounds have no position and report 0.
			if(mediaPlayer != null) return mediaPlayer.getCurrentPosition();
			return 0;
		}
		
		double duration() {
			if(mediaPlayer != null) return mediaPlayer.getDuration();
			// Pool-backed sounds report 1, a non-zero duration.
			return 1;
		}
		
		boolean error() {
			// True when neither back end holds the sound, as after initialize gave up or a pool
			// load threw.
			return mediaPlayer == null && soundPoolId == -1;
		}
		
		boolean initialize() {
			// A time of 0 means no attempt yet; past 5 seconds the sound is marked failed, flags
			// the data as possibly missing for the session monitor to refresh the playlist, and
			// returns true so the queue moves on.
			if(timeOfFirstInitializationAttempt == 0) timeOfFirstInitializationAttempt = AOB.time();
			else if((AOB.time() - timeOfFirstInitializationAttempt) > 5) {
                AOB.logError("Failed to load sound " + filepath);
                AOB.isPossiblyMissingData = true;
                soundPoolId = -1;
                if(mediaPlayer != null) mediaPlayer.release();
                mediaPlayer = null;
                return true;
            }
            
			try {
				soundPoolId = -1;
				if(mediaPlayer != null) mediaPlayer.release();
				mediaPlayer = null;
				repeats = false;
				
				// Music gets only an empty player with its error listener here; prepare() sets its
				// data source.
				if(isMusic) {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnErrorListener(this);
				} else 
					soundPoolId = soundPool.load(filepath, 1);

				error = false;
				return true;
			} catch (RuntimeException e) { return false; } 
		}		
		
		boolean isPlaying() {
			if(mediaPlayer != null) return mediaPlayer.isPlaying();
			// Pool streams cannot be queried, so a started stream counts as playing only while it
			// loops.
			return streamId != 0 ? repeats : false;
		}
		@Override 
		public boolean onError(MediaPlayer mp, int what, int extra) {
			error = true;
			// Returning false lets MediaPlayer go on to its completion listener, per the
			// MediaPlayer contract; the error is only recorded here.
			return false;
		}

		void onSystemPause() {
			// Pool-backed sounds (no player) are always paused and marked, since whether their
			// stream is playing cannot be told.
			if(isPlaying() || mediaPlayer == null) {
				pause();
				systemPaused = true;
			}
		}

		void onSystemResume() {
			if(systemPaused) {
				systemPaused = false;
				// Music restarts through play(), which goes ahead because isSystemPaused was
				// already cleared; pool streams resume where they paused.
				if(mediaPlayer != null) play();
				else soundPool.resume(streamId);
			}
		}

		void pause() {
			if(mediaPlayer != null) {
				if(mediaPlayer.isPlaying())
					mediaPlayer.pause();
			} else 
				soundPool.pause(streamId);

		}

		void play() {
			if(isSystemPaused) {
				systemPaused = true;
				return;
			}
			
			if(mediaPlayer != null) { 
				mediaPlayer.start();
				// A start() that leaves the player not playing counts as a failure, and the player
				// is rebuilt and prepared once more before a second start.
				if(!mediaPlayer.isPlaying()) {
					error = true;
					initialize(); // Try again
					// The fresh player needs its data source and prepare before it can start.
					isPrepared = false;
					if(mediaPlayer != null && prepare())
						mediaPlayer.start();
					// TODO: delete this sound and queue one that will be repaired before playing next time.
				}
				
			} else if(soundPoolId >= 0) 
				if(repeats)
					streamId = soundPool.play(soundPoolId, 1, 1, 0, -1, 1);
				else 
					streamId = soundPool.play(soundPoolId, 1, 1, 0, 0, 1);
		}
		
		// Prepare = Read header info, find beginning of sound data, etc.
		// This lazy loading of sounds taxes app less.
		boolean prepare() {
			if(isPrepared) 
				return true;
			if(isMusic) {
				try {
					// reset returns the player to idle so setDataSource is allowed after an
					// earlier failed attempt.
					mediaPlayer.reset();
					mediaPlayer.setDataSource(filepath);
					mediaPlayer.prepare();
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					isPrepared = true;
				} catch(Exception e) {
					// isPrepared stays false, so prepareAnotherSound retries until the 5-second
					// limit.
					AOB.logError("Error initializing mediaPlayer: " + e.toString());
				}
		    } else { // Play silently and then stop to prep the stream.
				// Zero volume, no loop; a stream id of 0 means the pool could not play the sample
				// yet, so the sound stays unprepared and is retried.
				int id = soundPool.play(soundPoolId, 0, 0, 1, 0, 1);
				if(id>0) {
					soundPool.stop(id);
					isPrepared=true;
				}
		    }
			
			return isPrepared;
		}
		
		void setCurrentTime(int currentTime) {
			if(mediaPlayer != null)
				mediaPlayer.seekTo(currentTime);
			else if(soundPoolId >= 0)
				soundPool.pause(streamId);
		}

		void setRepeats(boolean repeats) {
			if(mediaPlayer != null) 
				mediaPlayer.setLooping(repeats);
			else this.repeats = repeats;
		}			

		void setVolume(double volume) {
			// Pool-backed sounds keep their volume.
			if(mediaPlayer != null) mediaPlayer.setVolume((float)volume, (float)volume);
		}

		void stop() {
			if(mediaPlayer != null) {
				if(mediaPlayer.isPlaying())
					mediaPlayer.pause();
				// Rewinds, also after a pause, so the next play begins from the start.
				if(isPrepared)
					mediaPlayer.seekTo(0);
			}
			else soundPool.stop(streamId);
		}
		
		void unload() {
			if(isMusic) {
				if(mediaPlayer != null) mediaPlayer.release();
			}
			else if(soundPoolId >= 0) soundPool.unload(soundPoolId);
		}
	}
}
