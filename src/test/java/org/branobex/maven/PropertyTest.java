/*
 * Traces createArray on "a=1,b=x=y,c": the commas give three entries, b keeps everything after its
 * first '=' as x=y, and c, which has no '=', gets an empty value.
 */
package org.branobex.maven;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PropertyTest {

    @Test
    public void createArraySplitsOnCommasThenOnTheFirstEquals() {
        Property[] properties = Property.createArray("a=1,b=x=y,c");

        assertEquals(3, properties.length);
        assertEquals("a", properties[0].getName());
        assertEquals("1", properties[0].getValue());
        assertEquals("b", properties[1].getName());
        assertEquals("x=y", properties[1].getValue());
        assertEquals("c", properties[2].getName());
        assertEquals("", properties[2].getValue());
    }
}
