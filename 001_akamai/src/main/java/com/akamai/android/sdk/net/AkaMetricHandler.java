/*
 * Maps request URLs to named custom metrics defined in an XML resource. loadPatterns reads the
 * resource id from the app meta-data and parses it on a background thread. The parse fills two
 * maps keyed by metric name: compiled URL patterns and integer values. match and getMetricValue
 * read those maps under the same instance lock, and until parsing stores something, match returns
 * an empty list. One shared instance is created lazily by getInstance.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AkaMetricHandler {

    private static final String                 logTag          = AkaMetricHandler.class.getSimpleName();

    /**
     * Maps each metric name to its compiled patterns. A metric name that repeats in the XML
     * replaces the earlier list.
     */
    private final Map<String, List<Pattern>>    urlPatterns     = new HashMap<>();
    /**
     * Maps each metric name to its value. The value falls back to 1 when the attribute is missing
     * or is not an integer.
     */
    private final Map<String, Integer>          metricValues    = new HashMap<>();

    private static AkaMetricHandler             instance        = null;

    /**
     * Synchronized on the class, so two threads making the first call concurrently still get the
     * same instance.
     */
    public synchronized static AkaMetricHandler getInstance()
    {
        if(instance == null) {
            instance = new AkaMetricHandler();
        }

        return instance;
    }

    private AkaMetricHandler()
    {
    }

    /**
     * The method's lock is held only while the thread is started. The worker takes the lock
     * separately for each map write, so a concurrent match can see a metric's value before its
     * patterns. Two calls start two parsers that write into the same maps.
     */
    public synchronized void loadPatterns(final Context c)
    {
        Thread metricHandling = new Thread(new Runnable()
        {
            @SuppressWarnings("unused")
            @Override
            public void run()
            {
                try
                {
                    Bundle metaData = c.getApplicationContext().getPackageManager()
                                       .getApplicationInfo(c.getApplicationContext().getPackageName(),
                                                           PackageManager.GET_META_DATA).metaData;
                    // getInt returns 0 when the key is absent, which leads to the else branch. A
                    // null metaData bundle throws instead, and the outer catch logs it.
                    int xmlFileRes = metaData.getInt("com.akamai.android.sdk");

                    if (xmlFileRes > 0)
                    {
                        XmlResourceParser parser = c.getApplicationContext().getResources().getXml(xmlFileRes);
                        // Moves past the start-document event before the event loop begins.
                        parser.next();

                        int eventType = parser.getEventType();
                        while (eventType != XmlPullParser.END_DOCUMENT)
                        {
                            if (eventType == XmlPullParser.START_TAG && (parser.getName()
                                                                               .equals("com_akamai_sdk_custom_metric")))
                            {
                                String metricName = parser.getAttributeValue(null, "name");
                                // Optional, in case a customer wishes to track usage of a url/collection,
                                // pass in a value.
                                String metricValueStr = parser.getAttributeValue(null, "value");
                                Integer metricValue;
                                try {
                                    // Integer.valueOf(null) also throws NumberFormatException, so
                                    // a metric with no value attribute gets 1 as well.
                                    metricValue = Integer.valueOf(metricValueStr);
                                } catch (NumberFormatException e) {
                                    metricValue = 1;
                                    Logger.dd(logTag + "Error in metric value of " + metricName);
                                }
                                synchronized (AkaMetricHandler.this) {
                                    metricValues.put(metricName, metricValue);
                                }

                                List<Pattern> patterns = new ArrayList<>();
                                // Consumes consecutive events whose name is
                                // com_akamai_sdk_url_pattern; both the start and end tags carry
                                // that name, and only start tags contribute. The loop stops at the
                                // first event with another name or with no name, such as text. The
                                // outer next() then skips that event.
                                parser.next();

                                while (parser.getName() != null && parser.getName()
                                                                         .equalsIgnoreCase("com_akamai_sdk_url_pattern"))
                                {
                                    if (parser.getEventType() == XmlPullParser.START_TAG)
                                    {
                                        String pattern = parser.getAttributeValue(null, "pattern");
                                        // Only strings that pass isValidUrl are compiled. A string
                                        // that passes but is not a valid regex throws
                                        // PatternSyntaxException, and the outer catch then
                                        // abandons every metric not yet parsed.
                                        if (pattern != null && isValidUrl(pattern)) {
                                            patterns.add(Pattern.compile(pattern));
                                        }
                                    }
                                    parser.next();
                                }

                                synchronized (AkaMetricHandler.this) {
                                    // The list is stored even when it is empty, so such a metric
                                    // appears in urlPatterns but is never returned by match.
                                    urlPatterns.put(metricName, patterns);
                                }
                            }

                            eventType = parser.next();
                        }
                    }
                    else
                    {
                        Logger.dd(logTag
                                + "::loadPatterns: Couldn't find resource file for meta-data key com.akamai.android.sdk!");
                    }
                } catch (Exception e) {
                    Logger.dd(logTag
                            + "::loadPatterns: "
                            + "Exception raised, error message = " + e.getMessage());
                }
            }
        });

        metricHandling.start();
    }

    /**
     * Determine if url pattern is a http/https base url.
     * @param urlPattern to initialize a Pattern instance.
     * @return true if url is ...http://xxxx/<any> || http(s)://xxx.xxx:port#/any
     * false otherwise.
     */
    private boolean isValidUrl(final String urlPattern) {
        boolean result = false;
        if (!TextUtils.isEmpty(urlPattern)) {
            try {
                //http(s):// will take 8 chars, we ensure there is at least
                //one char after //
                if (urlPattern.startsWith("http://") || urlPattern.startsWith("https://")) {
                    int doubleSlash = urlPattern.indexOf("//");
                    if (doubleSlash != -1) {
                        int backSlash = urlPattern.indexOf("/", doubleSlash + 2);
                        // http(s)://xxx.xxx/yyy
                        if (backSlash != -1) {
                            String subStr = urlPattern.substring(doubleSlash + 2, backSlash);
                            if (!TextUtils.isEmpty(subStr)) {
                                result = true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.dd(logTag + ": Url list: " + urlPattern + ", ex=" + ex);
                result = false;
            }
        }

        return result;
    }

    /**
     * Each metric's name is added once per matching pattern, so a metric with two matching
     * patterns appears twice. Because find() is used, an unanchored pattern matches anywhere in
     * the URL. The result is a new list, which is empty before any patterns are loaded.
     */
    public synchronized List<String> match(String url)
    {
        List<String> matchedMetrics = new ArrayList<>();

        if(!urlPatterns.isEmpty()) {
            for (String key : urlPatterns.keySet()) {
                List<Pattern> patterns = urlPatterns.get(key);

                for (Pattern u : patterns) {
                    Matcher matcher = u.matcher(url);
                    if (matcher.find()) {
                        matchedMetrics.add(key);
                    }
                }
            }
        }

        return matchedMetrics;
    }

    /**
     * Returns null for a metric name that was never loaded.
     */
    public synchronized Integer getMetricValue(String metric)
    {
        return metricValues.get(metric);
    }
}
