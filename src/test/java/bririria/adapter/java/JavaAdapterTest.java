/*
 * Checks how the Java adapter turns AMF values into a parameter's type and which overload
 * findMethod picks for given arguments.
 */
package bririria.adapter.java;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class JavaAdapterTest {
    @Test
    public void convertsAmfValuesToParameterTypes() {
        // 3.7 becomes 3: the fraction is cut, not rounded.
        assertEquals(3, JavaAdapter.convert(3.7, int.class));
        assertEquals(4L, JavaAdapter.convert(4.0, Long.class));
        assertEquals("2.5", JavaAdapter.convert(2.5, String.class));
        assertEquals(true, JavaAdapter.convert("true", boolean.class));
        assertEquals('c', JavaAdapter.convert("c", char.class));
        assertArrayEquals(new int[] { 1, 2 }, (int[]) JavaAdapter.convert(Arrays.asList(1.0, 2.0), int[].class));
        assertNull(JavaAdapter.convert(null, String.class));
    }

    @Test
    public void methodThatTakesTheArgumentsAsTheyAreComesFirst() throws Exception {
        // Both doubles fit max(double, double) as they are, so that overload wins; charAt below
        // still matches by converting.
        assertEquals(double.class, JavaAdapter.findMethod(Math.class, "max", Arrays.asList(1.0, 2.0)).getParameterTypes()[0]);
        assertNotNull(JavaAdapter.findMethod(String.class, "charAt", Arrays.asList(1.0)));
        assertNull(JavaAdapter.findMethod(Math.class, "max", Arrays.asList(1.0)));
    }
}
