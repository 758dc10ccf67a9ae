package meldatro.link;

/**
 * Exposes symbol information and basic manipulation functions
 *
 *
 */
public interface CLSymbol
{
    /**
     * @return The symbol's name
     *         (as written into the original C code)
     */
    public String getName();

    /**
     * @return The symbol's address in Memory
     */
    public long getAddress();

    /**
     * @return The number of values stored in this symbol.
     *         The value will be > 1 if the symbol is an array
     */
    public int getLength();

    /**
     * @return The symbol's size (in bytes).
     *         This is handled as int to allow implementation even in
     *         very small controllers
     */
    public int getSymbolLength();

    /**
     * Updates the current data value
     *
     * @param data Byte received (the interfaces user is responsible to
     *             compose multi-byte values at lower layers)
     */
    public void dataIn(int data);

    /**
     * @return An array if bytes that can be transmitted to set this
     *         symbol's value on the embedded controller
     */
    public int[] dataOut();

    /**
     * sets the interlockType of this symbol
     *
     * @param theFlag interlockType code
     */
    public abstract void setInterlockType(int theFlag);

    /**
     * control interlock status. if interlock defined, change dependent symbols.
     *
     * @return interlock type constant
     */
    public abstract int getInterlockType();

}
