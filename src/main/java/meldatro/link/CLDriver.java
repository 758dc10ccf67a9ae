/*
 * Links a byte-level protocol parser to a target through either a local serial port or a TCP
 * socket, decided by whether the address passed to open contains a colon. open picks the
 * transport, sets the shared serviceAvailable flag and streams, and for sockets starts
 * SocketReceiveThread, which polls the input stream and feeds each byte to the subclass's
 * inputParser. Serial bytes reach the same parser through serialPortInputParser. Outgoing bytes go
 * one at a time through write, and close stops the receive thread before releasing the port or
 * socket and the optional debug log.
 */
package meldatro.link;

import meldatro.tools.ApplicationOutput;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

@Deprecated
public abstract class CLDriver implements SerialPortClient
{

    /**
     * Forwards a received serial byte to the subclass parser, so serial and socket input are
     * parsed the same way.
     */
    public boolean serialPortInputParser(int dataIn)
    {
        return inputParser(dataIn);
    }

    /**
     * True when the address given to open has no colon; in that case host is used as the serial
     * port name.
     */
    private boolean isRS232Connection;

    private ManagedSerialPort serialPort;

    private String host;
    private int port;
    /**
     * Only set for socket connections; close checks it for null before closing it.
     */
    private Socket ccSocket = null;

    private SocketReceiveThread socketRxThread;

    boolean serviceAvailable;
    InputStream inputStream;
    OutputStream outputStream;
    /**
     * Stays null unless a file named commdebug.txt already exists when open runs, so debug output
     * is off by default.
     */
    FileWriter debugFile = null;

    static final int BAUD_RATE = 19200;
    /**
     * Gives a 10 ms wait before each serial byte; a 20-byte frame therefore takes at least 200 ms
     * to send.
     */
    static final int RS232_TX_PAUSE = 10; //10ms - delay before each tx byte

    public void debugprint(String debugString){
        if (debugFile != null) {
            try {
                debugFile.write(debugString);
                debugFile.flush();
            } catch (IOException e) {
                ApplicationOutput.println("Could not create debug file");
            }
        }
    }

    public void debugprintln(String debugString){
        debugprint(debugString.concat("\n"));

    }

    /**
     * Uses wait on this monitor as a timed sleep, which is why the method must be synchronized; an
     * interrupt just ends the wait early.
     */
    private synchronized void pause(long ms){
        try {
            this.wait(ms);
        } catch (InterruptedException e) {

        }
    }

    /**
     * Called once per received byte; returning false makes the socket receive thread stop draining
     * the stream until its next 5 ms poll.
     */
    public abstract boolean inputParser(int dataIn);

    public boolean open(String host)
    {
        int portToken = 0;
        int portCount;
        isRS232Connection = true;
        this.host = host;
        // Splits on colons. For example, "localhost:1234" gives two tokens, so it becomes a socket
        // to host "localhost", port 1234, while an address with no colon gives one token and stays
        // a serial port name.
        StringTokenizer tokens = new StringTokenizer(this.host, ":");
        portCount = tokens.countTokens();
        if (portCount > 1)
        { //open port on other machine
            isRS232Connection = false;
            this.host = "";
            // With "localhost:1234": portToken 0 < 2 adds "localhost", then portToken 1 is not
            // below the one remaining token, so the loop stops and the last token is left for the
            // port.
            while (portToken < tokens.countTokens()) //countTokens() shrinks as tokens are consumed
            {
                this.host = this.host.concat(tokens.nextToken());//concat pieces of host that have been separated by : char
                portToken++;
            }
            // A port that is not a number makes open return false before any port, socket or debug
            // file is touched.
            String portstring = tokens.nextToken(); //The portstring token is not included into host.

            try
            {
                port = Integer.parseInt(portstring);
            } catch (NumberFormatException e)
            {
                return false;
            }
        }
        if (isRS232Connection)
            System.out.println("Detected RS232");
        else
            System.out.println("Detected Socket, host:" + this.host + ", port:" + port);

        // Passing false to FileWriter truncates the existing debug file, so each open starts a
        // fresh log.
        try {
            File debugFileTest = new File("commdebug.txt");
            if (debugFileTest.exists()) {
                debugFile = new FileWriter("commdebug.txt", false);
            } else {
                debugFile = null;
            }
        } catch (IOException e) {
            ApplicationOutput.println("Could not open debug file");

        }


        // If the service is already up, nothing is reopened and open just returns true.
        if (!serviceAvailable)
        {
            if (isRS232Connection)
            {
                serviceAvailable = false;
                serialPort = SerialPortManager.getPort(this.host);
                if (serialPort != null)
                {
                    try
                    {
                        serialPort.open(BAUD_RATE, 8, 1, 0, this);
                        // The waits need this monitor, hence the synchronized block; each step
                        // holds the line state for 400 ms, about 1.2 s in total.
                        synchronized (this){                //toggle DTR and RTS lines
                            serialPort.setDTR(true);
                            this.wait(400);
                            serialPort.setRTS(false);
                            this.wait(400);
                            serialPort.setDTR(false);
                            this.wait(400);
                        }
                        serviceAvailable = true;
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        ApplicationOutput.println("Could not open: " + this.host + " because " + e.getMessage());

                    } catch (InterruptedException e) {

                        e.printStackTrace();
                        ApplicationOutput.println("Could not open: " + this.host + " because " + e.getMessage());

                    }
                } else
                {
                    ApplicationOutput.println("Port does not exist: " + this.host);
                }
            } else
            {
                // Set optimistically and cleared by either catch, so the receive thread is only
                // started once both streams exist.
                serviceAvailable = true;
                try
                {
                    ccSocket = new Socket(this.host, port);
                    outputStream = ccSocket.getOutputStream();
                    inputStream = ccSocket.getInputStream();
                } catch (UnknownHostException e)
                {
                    System.err.println("Don't know about host.");
                    serviceAvailable = false;
                } catch (IOException e)
                {
                    System.err.println("Couldn't get I/O for the connection.");
                    serviceAvailable = false;
                }
                if (serviceAvailable)
                {
                    ApplicationOutput.println("Opened Socket");
                    socketRxThread = new SocketReceiveThread();
                    socketRxThread.start(); //start the receive thread
                } else
                    ApplicationOutput.println("Failed Opening Socket");
            }
        }

        return serviceAvailable;
    }

    /**
     * stops the receive thread and closes the open port
     */
    public void close()
    {
        // Cleared first, so the driver reports itself unavailable while shutdown is in progress.
        serviceAvailable = false;
        if (socketRxThread != null)
            if (socketRxThread.isAlive()) //stop the receive thread
            {
                socketRxThread.requestStop();
                // Yields in a loop until the receive thread sees stopRequest; that takes up to one
                // 5 ms poll plus any parsing already under way.
                while (socketRxThread.isAlive())
                {
                    Thread.yield();
                }
            }

        try
        {
            if (isRS232Connection)
            {
                if (serialPort != null)
                {
                    ApplicationOutput.println("Closing serial port");
                    serialPort.close();
                }
            } else if (ccSocket != null)
            {
                ccSocket.close();
                ApplicationOutput.println("Closed Socket");
            }
            if (debugFile != null)
                debugFile.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends one byte; an IOException is printed and not passed on, so callers cannot tell that a
     * write failed.
     */
    public void write(int data)
    {
        try
        {
            if (isRS232Connection)
            {
                pause(RS232_TX_PAUSE);
                serialPort.write(data);
            } else
            {
                outputStream.write(data);
                outputStream.flush();
            }
            // Each byte sent is logged in hex inside parentheses; flush then closes the line with
            // a timestamp.
            debugprint("("+Integer.toHexString(data)+")");
        } catch (IOException e)
        {
            System.err.println("OutputStream write error: " + e);
        }
    }

    public void flush(){
        debugprintln("(tx) EOB @time="+System.currentTimeMillis());
    }

    // Inner class SocketReceiveThread
    class SocketReceiveThread extends Thread
    {
        /**
         * Volatile so that a stop request made on the closing thread is seen by the polling loop.
         */
        private volatile boolean stopRequest = false;

        /**
         * Request End of Thread
         */
        public void requestStop()
        {
            stopRequest = true;
        }

        @Override
        public void run()
        {
            try
            {
                // Serial input arrives through serialPortInputParser instead, so this thread has
                // no work for an RS232 link.
                if (isRS232Connection) //stop this Thread now.. no socket connection
                {
                    return;
                }
                while (!stopRequest)
                {
                    // Reads only while bytes are available, so read never blocks and the stop flag
                    // is checked at least every 5 ms.
                    while ((inputStream.available() > 0) && (inputParser(inputStream.read())))
                        ;
                    Thread.sleep(5);
                }

                ApplicationOutput.println("Socket ReceiveThread died (normally).");
            } catch (IOException e)
            {
                ApplicationOutput.println("IO Error!");
                e.printStackTrace();

            } catch (InterruptedException e) {

                ApplicationOutput.println("InterruptedException2!");
                e.printStackTrace();
            }
        }
    }
}
