package bririria.util;

import java.util.UUID;

/**
 *
 *  Unique IDs
 *
 */

public class UUIDUtils
{
    /**
     *  @param cfCompatible true for the ColdFusion form (8-4-4-16 hex digits), false for 8-4-4-4-12
     */
    public static String createUUID(boolean cfCompatible)
    {
        String uuid = UUID.randomUUID().toString().toUpperCase();
        return cfCompatible ? uuid.substring(0, 23) + uuid.substring(24) : uuid;
    }
}
