package meldatro.link;

/**
 * CLSymbol Interface extended by Methods specific to the CodeStationLabelParser
 *
 *
 */
public interface CSSymbol extends CLSymbol
{
    /**
     * Identifies the data type of a variable;
     * typedefs are used for enumerated variables
     *
     * @return Data type definition (DIY, q7, int, long, node_value)
     */
    public String getTypeDef();

    /**
     * Returns the units used in conjunction with the symbol of interest
     *
     * @return The symbol's units
     */
    public String getUnit();

    /**
     * Returns the symbol's alias
     *
     * @return The symbol's alias
     */
    public String getAlias();

    /**
     * Specifies Q location used in symbols of type Q7, Q15, Q31 (nope, no
     * Q63)
     *
     * @return Q7,Q15 or  Q31
     */
    public int getQLocation();

    /**
     * Returns the reference data stored in .os files
     *
     * @return .os reference data
     */
    public double getRef();

    /**
     * @return The symbol's value (as string - should be safe for saving to /
     *         reading from files but may take a performance hit and / or wrong
     *         decimal places)
     */
    public String[] getValue();

    /**
     * @return The symbol's value (as string)
     *         Converted from the original value stored in the @Q to physical unit
     *         using reference data from unitdefs.xml.
     *         Note: this method does not give any user - relevant information in case
     *         no valid conversion reference
     *         was found for unit or type !
     */
    public String[] getPUValue();

    /**
     * @return The symbol's value (as double - may lead to
     *         rounding differences)
     */
    public double[] getNumValue();
    /*
     * Returns the value of this symbol.
     * Converted from the original value stored in the @Q to physical unit
     * using reference data from unitdefs.xml.
     * Note: this method does not give any user - relevant information in case
     * no valid conversion reference
     * was found for unit or type!
     */
    /**
     * @return The symbol's value (as double - may lead to
     *         rounding differences) converted to physical unit
     */
    public double[] getNumPUValue();

    /**
     * @return The symbol's value (as double - may lead to rounding
     *         differences)
     */
    @Deprecated
    public double[] getOrigNumValue();

    /*
    @return the original value stored in the @Q (may be used for
         implicitly defining a controlMode)
    */
    @Deprecated
    public double[] getOrigNumPUValue();

    /**
     * Updates the symbol value (rounding differences may occur)
     *
     * @param string Symbol's new value (as string)
     * @throws java.lang.NumberFormatException
     *          If the value is not an integer number
     * @throws meldatro.link.CLExceptions.LimitsViolationException
     *          If the value exceeds the data type's number range
     *          (no limit checking in case of floating point data types)
     */
    public void setValue(String[] string) throws NumberFormatException, CLExceptions.LimitsViolationException;

    /**
     * @return Lower and upper limits to be used if a symbol's value is to be
     *         changed
     */
    public double[] getLimits();

    public boolean dataIsComplete();

    /**
     * @return The count of read sets received after an error occurred
     *         (reported once before reading)
     */
    public int getErrorCtr();


    /**
     * Resets the error counter
     * (the task doing continuous symbol reading will
     * have to do this once before reading symbols belonging to
     * this class)
     */
    public void resetErrorCtr();

    /**
     * increasing the count of read sets after an error occurred
     */
    public void incrementErrorCtr();

    /**
     * reset the counter for bytes that have already been fetched;
     *
     * if multiple-bytes are parsed from COMM,
     * the counter is used to evaluate the sequence a byte belongs to
     */
    @Deprecated
    public void resetDataInCtr();

    // resets all modified properties to the default properties
    public void reset();

    /**
     * Returns the choices available if this symbol is an enum
     *
     * @return Array with names of available positions
     */
    public String[] getEditChoices();

    /**
     * @return Returns the isChar.
     */
    public boolean isChar();

    public int getEditType();

}
