/*
 * Checks template expansion: buildUri takes representation ID, number, bandwidth and time in that
 * order, a format after an identifier pads or converts it, and $$ becomes one $.
 */
package com.akamai.android.sdk.internal.dash.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlTemplateTest {
    @Test
    public void expandsIdentifiersFormatsAndDollars() {
        assertEquals("v/video1/500000/seg-00042-90000.m4s?a=$&x=$Other$",
                UrlTemplate.compile("v/$RepresentationID$/$Bandwidth$/seg-$Number%05d$-$Time$.m4s?a=$$&x=$Other$")
                        .buildUri("video1", 42, 500000, 90000L));
        // %08x formats time 12 as eight lowercase hex digits, 0000000c.
        assertEquals("7_0000000c.m4s", UrlTemplate.compile("$Number$_$Time%08x$.m4s").buildUri("a", 7, 1, 12L));
        assertEquals("init.mp4", UrlTemplate.compile("init.mp4").buildUri("a", 1, 1, 0L));
        assertEquals("a$b", UrlTemplate.compile("a$b").buildUri("a", 1, 1, 0L));
    }
}
