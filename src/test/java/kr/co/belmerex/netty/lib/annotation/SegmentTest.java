/*
 * Checks that a Segment annotation placed on a field can be read back through reflection at run
 * time, with its size, location, type and isString values matching what was declared.
 */
package kr.co.belmerex.netty.lib.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SegmentTest {

    @Segment(size = 4, location = 8, type = Segment.Type.IP, isString = true)
    private String address;

    @Test
    void segmentIsReadAtRunTime() throws Exception {
        Segment segment = SegmentTest.class.getDeclaredField("address").getAnnotation(Segment.class);
        assertEquals(4, segment.size());
        assertEquals(8, segment.location());
        assertEquals(Segment.Type.IP, segment.type());
        assertTrue(segment.isString());
    }
}
