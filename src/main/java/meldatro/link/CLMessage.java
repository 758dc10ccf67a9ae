/*
 * Holds one protocol message: a command code plus an array of integer arguments. len is fixed when
 * the message is built, and it is the bound setArg checks, while toString and getArgs work on the
 * array itself.
 */
package meldatro.link;

public class CLMessage {

    private int cmd;
    private int[] data;
    private int len;

    public CLMessage() {
        this(0);
    }

    public CLMessage(int length) {
        data = new int[length];
        len = length;
    }

    public CLMessage(int length, int cmd) {
        this(length);
        this.cmd = cmd;
    }

    /**
     * Keeps the caller's array instead of copying it, so later changes to that array show up in
     * this message.
     */
    public CLMessage(int[] data, int cmd) {
        this.data = data;
        this.len = data.length;
        this.cmd = cmd;
    }

    /**
     * Copies the array reference, not its contents, so both messages then share one argument
     * array.
     */
    public void copy(CLMessage m) {
        this.cmd = m.cmd;
        this.data = m.data;
        this.len = m.len;
    }

    @Override
    public String toString() {
        String s = "Cmd: 0x" + Integer.toHexString(cmd) + " ";
        for (int i = 0; i < data.length; i++)
            s = s + "/0x" + Integer.toHexString(data[i]);
        return s;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getCmd() {
        return cmd;
    }

    public int[] getArgs() {
        return data;
    }

    /**
     * Writes to an index at or beyond len are silently ignored.
     */
    public void setArg(int index, int arg){
        if (index < len) data[index] = arg;
    }

    /**
     * Retrieves the value of a certain messages arguments
     *
     * @param argNum Number of Argument to retrieve (starting at 0)
     * @return Argument value
     * @throws meldatro.link.CLExceptions.ArgIndexOutOfBoundsException
     *          If argNum is invalid
     */
    public int getArg(int argNum) throws CLExceptions.ArgIndexOutOfBoundsException {
        try {
            return data[argNum];
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            // ArgIndexOutOfBoundsException is a non-static inner class, so an enclosing
            // CLExceptions instance is needed to create it.
            throw (new CLExceptions()).new ArgIndexOutOfBoundsException();
        }
    }

}
