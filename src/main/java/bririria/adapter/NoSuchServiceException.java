package bririria.adapter;

/**
 *
 *  No adapter has the service that a request names
 *
 */

public class NoSuchServiceException extends Exception
{
    public NoSuchServiceException(String message)
    {
        super(message);
    }
}
