/*
 * Checks that InterviewMedia.Source's toString and hashCode follow its fields, the hash combining
 * width, height, durationMs and frameRate in that order with 31 as multiplier.
 */
package com.telnonia.interview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SourceTest {
    @Test
    public void textFormAndHashFollowItsFields() {
        InterviewMedia.Source source = new InterviewMedia.Source(3000, 640, 360, 30f);
        assertEquals("Source[durationMs=3000, width=640, height=360, frameRate=30.0]", source.toString());
        assertEquals((((640 * 31) + 360) * 31 + Long.hashCode(3000)) * 31 + Float.hashCode(30f), source.hashCode());
    }
}
