/*
 * A fixed-capacity circular byte queue held in one array. Push and PushData append at end, while
 * PopDataArr and PopDataArrOut remove from head, wrapping at m_bufSize. Because head == end for
 * both an empty and a full queue, the full flag tells the two apart. The pop methods do not check
 * how much is stored, so callers must read Size() first.
 */
package com.iflytek.util;

/**
 * 
 * 缓冲区管理
 * 
 */
public class IflyBuf
{
    private byte data[];

    /**
     * Default capacity of 2,880,000 bytes; the sized constructor and SetBufSize replace it.
     */
    private int m_bufSize = 2880000;

    /**
     * Size() is (end - head + m_bufSize) % m_bufSize. For example, with capacity 10, head 8 and
     * end 3, Size() is 5.
     * A full buffer has end == head, and Size() is m_bufSize.
     */
    private int head, end; // 使用数组模拟循环队列，记录头指针和尾指针

    private boolean full; // 用来标识满状态

    public IflyBuf()
    {
        full = false;
        data = new byte[m_bufSize];

        head = end = 0;
    }

    public IflyBuf(int bufsize)
    {
        full = false;
        m_bufSize = bufsize;
        data = new byte[m_bufSize];

        head = end = 0;
    }

    /**
     * Allocates a new array, so any queued bytes are discarded.
     */
    public void SetBufSize(int bufsize)
    {
        full = false;

        m_bufSize = bufsize;
        data = new byte[m_bufSize];

        head = end = 0;
    }

    public synchronized void ClearBuf()
    {
        full = false;

        
        head = end = 0;
    }

    public int Size()
    {
        return full ? m_bufSize : ((end - head + m_bufSize) % (m_bufSize));
    }

    public int Push(byte value)
    {
        if (full) // 如果满了，就不能再放了
        {
            return -1;
        }

        data[end++] = value;// end指向队尾，添加元素,加了以后指向下一个数组位置
        // Catches end meeting head without a wrap, which happens when head > 0.
        if (end == head)
        {
            // end stays at head; full tells a full buffer from an empty one.
            full = true;
        }

        if (end >= m_bufSize) // end到了顶端了
        {
            end = 0;// 回到初始状态
            if (end == head)
            {
                full = true;
            }
        }

        return 0;
    }

    // 有数据就都写入buf 中
    public int PushData(byte[] in_data, int len)
    {
        int i;// buf 要写入的长度
        for (i = 0; i < len; i++)
        {
            if (Push(in_data[i]) == -1)
            {
                return -1;
            }
        }
        return 0;
    }

    // 弹出size个数量的字节，存到一个 data[]中
    public synchronized byte[] PopDataArr(int size)
    {
        // size must not exceed Size(); otherwise stale bytes are returned and head moves past end.
        byte[] getdata = new byte[size];
        for (int i = 0; i < size; i++)
        {
            getdata[i] = data[head++];
            if (head >= m_bufSize)
                head = 0;
        }

        full = false;
        return getdata;
    }
    
    //存入外部buf 存到一个 data[]中
    public synchronized int PopDataArrOut(byte[] getdata,int size)
    {
        if(getdata == null)
            return -1;
        for (int i = 0; i < size; i++)
        {
            getdata[i] = data[head++];
            if (head >= m_bufSize)
                head = 0;
        }

        full = false;
        return 0;
    }

    // 提取子串
    public int GetSubData(byte[] sub_data, int in_start, int in_end)
    {
        int data_len = 0;
        while (in_start != in_end)
        {
            sub_data[data_len++] = data[in_start];
            in_start = (in_start + 1) % m_bufSize;
        }

        return data_len;
    }

    // 读取的当前的位置
    public int GetCurPos()
    {
        return head;
    }

    public int GetBufSize()
    {
        return m_bufSize;
    }

    /**
     * Returns the internal array itself, so writes through it change the queued data.
     */
    public byte[] GetInBuf()
    {
        return this.data;
    }
}
