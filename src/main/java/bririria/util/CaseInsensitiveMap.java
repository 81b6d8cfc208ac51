package bririria.util;

import java.util.TreeMap;

/**
 *
 *  A map whose String keys match whatever their case; a key keeps the case it was first put with
 *
 */

public class CaseInsensitiveMap extends TreeMap
{
    public CaseInsensitiveMap()
    {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     *  @param initialCapacity a size hint, not needed by this map
     */
    public CaseInsensitiveMap(int initialCapacity)
    {
        this();
    }
}
