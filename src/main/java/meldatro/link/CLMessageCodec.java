package meldatro.link;

import meldatro.tools.ApplicationOutput;
import meldatro.tools.CRC16;
import meldatro.tools.IntRingBuffer;
import meldatro.tools.MainIO;

import java.io.IOException;

/**
 * Frame layout sent by frameData: payload bytes, command byte, CRC high, CRC low, then 0xFF 0xFE;
 * any 0xFF in the payload or CRC is sent twice. Receiving also accepts an unframed form (argument
 * bytes, 0xFF, command) until the first good framed message arrives.
 */
public class CLMessageCodec
{
    static final int CMD_CODE = 0xFF;        //  Escape code; doubled when it is part of the data
    static final int EOM_CODE = 0xFE;       //   After CMD code: end of frame message
    static final int DEFAULT_BUF_LEN = 100; //default number of cells in codec buffer
    static final int MESSAGE_BUFFER_LEN = 500;
    static final int CRC_INIT = 0xFFFF; //CRC16 container definition

    /**
     * Once a valid framed message sets this, it stays true for the life of the codec. reset() does
     * not clear it, so unframed messages are rejected from then on.
     */
    private boolean enforceFraming;
    private boolean eom;

    private int crc;
    private int len;

    private IntRingBuffer buffer;     //stores bytes after removal of starting CMD code
    private CLMessageBuffer messageBuffer;          // stores framed messages
    private IntRingBuffer checkBuffer;

    private boolean reentranceCheck = false;

    private boolean overrunFlag = false;

    int nesting = 0;
    int lastNesting = 0;


    /**
     * Resets the variables of the codec in order to prepare for the next message.
     */
    public void reset()
    {
        eom = false;
        crc = CRC_INIT;
        len = 0;
        overrunFlag = false;
    }

    /**
     * Creates a codec with buffer
     *
     * @param bufSize Size of encoded ring buffer
     */
    public CLMessageCodec(int bufSize)
    {
        buffer = new IntRingBuffer(bufSize);
        checkBuffer = new IntRingBuffer(DEFAULT_BUF_LEN); //This is used for recording the last DEFAULT_BUF_LEN to aid debug
        messageBuffer = new CLMessageBuffer(MESSAGE_BUFFER_LEN);
        reset();//Reset it now
        enforceFraming = false;
    }

    /**
     * Creates a codec with the default buffer size.
     */
    public CLMessageCodec()
    {
        this(DEFAULT_BUF_LEN);
    }

    public CLMessageBuffer getMessageBuffer(){
        return messageBuffer;
    }

    /**
     * Checks if new data has been received
     *
     * @return Number of messages available
     */
    public int available()
    {
        return messageBuffer.remoteBufAvailable();
    }

    // republished getMessage command:
    public CLMessage getMessage()
    {
        return messageBuffer.remoteBufPop();
    }

    /**
     * Processes a single data byte
     *
     * @param input Data byte/integer
     * @return true: An end-of-message was detected
     * @throws meldatro.link.CLExceptions.ValueOutOfRangeException
     *          The parameter is <0 or >255
     */
    public synchronized boolean dataIn(int input) throws CLExceptions.ValueOutOfRangeException
    {
        // The flag must be cleared on every exit, including the range-check throw, or the next
        // call reports a threading problem.
        if (reentranceCheck) MainIO.statusWriteLn("Codec threading problem.");
        reentranceCheck = true;
        boolean result = false;

        // Recorded before the range check, so out-of-range values also show in the debug dump.
        checkBuffer.forcePush(input); //recording the last DEFAULT_BUF_LEN to aid debug

        if ((input & 0xFF) != input)
        {
            reentranceCheck = false;
            throw (new CLExceptions()).new ValueOutOfRangeException();
        }

        //Is CMD_CODE received?
        if (!eom)
        {
            //waiting for CMD_CODE
            if (input == CMD_CODE)
            {
                //Does not write CMD_CODE into the buffer. waits for another CMD_CODE byte
                eom = true;
            } else
            {
                push(input);
            }
        } else
        {
            if (input == CMD_CODE)
            {
                //duplicate CMD_CODE detected (first was not a command following a previous command)
                eom = false;
                // An escaped data 0xFF is stored once, and counts once towards len and the CRC.
                push(input);  //write second CMD_CODE to the buffer
            } else
            {
                if (input == EOM_CODE) // process framed message
                {
                    // The CRC runs over everything stored, including the two received CRC bytes.
                    // The frame is accepted only when that running value ends at 0.
                    if (crc == 0)
                    {
                        if (!enforceFraming)
                        {
                            enforceFraming = true;
                            MainIO.statusWriteLn("Framing and CRC enforced.");
                        }
                        //end of framed message w/CRC detected

                        if ((len & 0x1) == 0)
                        {   //message will not be processed
                            // A valid stored length is always odd: two bytes per argument, one
                            // command byte, and two CRC bytes when framed. e.g. 2 args framed
                            // gives 4 + 1 + 2 = 7, so an even length is discarded.
                            MainIO.statusWriteLn("Received odd number of bytes.");
                            dumpDebugBuffer();
                            buffer.dump(len);
                        } else
                        { //process after calculating message length
                            try
                            {
                                pushCLMessage(len, true);
                                result = true;
                            } catch (CLExceptions.MissingDataException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        reset();
                    } else //CRC16 error
                    {
                        MainIO.statusWriteLn("Received message with CRC error.");
                        dumpDebugBuffer();
                        buffer.dump(len);
                        reset();
                    }
                } else
                { //end of raw message detected OR unframed message
                    if (enforceFraming)
                    {
                        if (input == BaseCom.CRC_ERROR_CMD)
                        { //Target is telling us about an in-message error (escCmd has read CRC error)
                            MainIO.statusWriteLn("Unframed message: Target reports CRC error.");
                        } else
                        {
                            MainIO.statusWriteLn("Received unframed message (rejected).");
                            dumpDebugBuffer();
                        }
                        // Bytes already stored for the rejected message are discarded so the next
                        // message starts at the buffer head.
                        buffer.dump(len);
                        len = 0;
                        reset();
                    } else
                    {
                        // In the unframed form, the byte after a single 0xFF is the command, and
                        // it ends the message.
                        push(input);
                        if ((len & 0x1) == 0)
                        {   //message will not be processed
                            MainIO.statusWriteLn("Received odd number of bytes.");
                            dumpDebugBuffer();
                            buffer.dump(len);
                        } else
                        { //process after calculating message length
                            try
                            {
                                pushCLMessage(len, false);
                                result = true;
                            } catch (CLExceptions.MissingDataException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        reset();
                    }
                }
            }
        }
        reentranceCheck = false;
        return result;
    }


    /**
     * Converts a message container into a framed byte sequence
     *
     * @param command message to convert
     * @return Integer array with an encoded message
     * @throws meldatro.link.CLExceptions.ValueOutOfRangeException
     *          If the result is invalid (parameters >255 or <0)
     * @throws meldatro.link.CLExceptions.BufferOverflowException
     */
    public static int[] encodeMessage(CLMessage command)
            throws CLExceptions.ValueOutOfRangeException, CLExceptions.BufferOverflowException
    {

        //itemise the payload bytes
        int[] payload = command.getArgs();
        // Each int argument becomes two bytes, high byte first: 0x1234 becomes 0x12, 0x34. Values
        // above 0xFFFF or below 0 produce an out-of-range byte, so frameData throws
        // ValueOutOfRangeException.
        int[] dataBuffer = new int[2 * payload.length];
        for (int n = 0; n < command.getArgs().length; n++)
        {
            dataBuffer[n * 2] = payload[n] / 256;
            dataBuffer[n * 2 + 1] = payload[n] % 256;
        }
        //add framing to byte array
        return frameData(dataBuffer, command.getCmd());
    }


    /**
     * Generate an array of bytes that is to be placed on the link for an arbitrary payload
     * byte array.
     *
     * @param payload : integer array of bytes that composes the data payload for a registered command.
     * @return an array of integers (bytes) that can be fed straight into the serial port.
     * @throws meldatro.link.CLExceptions.ValueOutOfRangeException
     *          if the payload elements are outside of the byte range (0-255).
     */
    public static int[] frameData(int[] payload, int command) throws CLExceptions.ValueOutOfRangeException
    {
        int ffCount;    // count the FF bytes in the message - these need to be double escaped.
        int crc;
        int index;

        //First, check validity of the passed parameters
        if ((command & 0xFF) != command)
            throw (new CLExceptions()).new ValueOutOfRangeException();

        //compute the CRC16 for the data payload
        crc = CRC_INIT;
        ffCount = 0;
        for (int n = 0; n < payload.length; n++)
        {
            if ((payload[n] & 0xFF) != payload[n])
                throw (new CLExceptions()).new ValueOutOfRangeException();
            if (payload[n] == 0xFF) ffCount++;
            crc = CRC16.updateByte(payload[n], crc);
        }
        // The command is added to the CRC after the payload, matching the order in which the
        // receiver stores the bytes.
        crc = CRC16.updateByte(command, crc);
        int crcHi = (crc >> 8) & 0xFF;
        if (crcHi == 0xFF) ffCount++;
        int crcLow = (crc) & 0xFF;
        if (crcLow == 0xFF) ffCount++;

        //Build the data payload array, 0xFF characters need to be doubled (the second is ignored by escape code
        int[] dataBuffer = new int[payload.length + 5 + ffCount];
        // Size is payload + 5 (command, two CRC bytes, 0xFF, 0xFE) + one per escaped 0xFF. e.g.
        // payload {0x11, 0xFF} gives at least 2 + 5 + 1 = 8.
        index = 0;

        for (int n = 0; n < payload.length; n++)
        {
            dataBuffer[index] = payload[n];
            if (dataBuffer[index] == 0xFF)
            {
                index++;
                dataBuffer[index] = CMD_CODE;
            }
            index++;
        }
        dataBuffer[index] = command;
        index++;
        dataBuffer[index] = crcHi;

        if (dataBuffer[index] == 0xFF)  //deal with 0xFF escape code
        {
            index++;
            dataBuffer[index] = CMD_CODE;
        }
        index++;
        dataBuffer[index] = crcLow;
        if (dataBuffer[index] == 0xFF)  //deal with 0xFF escape code
        {
            index++;
            dataBuffer[index] = CMD_CODE;
        }
        index++;
        dataBuffer[index] = CMD_CODE;
        index++;
        dataBuffer[index] = EOM_CODE;
        return dataBuffer;
    }


    /**
     * Puts a message into the input buffer (call from input parser)
     *
     * @param msgLen   : input messages len
     * @param framedMsg : true if the message carries two trailing CRC bytes
     * @throws meldatro.link.CLExceptions.MissingDataException
     *          If the message length is odd
     */
    private void pushCLMessage(int msgLen, boolean framedMsg) throws CLExceptions.MissingDataException
    {
        try
        {
            // e.g. a framed message with len 7 gives 7 - 1 - 2 = 4 bytes, i.e. two arguments.
            int payloadLen = msgLen - 1;     //Remove CMD code from length
            if (framedMsg)
            {
                payloadLen = payloadLen - 2;  //Remove CRC bytes from length
            }
            if ((payloadLen & 0x1) != 0)
            {
                buffer.dump(msgLen);    //purge data from buffer
                throw (new CLExceptions()).new MissingDataException();
            }
            payloadLen = payloadLen / 2; // This completely ignores any potential non-byte sequence
            // (as remoteMessage items need to be int's).
            int[] msgData = new int[payloadLen];
            for (int i = 0; i < msgData.length; i++)
            {
                // Pop order must mirror encodeMessage: high byte then low byte per argument, then
                // the command, then the CRC.
                msgData[i] = buffer.pop();
                msgData[i] = msgData[i] * 256;
                msgData[i] += buffer.pop();
            }
            int msgCmd = buffer.pop();

            if (framedMsg)
            {
                buffer.dump(2);  //purge CRC from buffer
            }

	        //Store remote message data in the class buffer
	        if (!messageBuffer.remoteBufPush(new CLMessage(msgData, msgCmd)))
            {
		        // The decoded message is dropped here, but dataIn still returns true for it.
		        MainIO.statusWriteLn("CLMessage buffer overflow.");
	        }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // Called only from the synchronized dataIn, which holds the monitor that notifyAll
        // requires.
        this.notifyAll();
    }

    /**
     * puts a byte into the input buffer and updates the CRC variable.
     * Called from CLMessageCodec Class, i.e. dataIn() Method
     *
     * @param dataIn : data value to write into buffer
     */
    private void push(int dataIn)
    {
        // When the ring buffer is full, the byte is lost without updating crc or len, so the
        // message later fails the CRC or length check. The warning prints once per run of lost
        // bytes.
        if (buffer.push(dataIn))
        {
            crc = CRC16.updateByte(dataIn, crc); //calculate the CRC
            len++;
            overrunFlag = false;
        } else
        {
            if (!overrunFlag)
            {
                MainIO.statusWriteLn("Codec buffer overflow.");
                overrunFlag = true;
            }
        }
    }

    private void dumpDebugBuffer()
    {
        int cnt = 0;
        ApplicationOutput.println("Buffer dump:");
        try
        {
            // Draining pops the history, so each dump shows only the bytes received since the
            // previous dump.
            while (checkBuffer.available() > 0)
            {
                int value = checkBuffer.pop();
                // Each line holds 11 values: ten ending in ';' and an eleventh that ends the line.
                if (cnt < 10)
                {
                    cnt++;
                    ApplicationOutput.print(Integer.toHexString(value) + ";");
                } else
                {
                    cnt = 0;
                    ApplicationOutput.println(Integer.toHexString(value));
                }
            }
        } catch (IOException e)
        {
            ;
        }
        ApplicationOutput.println("-- end dump");
    }

    // ======================================================================================================
    // test and debug code below this line:
    // ======================================================================================================

    private static void printHexArray(int[] data)
    {
        for (int i = 0; i < data.length - 1; i++)
        {
            System.out.print("0x" + Integer.toHexString(data[i]) + ";");
        }
        if (data.length != 0)
        {
            System.out.println("0x" + Integer.toHexString(data[data.length - 1]));
        }
    }

    private static void feedMessage(CLMessageCodec cmc, int[] message)
    {
        printHexArray(message);
        try
        {
            for (int i = 0; i < message.length; i++)
            {
                if (cmc.dataIn(message[i]))
                {
                    System.out.println("** End of message detected: " + i);
                }
            }
        } catch (CLExceptions.ValueOutOfRangeException e)
        {
            e.printStackTrace();
        }
    }

    public synchronized void inputParser(int value)
    {
        // Test helper: prints the nesting depth whenever it changes, to show whether calls from
        // TestThread overlap.
        if (lastNesting != nesting)
        {
            lastNesting = nesting;
            System.out.println("Nesting: " + nesting);
        }
        nesting++;
        for (int i = 0; i < 10; i++)
        {
            System.out.print(value);
            Thread.yield();
        }
        System.out.println();
        nesting--;
    }

    public void test2(){
        System.out.println("Test2");
        TestThread tt0 = new TestThread(0);
        tt0.start();
        TestThread tt1 = new TestThread(1);
        tt1.start();
    }

    public static void test1()
    {
        try
        {
            CLMessageCodec cmc = new CLMessageCodec();

            int cmd = 0x12;
            int[] payload = {0x11, CMD_CODE};
            // Unframed message: 0x11, an escaped 0xFF, then 0xFF and the command. This stores len
            // 3 and yields one argument, 0x11FF. The second feed is rejected because message1 has
            // by then enforced framing.
            int[] endCmd = {0x11, CMD_CODE, CMD_CODE, CMD_CODE, cmd};
            int[] message1 = frameData(payload, cmd);
            int[] message2 = frameData(payload, cmd);
            // A 3-byte payload stores 3 + 1 + 2 = 6 bytes, an even length, so this frame is
            // discarded.
            int[] message1b = frameData(new int[]{0x11, CMD_CODE, cmd}, cmd);
            // Corrupting the first byte, kept within 0..255, makes message2 fail its CRC check.
            message2[0]++;
            if (message2[0] > 255) message2[0] -= 255;

            feedMessage(cmc, endCmd);
            feedMessage(cmc, message1);
            feedMessage(cmc, message2);
            feedMessage(cmc, endCmd);
            feedMessage(cmc, message1);
            feedMessage(cmc, message1b);

            while (cmc.available() > 0)
            {
                System.out.println("Message in Buffer: " + cmc.getMessage().toString());
            }

        } catch (CLExceptions.ValueOutOfRangeException e)
        {
            e.printStackTrace();
        }
    }

    public static void main(String[] args)
    {
        try
        {
            // A message with no arguments encodes to five bytes (0x01, two CRC bytes, 0xFF, 0xFE),
            // plus one for each CRC byte equal to 0xFF.
            int[] data = encodeMessage(new CLMessage(0, 0x01));
            for (int i = 0; i < data.length; i++)
            {
                System.out.println(Integer.toHexString(data[i]));
            }
        } catch (CLExceptions.ValueOutOfRangeException e)
        {
            e.printStackTrace();
        } catch (CLExceptions.BufferOverflowException e)
        {
            e.printStackTrace();
        }
    }

    class TestThread extends Thread
    {

        int thread;

        public TestThread(int x)
        {
            thread = x;
        }

        @Override
        public void run()
        {
            for (int i = 0; i < 10; i++)
            {
                System.out.println("Thread: " + thread);
                inputParser(thread);
                Thread.yield();
            }
        }
    }
}
