/*
 * Turns a DASH MPD manifest fetched from a URL into a tree of Manifest, Period, AdaptationSet and
 * Representation objects. parse builds a DOM, finds the first MPD element and hands it to the
 * recursive parseNode. parseNode visits elements depth-first: for the four known names it creates
 * a model object, adds it to its parent's list and passes it down as the parent of its children.
 * The mpd field is both the result and shared state, and Period handling reads it, so an MPD must
 * be met before any Period. parseDuration converts ISO 8601 durations to milliseconds.
 */
package com.akamai.android.sdk.internal.dash;

import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.AnaServiceUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a tree of Manifest, Period, AdaptationSet and Representation from
 * the manifest at url; the parse result is kept in the mpd field.
 */
public class DashManifestParser {
    private Manifest mpd;
    /**
     * Groups: 1 is the minus sign, 3 years, 5 months, 7 days, 8 the whole T part, 10 hours, 12
     * minutes and 14 seconds. M means months before T and minutes after it.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("^(-)?P(([0-9]*)Y)?(([0-9]*)M)?(([0-9]*)D)?(T(([0-9]*)H)?(([0-9]*)M)?(([0-9.]*)S)?)?$");
    private String url;

    DashManifestParser(String url) {
        this.url = url;
    }

    public Manifest parse() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Manifests need no DTD; refusing one keeps external entities from being resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException ignored) {
            // The parser does not support this feature
        }
        try {
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            // Any failure here or in the tree walk, including a NumberFormatException from
            // parseInt or parseDuration, lands in the catch below.
            Document doc = documentBuilder.parse(AnaServiceUtil.getInputStream(this.url));
            // This tag lookup is case-sensitive, while parseNode compares names ignoring case.
            // Only the first MPD element found is walked.
            NodeList list = doc.getElementsByTagName("MPD");
            if (null != list && list.getLength() != 0) {
                Node mpdNode = list.item(0);
                parseNode(mpdNode, null);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Logger.e("DashManifestParser: exception occured, message = " + ex.getMessage());
        }

        // Null if no MPD element was found or the failure came before it. If an exception hit
        // midway, the partly built tree is returned.
        return mpd;
    }

    private void parseNode(Node node, DashNode parent) {
        // newNode stays null for element names other than the four handled, so children of such
        // elements are visited with a null parent.
        DashNode newNode = null;
        if ((node.getNodeType() == Node.ELEMENT_NODE)) {
            if (node.getNodeName().equalsIgnoreCase("MPD")) {
                // MPD
                mpd = new Manifest(node, parent);
                NamedNodeMap attrs = node.getAttributes();
                if (attrs != null && attrs.getNamedItem("mediaPresentationDuration") != null) {
                    String duration = attrs.getNamedItem("mediaPresentationDuration").getTextContent();
                    long ms = parseDuration(duration);
                    mpd.setDuration(ms);
                    Logger.d("DashManifestParser: This MPD has mediaPresentationDuration set to " + ms);
                }

                newNode = mpd;

            } else if (node.getNodeName().equalsIgnoreCase("Period")) {
                // Period
                Period period = new Period(node, parent);
                mpd.getPeriods().add(period);

                NamedNodeMap attrs = node.getAttributes();
                if (attrs != null && attrs.getNamedItem("duration") != null) {
                    String duration = attrs.getNamedItem("duration").getTextContent();
                    long ms = parseDuration(duration);
                    // A zero or negative duration, such as "PT0S", falls back to the MPD's own
                    // duration. The log below still prints the parsed value.
                    if (ms > 0) {
                        period.setDuration(ms);
                    } else {
                        period.setDuration(mpd.getDuration());
                    }
                    Logger.d("DashManifestParser: This Period has duration set to " + ms);
                } else {
                    period.setDuration(mpd.getDuration());
                }

                newNode = period;

            } else if (node.getNodeName().equalsIgnoreCase("AdaptationSet")) {
                // AdaptationSet
                AdaptationSet adaptationSet = new AdaptationSet(node, parent);
                // The cast assumes the AdaptationSet sits directly inside a Period.
                Period period = (Period) parent;
                period.getAdaptationSets().add(adaptationSet);

                NamedNodeMap attrs = node.getAttributes();
                if (attrs != null && getAttribute("mimeType", attrs) != null) {
                    // The mimeType attribute is stored as the set's id. Representations below read
                    // it back through getId as their mimeType fallback.
                    adaptationSet.setId(getAttribute("mimeType", attrs));
                }

                if (attrs != null && getAttribute("contentType", attrs) != null) {
                    adaptationSet.setContentType(getAttribute("contentType", attrs));
                }

                if (attrs != null && getAttribute("lang", attrs) != null) {
                    adaptationSet.setLanguage(getAttribute("lang", attrs));
                }

                newNode = adaptationSet;

            } else if (node.getNodeName().equalsIgnoreCase("Representation")) {
                // Representation
                Representation representation = new Representation(node, parent);
                AdaptationSet adaptationSet = (AdaptationSet) parent;
                adaptationSet.getRepresentations().add(representation);

                NamedNodeMap attrs = node.getAttributes();
                if (attrs != null) {
                    String representationID = getAttribute("id", attrs);
                    // A missing bandwidth or height becomes 0 through parseInt. A non-numeric one
                    // throws and ends the whole parse.
                    int bandwidth = parseInt(getAttribute("bandwidth", attrs));
                    Logger.d("DashManifestParser: This Representation has representationID = " + representationID + " and bandwidth = " + bandwidth);
                    representation.setId(representationID);
                    representation.setBandwidth(bandwidth);

                    representation.setCodecs(getAttribute("codecs", attrs));
                    representation.setHeight(parseInt(getAttribute("height", attrs)));
                    representation.setMimeType(getAttribute("mimeType", attrs) != null ? getAttribute("mimeType", attrs) : adaptationSet.getId());
                }

                newNode = representation;
            }

            // Children are visited in document order, so periods, sets and representations are
            // appended to their lists in manifest order.
            NodeList children = node.getChildNodes();
            if (children != null) {
                for (int i = 0; i < children.getLength(); i++) {
                    parseNode(children.item(i), newNode);
                }
            }
        }
    }

    static long parseDuration(String value) {
        Matcher matcher = DURATION_PATTERN.matcher(value);
        if (matcher.matches()) {
            boolean negated = !TextUtils.isEmpty(matcher.group(1));
            // Note: Duration consisting of a number of years, months, days, hours, minutes,
            // and seconds (e.g. PT404878H). If the value is sufficiently large, the number of
            // milliseconds represented will be Long.MAX_VALUE.
            String years = matcher.group(3);
            // For example, "PT1H30M" leaves groups 3, 5 and 7 null, takes 1 from group 10 and 30
            // from group 12, and gives 3600 + 1800 = 5400 seconds, which is 5,400,000 ms. "-PT2S"
            // sets group 1 and returns -2000.
            double durationSeconds = years != null ? Double.parseDouble(years) *
                    3.1556908E07 : 0;
            String months = matcher.group(5);
            durationSeconds += months != null ? Double.parseDouble(months) *
                    2.629739E06 : 0;
            String days = matcher.group(7);
            durationSeconds += days != null ? Double.parseDouble(days) *
                    86400.0 : 0;
            String hours = matcher.group(10);
            durationSeconds += hours != null ? Double.parseDouble(hours) *
                    3600.0 : 0;
            String minutes = matcher.group(12);
            durationSeconds += minutes != null ? Double.parseDouble(minutes) *
                    60.0 : 0;
            String seconds = matcher.group(14);
            durationSeconds += seconds != null ? Double.parseDouble(seconds) : 0;
            // The truncating cast drops fractions of a millisecond, so 0.0005 s gives 0.
            long durationMillis = (long) (durationSeconds * 1000.0);
            return negated ? -durationMillis : durationMillis;
        } else {
            // If we can't match the regular expression, attempt to parse it as a floating point
            // hour value. This is non-standard, but will cover cases of floating point values
            // being used. It may also help very large numbers of hours.
            double pointHours = Double.parseDouble(value);
            return (long) (pointHours * 3600.0 * 1000.0);
        }
    }

    private int parseInt(String str) {
        // Null means the attribute is absent and maps to 0. A non-numeric value throws
        // NumberFormatException.
        return (str == null) ? 0 : Integer.parseInt(str);
    }

    private String getAttribute(String key, NamedNodeMap attrs) {
        // Returns the attribute's text, or null when it is absent.
        return attrs.getNamedItem(key) != null ? attrs.getNamedItem(key).getTextContent() : null;
    }
}
