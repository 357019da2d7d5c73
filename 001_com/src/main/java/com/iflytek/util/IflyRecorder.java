/*
 * One shared recorder that captures audio with AudioRecord on a background thread and passes each
 * read buffer to a listener. initRecoder must succeed before startRecoder; it sizes one reused
 * buffer to the platform minimum. m_bRun is volatile so the value written by stopRecorder reaches
 * the loop in run().
 */
package com.iflytek.util;

import android.media.AudioRecord;

/**
 * 所有录音的实现类
 * 
 */
public class IflyRecorder implements Runnable
{
    private AudioRecord m_recorder = null;

    private int m_Inbytes;

    private byte[] m_Buf;

    private volatile boolean m_bRun;

    private static IflyRecorder m_Inst = null;

    private IflyRecorderListener m_Listener;

    public static IflyRecorder getInstance()
    {
        if (m_Inst == null)
        {
            m_Inst = new IflyRecorder();
            m_Inst.m_bRun = false;
        }

        return m_Inst;
    }

    /**
     * Returns ERROR_BAD_VALUE for unsupported parameters, -1 if a recorder already exists, so only
     * the first successful init takes effect, and 0 otherwise.
     */
    public int initRecoder(int nSampleRateInHz, int nChannels,
            int nAudioFormat, int nAudioSource)
    {
        m_Inbytes = AudioRecord.getMinBufferSize(nSampleRateInHz, nChannels,
                nAudioFormat);
        if (AudioRecord.ERROR_BAD_VALUE == m_Inbytes)
            return AudioRecord.ERROR_BAD_VALUE;

        if (m_recorder != null)
            return -1;

        m_Buf = new byte[m_Inbytes];
        m_recorder = new AudioRecord(nAudioSource, nSampleRateInHz, nChannels,
                nAudioFormat, m_Inbytes);

        return 0;
    }

    public void startRecoder(IflyRecorderListener listener)
    {
        this.m_Listener = listener;
        // A second start while running only replaces the listener.
        if (m_bRun)
            return;
        m_bRun = true;
        m_recorder.startRecording();
        new Thread(this).start();
    }

    public boolean isRun()
    {
        return m_bRun;
    }

    public void stopRecorder()
    {
        // 停止录音
        m_recorder.stop();
        m_bRun = false;
    }

    public void run()
    {
        int read = 0;
        while (m_bRun)
        {
            read = m_recorder.read(m_Buf, 0, m_Inbytes);
            // The same array is passed on every read and overwritten by the next one; read can be
            // a negative AudioRecord error code.
            m_Listener.OnReceiveBytes(m_Buf, read);
        }
    }
}
