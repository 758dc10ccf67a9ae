package meldatro.link;

//Exceptions that may be thrown by classes in the meldatro.link package

public class CLExceptions
{
    /**
     * These are inner (non-static) classes, so each one must be created through an enclosing
     * instance, as in (new CLExceptions()).new ValueOutOfRangeException(). None of them carries a
     * message.
     */
    public class BufferOverflowException extends Exception
    {
        private static final long serialVersionUID = 1L;
    }

    public class MissingDataException extends Exception //corrupted frames
    {
        private static final long serialVersionUID = 1L;
    }

    public class ValueOutOfRangeException extends Exception //values > 255 or < 0
    {
        private static final long serialVersionUID = 1L;
    }

    public class ArgIndexOutOfBoundsException extends Exception
    {
        private static final long serialVersionUID = 1L;
    }

    public class NoComponentDetectedException extends Exception //no symbol on target
    {
        private static final long serialVersionUID = 1L;
    }

    public class CouldNotOpenPortException extends Exception //Drivers can't be opened
    {
        private static final long serialVersionUID = 1L;
    }

    public class LimitsViolationException extends Exception
    {
        private static final long serialVersionUID = 1L;
    }

    public class SymbolConfigurationException extends Exception
    {
        private static final long serialVersionUID = 1L;
    }
}
