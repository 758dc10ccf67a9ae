package meldatro.link;

/**
 * Stores CLMessage objects in a ring buffer
 *
 */
public class CLMessageBuffer
{
    static final int DEFAULT_BUF_LEN = 50;  //default number cells in buffer
    CLMessage[] remoteBuf;                 //remote message buffer cells
    int remoteBufReadPtr;                 //remote message buffer read index (where to read next)
    int remoteBufWritePtr;               //remote message buffer write index (where to write next)
    int remoteBufLen;                   //number of cells in use
    int REMOTE_BUF_LEN;

    /**
     * Capacity is fixed here. When the buffer is full, push rejects the new message and keeps the
     * queued ones. With 0 cells every push fails and every pop returns null.
     */
    public CLMessageBuffer(int cellCount)
    {
        REMOTE_BUF_LEN = cellCount;
        remoteBuf = new CLMessage[cellCount];
    }

    public CLMessageBuffer()
    {
        this(DEFAULT_BUF_LEN);
    }

    public synchronized void remoteBufClear()
    {
        remoteBufReadPtr = 0;
        remoteBufWritePtr = 0;
        remoteBufLen = 0;
        // Wakes any thread waiting on this buffer. Stored cells are not nulled.
        this.notifyAll();
    }

    public synchronized int remoteBufAvailable()
    {
        return remoteBufLen;
    }

    /**
     * Remove the oldest message from the buffer cell array
     *
     * @return CLMessage in the buffer (null if no message is stored)
     */
    public synchronized CLMessage remoteBufPop()
    {
        CLMessage result;

        // Is data available?
        if (remoteBufLen == 0)
            return null;

        // Get oldest data
        result = remoteBuf[remoteBufReadPtr];
        // The popped cell is not cleared, so the buffer keeps a reference to the message until
        // that cell is overwritten.
        remoteBufLen--;
        remoteBufReadPtr++;
        if (remoteBufReadPtr == REMOTE_BUF_LEN) // readPtr beyond buffer size?
            remoteBufReadPtr = 0;           // Reset readPtr

        // Notify anyone waiting on remoteBuf
        this.notifyAll();

        return result;
    }

    /**
     * Put a CLMessage in the buffer cell array (ring buffer).
     *
     * @param codedMessage CLMessage to store in the buffer.
     * @return false in case of buffer overflow (data not stored),
     *         true otherwise
     */
    public synchronized boolean remoteBufPush(CLMessage codedMessage)
    {
        // Test if Buffer is full
        if (remoteBufLen == REMOTE_BUF_LEN)
        {
            // Drop data
            return false;
        }

        // Put data to the write pointer position
        remoteBuf[remoteBufWritePtr] = codedMessage;
        remoteBufLen++;

        remoteBufWritePtr++;
        // Wraps like the read index. e.g. with 3 cells, the fourth push lands in cell 0 once a pop
        // has freed a cell.
        if (remoteBufWritePtr == REMOTE_BUF_LEN)
            remoteBufWritePtr = 0;

        // Notify anyone waiting on remoteBuf
        this.notifyAll();

        return true;
    }

}
