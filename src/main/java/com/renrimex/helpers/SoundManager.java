/*
 * Plays short sound effects through one SoundPool held by a process-wide singleton. Callers first
 * call init to build the pool, then loadSounds to register resources, and after that play, loop,
 * pause, resume or stop them by resource ID. Each loaded resource is kept as a Sound record
 * holding its pool sound ID and every stream ID started for it. Pause, resume and stop act on
 * those stream IDs. The on/off flag blocks only play, loop and resume; pause and stop run
 * regardless of it.
 */
package com.renrimex.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.widget.Toast;

import com.cms.helpers.CMSHelperFunctions;

import java.util.ArrayList;

public class SoundManager {
    /**
     * Created by the first getInstance call, which also fixes the context used for loading sounds
     * and for system services.
     */
    private static SoundManager soundManager;
    private Context context;
    private ArrayList<Sound> listOfSounds;
    private SoundPool mSoundPool;
    private AudioManager mAudioManager;
    /**
     * The left and right play volumes are set once, when the pool is built, and reused for every
     * stream.
     */
    private float curVolume, maxVolume, leftVolume, rightVolume;
    private boolean isSoundOn = true;

    private SoundManager(Context context) {
        this.context = context;
        listOfSounds = new ArrayList<>();
    }

    /**
     * Later calls ignore their context argument and return the existing instance.
     */
    public static SoundManager getInstance(Context context) {
        if (soundManager == null) {
            soundManager = new SoundManager(context);
        }
        return soundManager;
    }

    /**
     * inicijalizacija
     *
     * @param maxSounds broj zvukova potreban u jednom trenutku
     */
    public void init(int maxSounds) {
        buildSoundPool(maxSounds);
    }

    @TargetApi(21)
    private SoundPool buildSoundPool(int maxSounds) {
        if (mSoundPool == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                mSoundPool = new SoundPool.Builder()
                        .setMaxStreams(maxSounds)
                        .setAudioAttributes(attributes)
                        .build();

                // On API 21 and later, streams play at the pool's full level of 1.0 on both
                // channels.
                rightVolume = 1.0f;
                leftVolume = 1.0f;
            } else {
                mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Below API 21 the volume is the music stream's level at build time; for example,
                // 7 of 15 gives about 0.47 on both channels. Later volume changes are not picked
                // up.
                rightVolume = leftVolume = curVolume / maxVolume;
                mSoundPool = new SoundPool(maxSounds, AudioManager.STREAM_MUSIC, 0);
            }
            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool sound, int sampleId,
                                           int status) {
                }
            });
        }
        return mSoundPool;
    }

    /**
     * metoda koja uzima resID svakog zvučnog eventa potrebnog za učitavame
     *
     * @param resID resID zvučnog eventa
     */
    public void loadSounds(int... resID) {

        // init must have run first, because the pool is used directly. Resources already
        // registered are skipped, so each resID appears only once in the list.
        for (int i = 0; i < resID.length; i++) {
            if (isSoundLoaded(resID[i]))
                continue;
            soundManager.listOfSounds.add(new Sound(resID[i], soundManager.mSoundPool.load(soundManager.context, resID[i], 1)));
        }
    }

    public void setSoundState(boolean isOn) {
        isSoundOn = isOn;
    }


    public boolean isSoundOn() {
        return isSoundOn;
    }

    /**
     * A resID counts as loaded once it has a Sound record whose sound ID is not -1.
     */
    public boolean isSoundLoaded(int resID) {
        Sound sound = getSoundByResID(resID);
        if (sound != null && sound.soundID > -1)
            return true;
        return false;
    }

    /**
     * Always returns false, so any missing resID makes the calling method report failure. The
     * toast is shown only when CMSHelperFunctions.checkFromGooglePlay returns false, and it
     * includes the resource's string value.
     */
    private boolean soundNotLoaded(int resID) {
        if(!CMSHelperFunctions.checkFromGooglePlay(context)) {
            TypedValue mTypedValue = new TypedValue();
            context.getResources().getValue(resID, mTypedValue, true);
            Toast.makeText(context, Html.fromHtml("<big>Ton<br/>****<big>") + mTypedValue.string.toString() + Html.fromHtml("****<br><big><b>nije loadovan</b></big>"), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * metoda kojom se startuje učitani zvučni event
     *
     * @param resID resID zvučnog eventa koji se startuje
     */
    public boolean playSounds(int... resID) {
        // Returns true while sound is off, without playing anything.
        boolean result = true;
        if (!isSoundOn) {
            return result;
        }
        for (int i = 0; i < resID.length; i++) {
            if (isSoundLoaded(resID[i])) {
                Sound eventSound = getSoundByResID(resID[i]);
                // Each play adds a new stream ID, so repeated calls pile up streams that stop,
                // pause and resume all act on.
                eventSound.streamID.add(mSoundPool.play(eventSound.soundID, leftVolume, rightVolume, 1, 0, 1.0f));
            } else
                result = soundNotLoaded(resID[i]);
        }
        return result;
    }

    /**
     * metoda kojom se startuje učitani zvučni event koji se ponavlja
     *
     * @param resID resID zvučnog eventa koji se startuje
     */
    public boolean playSoundsWithLoop(int... resID) {
        boolean result = true;
        if (!isSoundOn) {
            return result;
        }
        for (int i = 0; i < resID.length; i++) {
            if (isSoundLoaded(resID[i])) {
                Sound eventSound = getSoundByResID(resID[i]);
                // A loop count of -1 repeats the sound until it is stopped.
                eventSound.streamID.add(mSoundPool.play(eventSound.soundID, leftVolume, rightVolume, 1, -1, 1.0f));
            } else
                result = soundNotLoaded(resID[i]);
        }
        return result;
    }

    /**
     * metoda kojom se startovani zvučni event zaustavlja
     *
     * @param resID resID zvučnog eventa koji se zaustavlja
     */
    public boolean stopSounds(int... resID) {
        boolean result = true;
        for (int i = 0; i < resID.length; i++) {
            if (isSoundLoaded(resID[i])) {
                Sound sound = getSoundByResID(resID[i]);
                // All streams started since the last stop are stopped and then forgotten; pause
                // and resume keep the list.
                for (int j = 0; j < sound.streamID.size(); j++) {
                    mSoundPool.stop(sound.streamID.get(j));
                }
                sound.streamID.clear();
            } else
                result = soundNotLoaded(resID[i]);
        }
        return result;
    }

    /**
     * metoda koja vraća zvučni event na osnovu resID-a
     *
     * @param resID resID zvučnog eventa koji se traži
     */
    private Sound getSoundByResID(int resID) {

        // Linear search that returns the first record with this resID, or null when none exists.
        if (soundManager.listOfSounds != null && soundManager.listOfSounds.size() > 0) {
            for (int i = 0; i < soundManager.listOfSounds.size(); i++) {
                if (soundManager.listOfSounds.get(i).resID == resID) {
                    return soundManager.listOfSounds.get(i);

                }
            }
        }
        return null;
    }

    /**
     * metoda kojom se jedan ili više zvučni event pauzira
     *
     * @param resID resID zvučnog eventa koji se pauzra
     */
    public boolean pauseSounds(int... resID) {
        boolean result = true;
        for (int i = 0; i < resID.length; i++) {
            if (isSoundLoaded(resID[i])) {
                Sound sound = getSoundByResID(resID[i]);
                for (int j = 0; j < sound.streamID.size(); j++) {
                    mSoundPool.pause(sound.streamID.get(j));
                }
            } else
                result = soundNotLoaded(resID[i]);
        }
        return result;
    }

    /**
     * metoda koja nastavlja puštanje pauziranog zvučnog eventa
     *
     * @param resID resID zvučnog eventa koji se nastavlja
     */
    public boolean resumeSounds(int... resID) {
        boolean result = true;
        // Resuming is skipped while sound is off, so streams paused earlier stay paused until
        // sound is switched on and resume is called again.
        if (!isSoundOn) {
            return result;
        }
        for (int i = 0; i < resID.length; i++) {
            if (isSoundLoaded(resID[i])) {
                Sound sound = getSoundByResID(resID[i]);
                for (int j = 0; j < sound.streamID.size(); j++) {
                    mSoundPool.resume(sound.streamID.get(j));
                }
            } else
                result = soundNotLoaded(resID[i]);
        }
        return result;
    }

    /**
     * One loaded resource: soundID is -1 unless set from the pool, and streamID collects every
     * stream started for the resource since its last stop.
     */
    class Sound {
        int resID;
        int soundID = -1;
        ArrayList<Integer> streamID;

        public Sound(int resID, int soundID) {
            this.resID = resID;
            this.soundID = soundID;
            streamID = new ArrayList<>();
        }
    }
}
