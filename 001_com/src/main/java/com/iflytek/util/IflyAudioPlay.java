/*
 * Plays 16 kHz mono 16-bit PCM through one static AudioTrack. InitAudioPlay must run first,
 * because it creates the track and stores the activity that setVolume needs. PlayData, PlayStream
 * and PlayFile each stop any running playback and wait for it, load the whole clip into the static
 * AudioData and bufferSize, then start a thread running run(). run() writes the clip in small
 * blocks, reports positions to the listener, posts PLAY_OVER to mHandler and notifies the waiting
 * caller. The static bRun flag is the only stop signal: Stop clears it and the play loop checks it
 * after each block.
 */
package com.iflytek.util;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class IflyAudioPlay implements Runnable
{
    private static final String TAG = "IflyAudioPlay";
    
    public static String DIR_PCMFILE;

    private static int mStreamType = AudioManager.STREAM_MUSIC;
    private static int mSampleRate = 16000;// 采样率
    private static int mBuffSize = 8000;   // 大小
    /**
     * 2 * 160 = 320 bytes per write, which is 160 16-bit samples, or 10 ms of audio at 16000 Hz.
     */
    private static int m_OneSampleBytes = 2 * 160;// 每块传入播放的buff
    private static AudioTrack m_AudioTrack;
    private static byte AudioData[];
    private static int bufferSize = 0;
    private static boolean bRun = false;
    private static IflyAudioPlay m_Inst = null;

    /**
     * The what code of the message that run() posts to mHandler when a clip ends.
     */
    public static final int PLAY_OVER = 1245958;

    /**
     * 播放声音接口回调
     */
    private IflyAudioPlayListener m_Listener = null;
    private Thread m_playThread;
    private Activity m_homeActivity;

    public static IflyAudioPlay getInstance()
    {
        if (m_Inst == null)
        {
            m_Inst = new IflyAudioPlay();
        }
        return m_Inst;
    }

    public void setAudioPlalyListener(IflyAudioPlayListener l)
    {
        this.m_Listener = l;
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that first initializes
     * this class; every what value, PLAY_OVER included, falls to the default case.
     */
    public static Handler mHandler = new Handler()
                                   {
                                       public void handleMessage(
                                               android.os.Message msg)
                                       {

                                           switch (msg.what)
                                           {

                                               default:
                                                   break;
                                           }
                                       }
                                   };

    /**
     * Only clears the flag; the play thread sees it after its current block write, so playback
     * stops within about one 320-byte block.
     */
    public void Stop()
    {
        bRun = false;
    }

    /**
     * Returns 0 once the track exists; the 8000 default of mBuffSize is replaced by four times the
     * platform minimum, so a minimum of 1280 bytes gives a 5120-byte track buffer.
     */
    public int InitAudioPlay(Activity activity)
    {
        m_homeActivity = activity;
        int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;        
        int ret = -1;
        this.mBuffSize = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
        Log.i(TAG, "InitAudioPlay::getMinBufferSize: " + mBuffSize);
        
        mBuffSize = mBuffSize*4;
        
        m_AudioTrack = new AudioTrack( mStreamType, mSampleRate,channelConfig, audioFormat,
                mBuffSize, AudioTrack.MODE_STREAM);

        if (m_AudioTrack != null)
        {
            // Track gain is set to full on both sides; the audible level is then controlled per
            // stream through setVolume.
            m_AudioTrack.setStereoVolume(1.0f, 1.0f);
            Log.d(TAG, "  AudioTrack create ok ");
            return 0;
        }
        else
        {
            Log.d(TAG, "  AudioTrack create error ");
        }

        return ret;
    }

    /**
     * rate is a fraction of the stream's maximum, truncated to int: with a maximum of 15, rate 0.5
     * gives 7.
     */
    public void setVolume(float rate)
    {
        AudioManager am = (AudioManager) m_homeActivity
                .getSystemService(Activity.AUDIO_SERVICE);
        int maxVolume = am.getStreamMaxVolume(mStreamType);
        am.setStreamVolume(mStreamType, (int) (maxVolume * rate),
                AudioManager.FLAG_PLAY_SOUND);
    }

    /** A playback still running is stopped and waited for first. */
    private void stopAndWait()
    {
        if (IsRun())
        {
            Stop();
            try
            {
                // wait() needs this object's monitor, which each caller holds because all of them
                // are synchronized; it releases the monitor so run() can enter its synchronized
                // block and notify.
                this.wait();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The caller's array is kept by reference, not copied, so it must not change while playing,
     * and bufsize must not exceed data.length.
     */
    public synchronized void PlayData(byte[] data, int bufsize)
    {
        stopAndWait();
        // Set before the thread starts so that IsRun is true at once and a following Play call
        // waits for this clip.
        bRun = true;

        bufferSize = bufsize;
        AudioData = data;
        m_playThread = new Thread(this);
        m_playThread.start();
        Log.d(TAG, " ----------> PlayData ok");
    }

    public synchronized void PlayStream(InputStream fp)
    {
        stopAndWait();
        bRun = true;

        try
        {
            // Rewinds to the mark or start so the whole stream is read; a stream without reset
            // support throws IOException, which lands in the catch below.
            fp.reset();
            bufferSize = fp.available();
            AudioData = new byte[bufferSize];

            fp.read(AudioData);
            new Thread(this).start();
            Log.d(TAG, " ----------> PlayStream ok");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Cleared so that the next Play call does not wait for a thread that never started.
            bRun = false;
            Log.d(TAG, " ----------> PlayStream  Exception :" + ex.toString());
        }
    }

    public synchronized int PlayFile(String strfileName)
    {
        File fileinfo = new File(strfileName);
        FileInputStream fp = null;

        stopAndWait();

        // The stop happens before this check, so a missing file still ends current playback and
        // returns -1; a read failure below is only logged and still returns 0.
        if (!fileinfo.exists())
        {
            return -1;
        }

        // 重新开启线程播放
        try
        {
            fp = new FileInputStream(fileinfo);
            bufferSize = fp.available();
            AudioData = new byte[bufferSize];
            fp.read(AudioData);
            fp.close();

            m_playThread = new Thread(this);
            bRun = true;
            m_playThread.start();

            Log.d(TAG, " ----------> PlayFile  start thread ok!");

        }
        catch (Exception ex)
        {
            Log.d(TAG, " ----------> PlayFile  start thread error!");
        }

        return 0;
    }

    public boolean IsRun()
    {
        return bRun;
    }

    public void run()
    {
        // If the track is already playing, this thread exits at once without writing.
        if( m_AudioTrack!=null && m_AudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
        {
            Log.d(TAG, " ----------> Play Thread is running");
            return;
        }
        
        Log.d(TAG, " ----------> Play Thread start");

        m_AudioTrack.play();
        int i = 0;
        for (; i < bufferSize - m_OneSampleBytes; i += m_OneSampleBytes)
        {
            // The listener receives the byte offset of the block about to be written.
            if (m_Listener != null)
                m_Listener.onCurPlayPos(i);
            
            m_AudioTrack.write(AudioData, i, m_OneSampleBytes);
            if (!bRun)
                i = bufferSize;
        }

        m_AudioTrack.write(AudioData, i, bufferSize-i);   // 最后的一次传入

        m_AudioTrack.stop();
        bRun = false;

        Message msg = mHandler.obtainMessage(PLAY_OVER);
        mHandler.sendMessageDelayed(msg, 0);
        Log.d(TAG, " ----------> Play Thread over");

        // notify() needs the monitor; it wakes a Play call blocked in stopAndWait.
        synchronized (this)
        {
            this.notify();
        }
        return;
    }
}
