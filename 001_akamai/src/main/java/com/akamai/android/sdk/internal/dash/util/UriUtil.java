/*
 * Resolves a reference URI against a base URI in the manner of RFC 3986, working on raw strings
 * rather than parsed objects. resolve first splits both strings with indexUriParts into four
 * offsets. It then picks a case by which parts the reference has, and copies the needed prefix of
 * the base followed by the whole reference into one StringBuilder. Finally removeDotSegments
 * collapses "." and ".." segments in place within the path range of that builder. resolveToUri
 * only wraps the resulting string with Uri.parse.
 */
package com.akamai.android.sdk.internal.dash.util;

import android.net.Uri;
import android.text.TextUtils;

public final class UriUtil {
    private UriUtil() {
    }

    public static Uri resolveToUri(String baseUri, String referenceUri) {
        return Uri.parse(resolve(baseUri, referenceUri));
    }

    public static String resolve(String baseUri, String referenceUri) {
        StringBuilder uri = new StringBuilder();
        // Null inputs are treated as empty strings. An empty reference indexes as {-1, 0, 0, 0},
        // so it resolves to the base without its fragment through the fragment-only branch below.
        String baseUri2 = baseUri == null ? "" : baseUri;
        if (referenceUri == null) {
            referenceUri = "";
        }
        int[] referenceIndices = indexUriParts(referenceUri);
        // A reference with a scheme is already absolute: it is kept whole and only its path is
        // normalised.
        if (referenceIndices[0] != -1) {
            uri.append(referenceUri);
            removeDotSegments(uri, referenceIndices[1], referenceIndices[2]);
            return uri.toString();
        }
        int authorityEnd;
        int[] baseIndices = indexUriParts(baseUri2);
        // The reference is only a fragment, e.g. "#t": keep the base up to its own fragment and
        // append the reference.
        if (referenceIndices[3] == 0) {
            uri.append(baseUri2, 0, baseIndices[3]).append(referenceUri);
            return uri.toString();
        } else if (referenceIndices[2] == 0) {
            uri.append(baseUri2, 0, baseIndices[2]).append(referenceUri);
            return uri.toString();
        } else if (referenceIndices[1] != 0) {
            authorityEnd = baseIndices[0] + 1;
            uri.append(baseUri2, 0, authorityEnd).append(referenceUri);
            return removeDotSegments(uri, referenceIndices[1] + authorityEnd, referenceIndices[2] + authorityEnd);
        } else if (referenceIndices[1] != referenceIndices[2] && referenceUri.charAt(referenceIndices[1]) == '/') {
            uri.append(baseUri2, 0, baseIndices[1]).append(referenceUri);
            return removeDotSegments(uri, baseIndices[1], baseIndices[1] + referenceIndices[2]);
        } else if (baseIndices[0] + 2 < baseIndices[1] && baseIndices[1] == baseIndices[2]) {
            uri.append(baseUri2, 0, baseIndices[1]).append('/').append(referenceUri);
            return removeDotSegments(uri, baseIndices[1], (baseIndices[1] + referenceIndices[2]) + 1);
        } else {
            int pathEnd = baseUri2.lastIndexOf('/', baseIndices[2] - 1);
            if (pathEnd == -1) {
                authorityEnd = baseIndices[1];
            } else {
                authorityEnd = pathEnd + 1;
            }
            uri.append(baseUri2, 0, authorityEnd).append(referenceUri);
            return removeDotSegments(uri, baseIndices[1], authorityEnd + referenceIndices[2]);
        }
    }

    /**
     * Edits uri in place over the path range [offset, limit) and returns the whole string. limit
     * shrinks with each deletion so it keeps marking the path end. A leading '/' is skipped and
     * never removed. A segment ends at '/' or at limit, so a final "." or ".." is handled too.
     * Example: path "a/./b/../c" becomes "a/b/../c" and then "a/c".
     */
    private static String removeDotSegments(StringBuilder uri, int offset, int limit) {
        if (offset >= limit) {
            return uri.toString();
        }
        if (uri.charAt(offset) == '/') {
            offset++;
        }
        int segmentStart = offset;
        int i = offset;
        while (i <= limit) {
            int nextSegmentStart;
            if (i == limit) {
                nextSegmentStart = i;
            } else if (uri.charAt(i) != '/') {
                i++;
                continue;
            } else {
                nextSegmentStart = i + 1;
            }
            if (i == segmentStart + 1 && uri.charAt(segmentStart) == '.') {
                // "." segment: drop it
                uri.delete(segmentStart, nextSegmentStart);
                limit -= nextSegmentStart - segmentStart;
                i = segmentStart;
            } else if (i == segmentStart + 2 && uri.charAt(segmentStart) == '.' && uri.charAt(segmentStart + 1) == '.') {
                // ".." segment: drop it together with the previous segment
                int prevSegmentStart = uri.lastIndexOf("/", segmentStart - 2) + 1;
                // Removal is clamped to offset, so a ".." at the start of the path never deletes
                // text before the path.
                int removeFrom = prevSegmentStart > offset ? prevSegmentStart : offset;
                uri.delete(removeFrom, nextSegmentStart);
                limit -= nextSegmentStart - removeFrom;
                segmentStart = prevSegmentStart;
                i = prevSegmentStart;
            } else {
                i++;
                segmentStart = i;
            }
        }
        return uri.toString();
    }

    /**
     * Returns four offsets into uri: [0] is the ':' ending the scheme, or -1; [1] is the path
     * start; [2] is the start of the query or fragment, or the length; [3] is the fragment start,
     * or the length. A null or empty string yields {-1, 0, 0, 0}.
     */
    private static int[] indexUriParts(String uri) {
        boolean seenAuthority;
        int[] indices = new int[4];
        if (TextUtils.isEmpty(uri)) {
            indices[0] = -1;
            return indices;
        }
        int fragmentStart;
        int length = uri.length();
        // fragmentIndicator is reused further down to hold the query-or-fragment start.
        int fragmentIndicator = uri.indexOf('#');
        if (fragmentIndicator == -1) {
            fragmentStart = length;
        } else {
            fragmentStart = fragmentIndicator;
        }
        int queryIndicator = uri.indexOf('?');
        // A '?' after the '#' belongs to the fragment, so it does not start a query.
        if (queryIndicator == -1 || queryIndicator > fragmentStart) {
            fragmentIndicator = fragmentStart;
        } else {
            fragmentIndicator = queryIndicator;
        }
        int pathStart = uri.indexOf('/');
        if (pathStart == -1 || pathStart > fragmentIndicator) {
            pathStart = fragmentIndicator;
        }
        int schemeEnd = uri.indexOf(':');
        // A ':' after the first '/' is part of the path, as in "a/b:c", so there is no scheme.
        if (schemeEnd > pathStart) {
            schemeEnd = -1;
        }
        // An authority exists only when "//" directly follows the scheme colon, or starts the
        // string when there is no scheme. In that case the path begins at the next '/' after it.
        if (schemeEnd + 2 >= fragmentIndicator || uri.charAt(schemeEnd + 1) != '/') {
            seenAuthority = false;
        } else {
            seenAuthority = uri.charAt(schemeEnd + 2) == '/';
        }
        if (seenAuthority) {
            pathStart = uri.indexOf('/', schemeEnd + 3);
            if (pathStart == -1 || pathStart > fragmentIndicator) {
                pathStart = fragmentIndicator;
            }
        } else {
            pathStart = schemeEnd + 1;
        }
        indices[0] = schemeEnd;
        indices[1] = pathStart;
        indices[2] = fragmentIndicator;
        indices[3] = fragmentStart;
        return indices;
    }
}
