/*
 * Plays audio files through one shared MediaPlayer and can raise the music stream volume before
 * speaking. Each playFile call stops any playback in progress, loads the new source and prepares
 * it synchronously. A completion listener then returns the player to idle, ready for the next
 * source.
 */
package cn.vellara.driverapp.tts;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import cn.vellara.driverapp.common.Constants;
import cn.vellara.driverapp.utils.DLog;

import java.io.File;

public class SoundManager {
    private Context mContext;
    private static SoundManager instance;
    private MediaPlayer mPlayer = null;

    private SoundManager() {
        mPlayer = new MediaPlayer();
    }

    /**
     * Only the context from the first call is kept; contexts passed to later calls are ignored.
     */
    public static synchronized SoundManager getInstance(Context context) {
        if(instance == null) {
            instance = new SoundManager();
            instance.mContext = context;
        }
        return instance;
    }

    public void playFile(File file) {
        playFile(file.getAbsolutePath());
    }

    public void playFile(String path) {
        try
        {
            // A playing player is stopped and reset so that setDataSource can be called on it.
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
                mPlayer.reset();
            }

            mPlayer.setDataSource(path);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.prepare();
            // Resetting when playback ends puts the player back in the idle state, which the next
            // setDataSource needs.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    try
                    {
                        if (null != mPlayer) {
                            mPlayer.stop();
                            mPlayer.reset();
                        }
                    }
                    catch (Exception e)
                    {
                        DLog.e(e.toString());
                    }
                }
            });
            mPlayer.start();
        }
        catch (Exception e)
        {
            DLog.e(e.toString());
            // A failure at any step resets the player, so the next call starts from idle again.
            mPlayer.reset();
        }
    }

    public void checkSpeekVolume() {

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mPlayer.setVolume(1f,1f);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int lastVolume= audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (Constants.isDebug) {
            // With max volume 15, debug builds always set the stream to 15/2 = 7.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume/2, 0);
        } else {
            // With max volume 15, the threshold is 15/2+1 = 8, so a level of 7 or lower is raised
            // to 45/4 = 11; higher levels are left as they are.
            if((lastVolume) < (maxVolume/2 + 1)) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (maxVolume * 3) / 4, 0);
            }
        }

    }
}
