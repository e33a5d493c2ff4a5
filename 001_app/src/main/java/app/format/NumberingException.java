package app.format;

/**
 * Checked exception carrying a message.
 */
public class NumberingException extends Exception
{
    /**
     * Carries only a message, with no cause or other fields.
     */
    public NumberingException(String plainText)
    {
        super(plainText);
    }
}
