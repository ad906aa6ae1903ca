/*
 * Expands a DASH segment URL template by scanning it for pairs of dollar signs and replacing each
 * recognised identifier with the given values.
 */
package com.akamai.android.sdk.internal.dash.util;

import java.util.Locale;

/**
 * A SegmentTemplate URL: $RepresentationID$, $Number$, $Bandwidth$ and $Time$, the last three
 * with an optional format such as %05d, and $$ for a dollar sign. Other identifiers stay as they
 * are.
 */
public final class UrlTemplate {
    private final String template;

    private UrlTemplate(String template) {
        this.template = template;
    }

    public static UrlTemplate compile(String template) {
        return new UrlTemplate(template);
    }

    public String buildUri(String representationId, int number, int bandwidth, long time) {
        StringBuilder uri = new StringBuilder();
        int i = 0;
        while (i < template.length()) {
            int open = template.indexOf('$', i);
            // A dollar sign with no closing partner ends the scan, and the rest of the template is
            // copied literally.
            int close = open == -1 ? -1 : template.indexOf('$', open + 1);
            if (close == -1) {
                uri.append(template, i, template.length());
                break;
            }
            uri.append(template, i, open);
            String id = template.substring(open + 1, close);
            int formatStart = id.indexOf('%');
            String name = formatStart == -1 ? id : id.substring(0, formatStart);
            // Without a format the value is printed as %d; for example, $Number%05d$ with number 7
            // gives 00007.
            String format = formatStart == -1 ? "%d" : id.substring(formatStart);
            if (id.isEmpty()) {
                uri.append('$');
            } else if (id.equals("RepresentationID")) {
                uri.append(representationId);
            } else if (name.equals("Number")) {
                uri.append(String.format(Locale.US, format, number));
            } else if (name.equals("Bandwidth")) {
                uri.append(String.format(Locale.US, format, bandwidth));
            } else if (name.equals("Time")) {
                uri.append(String.format(Locale.US, format, time));
            } else {
                // Unknown identifiers are copied with both dollar signs, and the scan resumes
                // after the closing one.
                uri.append(template, open, close + 1);
            }
            i = close + 1;
        }
        return uri.toString();
    }
}
