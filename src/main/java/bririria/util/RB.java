package bririria.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 *
 *  Messages from the "messages" properties bundle of the owner's package
 *
 */

public class RB
{
    /**
     *  @param owner A class or an object of the package whose bundle holds the key
     */
    public static String getString(Object owner, String key)
    {
        return getString(owner, key, new Object[0]);
    }

    public static String getString(Object owner, String key, Object arg)
    {
        return getString(owner, key, new Object[] { arg });
    }

    public static String getString(Object owner, String key, Object[] args)
    {
        Class c = owner instanceof Class ? (Class)owner : owner.getClass();
        ResourceBundle bundle = ResourceBundle.getBundle(c.getPackage().getName() + ".messages", java.util.Locale.getDefault(), c.getClassLoader());
        return MessageFormat.format(bundle.getString(key), args);
    }
}
