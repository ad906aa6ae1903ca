/*
 * Downloads a DASH manifest to a temp file, parses it with DOM and mirrors its elements in a tree
 * of model objects, rewriting relative addresses to absolute ones along the way.
 * transformManifestFile runs the stages in order: choose one representation per adaptation set by
 * bitrate, expand segment templates into explicit segment lists, check pssh data against stored
 * DRM keys, download segments through task objects that are given this instance, then write the
 * edited manifest and a meta file beside the media. The fields document, manifest, baseUrl and
 * feedItem are shared by all stages. stopDownload clears a volatile flag that the download and
 * expansion loops poll. transformManifestFile does not throw; the first failure reason is kept and
 * exposed through isDownloadFailed, getDownloadFailureCause and getHttpErrorCode.
 */
package com.akamai.android.sdk.internal.dash;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.dash.drm.DrmUtils;
import com.akamai.android.sdk.internal.dash.drm.VocFragmentedMp4Parser;
import com.akamai.android.sdk.internal.dash.util.UrlTemplate;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the state of one manifest transform, and its stages hand results to each other through
 * these fields rather than through return values.
 */
public class DashManifestTransformer {

    /**
     * DOM of the downloaded manifest. It is edited in place while parsing and expanding, serves as
     * the factory for each new element and attribute, and is what writeUpdatedManifestFile
     * serializes.
     */
    private Document document;

    /**
     * Android context used for media paths, setting lookups, the content resolver and the
     * construction of download tasks.
     */
    private Context context;

    /**
     * Directory part of the manifest URL, ending in a slash, set by resetForManifestUrl. Relative
     * BaseURL, Initialization, SegmentTemplate and SegmentURL addresses are resolved from it
     * through DashUtils.resolveBaseUrl on the parent chain.
     */
    private String baseUrl = "";

    /**
     * Matches ISO 8601 durations such as PT1H2M3.5S. Group 1 holds the minus sign, and groups 3,
     * 5, 7, 10, 12 and 14 hold the digits of years, months, days, hours, minutes and seconds; only
     * seconds may carry a fraction. The T part and each unit are optional, so a bare P also
     * matches.
     */
    private static final Pattern durationPattern =
            Pattern.compile("^(-)?P(([0-9]*)Y)?(([0-9]*)M)?(([0-9]*)D)?"
                    + "(T(([0-9]*)H)?(([0-9]*)M)?(([0-9.]*)S)?)?$");

    // Default preferred bitrate
    private long preferredBitrate = 1048576;

    /**
     * Item being downloaded. downloadToFile and downloadAllSegments replace it with a fresh copy
     * from VocUtils.getFeedItemById so progress is computed from the current bytesDownloaded
     * count.
     */
    AnaFeedItem feedItem;

    /**
     * Download limit in milliseconds, from the constructor's seconds value. transformManifestFile
     * turns a value of zero or less into Long.MAX_VALUE, and buildSegmentTasks stops adding
     * segments once their summed duration reaches it.
     */
    long maxDuration;

    /**
     * Request headers given to transformManifestFile and sent with the manifest request.
     */
    HashMap<String, String> headers;

    /**
     * Second header map, applied after headers, so an entry here with the same name replaces the
     * value set from headers.
     */
    HashMap<String, String> extraHeaders;

    /**
     * Root of the model tree, created when parseManifestNode meets the MPD element. It carries the
     * periods, the ContentProtection pssh entries keyed by their text in baseUrlsById, and the
     * psshData list that addPsshData grows.
     */
    Manifest manifest;

    /**
     * Set by recordDownloadFailure while running and cleared by resetForManifestUrl at the start
     * of each transform.
     */
    private boolean downloadFailed = false;

    /**
     * Reports whether stopDownload has not yet been called; recordDownloadFailure uses it to drop
     * errors raised during a stop.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Written by stopDownload and polled by the download, expansion and task-building loops,
     * possibly from another thread; volatile makes the change visible to them. Nothing in this
     * class sets it back to true, so a stopped instance stays stopped.
     */
    private volatile boolean running = true;

    /**
     * HTTP status of the latest response that was neither 200 nor 206, or 0 after
     * resetForManifestUrl.
     */
    private int httpErrorCode = 0;

    /**
     * Milliseconds from the status check to the first chunk read, measured once: downloadToFile
     * sets it only while it is still 0 or less, and resetForManifestUrl does not clear it, so
     * later downloads on the same instance keep the first value.
     */
    private long ttfb;

    /**
     * Reason text of the first failure recorded; later reasons are dropped while this is
     * non-empty.
     */
    private String downloadFailureCause = "";

    /**
     * Fixed at construction from the requested limit. When true, selectSegmentsForBitrate deletes
     * each representation except the chosen one from both the DOM and the model list; when false
     * the others stay in the manifest.
     */
    private boolean unlimitedDuration;
    public boolean isDownloadFailed() {
        return downloadFailed;
    }

    public int getHttpErrorCode() {
        return httpErrorCode;
    }

    public long getTTFB() {
        return ttfb;
    }

    /**
     * The limit arrives in seconds and is stored in milliseconds, so 300 becomes 300000. A value
     * of zero or less marks the download as unlimited.
     */
    public DashManifestTransformer(Context context, int bandwidthSaverDuration) {
        this.context = context;
        maxDuration = bandwidthSaverDuration * 1000;
        unlimitedDuration = maxDuration <= 0;
    }

    /**
     * Takes the limit, in seconds, from AnaUtils.getMaxContentDuration.
     */
    public DashManifestTransformer(Context context) {
        this(context, AnaUtils.getMaxContentDuration(context));
    }

    public void transformManifestFile(AnaFeedItem feedItemParam, String url,
                                      HashMap<String, String> headers,
                                      HashMap<String, String> extraHinfoHeaders,
                                      boolean isRedownload) {
        // Runs the stages in a fixed order: download the manifest to a temp file, parse it, pick
        // representations, expand templates, check DRM, download segments, check DRM again, then
        // write the manifest and meta file. Each stage reads what the one before left in the
        // model, so they cannot be reordered. Failures end the run through recordDownloadFailure
        // instead of an exception.
        feedItem = feedItemParam;
        // With Long.MAX_VALUE the startTime >= maxDuration check in buildSegmentTasks can never
        // end a list early.
        if (maxDuration <= 0) {
            // This means unlimited duration
            maxDuration = Long.MAX_VALUE;
        }
        this.headers = headers;
        this.extraHeaders = extraHinfoHeaders;
        // A preferred bitrate from the item replaces the default only when it is positive.
        if (feedItem.getPreferredBitrate() > 0) {
            preferredBitrate = feedItem.getPreferredBitrate();
        }
        DocumentBuilderFactory documentBuilderFactory
                = DocumentBuilderFactory.newInstance();
        // If the parser rejects these features the exception is swallowed and parsing goes on with
        // the factory's defaults.
        try {
            // Do not resolve external entities from the downloaded manifest
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // Parser does not support these features
        }
        // The base URL must be set before parsing, since relative addresses in the manifest are
        // resolved against it.
        resetForManifestUrl(url);
        DocumentBuilder builder;
        try {
            builder = documentBuilderFactory.newDocumentBuilder();
            // Create the file with a temp name first
            String tempFilePath = VocUtils.getMediaPath(context, feedItem)
                    + feedItem.getVideoFileName() + "_temp";
            File tmpFile = new File(tempFilePath);
            // A leftover temp file is moved aside and deleted; otherwise downloadToFile could find
            // a file at least as large as the response and return true without fetching the new
            // manifest.
            if (tmpFile.exists()) {
                // Delete existing file
                File newFile = new File(tmpFile.getAbsolutePath()
                        + System.currentTimeMillis());
                tmpFile.renameTo(newFile);
                newFile.delete();
            }
            // First download the file in local storage
            if (!downloadToFile(context, url, tempFilePath, 0, -1, false,
                    false, false, headers, extraHeaders)) {
                // A failed download has usually recorded its own reason already, and this text is
                // kept only when no earlier cause exists.
                recordDownloadFailure("Manifest file download failed");
                return;
            }
            // The manifest is parsed from the saved file rather than from the connection; parse
            // errors land in the catch block below.
            document = builder.parse(new FileInputStream(
                    new File(tempFilePath)));
            // Parse the document with DOM
            NodeList nodeList = document.getElementsByTagName("MPD");
            // A document without an MPD element is reported as a failure and nothing further is
            // done; only the first MPD element is used as the root.
            if (nodeList == null || nodeList.getLength() == 0) {
                recordDownloadFailure("Manifest file has no MPD tags");
                return;
            }
            Node rootNode = nodeList.item(0);
            // Now parse and transform the manifest file
            parseManifestNode(rootNode, "", null);
            // Handle bandwidth selection
            selectSegmentsForBitrate();
            // Expand segment templates into SegmentList
            expandSegmentTemplates();
            // Checks the pssh boxes found in the manifest before any segment is fetched; it can
            // only mark the item's DRM status and never stops the download.
            markDrmFailureByProtection();
            // Download all segments
            if (!downloadAllSegments()) {
                // Returning here means neither the rewritten manifest nor the meta file is
                // written.
                recordDownloadFailure("executeAllDownloadReplaceTasks failed");
                return;
            }

            // Runs after the segment downloads, since manifest.psshData is filled only through
            // addPsshData and is read here.
            markDrmFailureByPssh();

            // Write updated manifest file
            writeUpdatedManifestFile();

            // The meta file records pssh data from the manifest and from the segments; its write
            // errors are only printed, not recorded as a failure.
            writeMetaFile();


        } catch (Exception e) {
            // Catches parse errors, number format errors from attribute parsing, arithmetic errors
            // from zero durations and anything else the stages above throw.
            e.printStackTrace();
            Logger.e("DashManifestTransformer: exception occured, message = "
                    + e.getMessage());
            recordDownloadFailure("Generic exception in transformManifestFile : "
                    + e.getMessage());
        }
    }

    /**
     * Looks through the ContentProtection entries that held a cenc:pssh child. For the first whose
     * scheme matches the fixed URN and whose decoded pssh text gets null from
     * DrmUtils.getKeySetID, the value 4 is written to the drmstatus column of this item's feed row
     * and the loop ends, so the row is updated at most once.
     */
    private void markDrmFailureByProtection() {
        for (String uniqueId : manifest.baseUrlsById.keySet()) {
            // This local baseUrl is a BaseUrl model object and shadows the string field of the
            // same name.
            BaseUrl baseUrl = manifest.baseUrlsById.get(uniqueId);
            if (baseUrl.origin.toLowerCase().equalsIgnoreCase("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")
                    && DrmUtils.getKeySetID(context, feedItem,
                    Base64.decode(baseUrl.serviceLocation, Base64.DEFAULT), true) == null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("drmstatus", 4);
                context.getContentResolver().update(
                        AnaProviderContract.CONTENT_URI_FEEDS, contentValues,
                        "_id=?",
                        new String[]{feedItem.getId()});
                break;
            }
        }
    }

    /**
     * Same check as markDrmFailureByProtection, applied to the pssh pairs gathered through
     * addPsshData and matched against AnaFeedItem.WIDEVINE_UUID; the raw bytes are passed without
     * any decoding.
     */
    private void markDrmFailureByPssh() {
        for (VocFragmentedMp4Parser.UUIDPSSHDataPair uuidpsshDataPair : manifest.psshData) {
            if (uuidpsshDataPair.uuid.equals(AnaFeedItem.WIDEVINE_UUID)
                    && DrmUtils.getKeySetID(context, feedItem,
                    uuidpsshDataPair.psshData, true) == null) {
                // update content status in db
                ContentValues contentValues = new ContentValues();
                contentValues.put("drmstatus", 4);
                context.getContentResolver().update(
                        AnaProviderContract.CONTENT_URI_FEEDS, contentValues,
                        "_id=?",
                        new String[]{feedItem.getId()});
                break;
            }
        }
    }

    /**
     * Appends pssh pairs to manifest.psshData, which markDrmFailureByPssh and buildPsshString read
     * later, so manifest must already be parsed. Each pair is also logged at error level as
     * base64.
     */
    void addPsshData(ArrayList<VocFragmentedMp4Parser.UUIDPSSHDataPair> psshAtomData) {
        manifest.psshData.addAll(psshAtomData);
        for (VocFragmentedMp4Parser.UUIDPSSHDataPair pair : psshAtomData) {
            Logger.e("DashManifestTransformer: UUID: " + pair.uuid
                    + ", psshData = " + Base64.encodeToString(pair.psshData, Base64.DEFAULT));
        }
    }

    /**
     * Takes the directory of the manifest URL, so a/b/c.mpd gives a/b/, and clears the failure
     * flag and HTTP code. An empty URL leaves the previous base in place.
     */
    private void resetForManifestUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            baseUrl = parentUrlOf(url);
        }
        downloadFailed = false;
        httpErrorCode = 0;
    }

    /**
     * For each adaptation set, chooses the representation to download: the one whose bandwidth
     * equals preferredBitrate if any does, else the highest bandwidth. With bandwidths 500000,
     * 1048576 and 2000000 and the default preference, 1048576 wins; with a preference of 800000
     * none matches and 2000000 wins. The first match is enabled and moved to the front of both the
     * DOM and the list.
     */
    private void selectSegmentsForBitrate() {
        for (Period period : manifest.getPeriods()) {
            List<AdaptationSet> adaptationSetList = period.getAdaptationSets();
            for (AdaptationSet adaptationSet : adaptationSetList) {
                boolean foundPreferredBitrate = false;
                int maxBitrate = 0;
                List<Representation> representations = adaptationSet.getRepresentations();
                for (Representation representation : representations) {
                    if (representation.getBandwidth() == preferredBitrate) {
                        foundPreferredBitrate = true;
                    }
                    if (maxBitrate < representation.getBandwidth()) {
                        maxBitrate = representation.getBandwidth();
                    }
                }
                long targetBitrate;
                if (foundPreferredBitrate) {
                    targetBitrate = preferredBitrate;
                } else {
                    targetBitrate = maxBitrate;
                }
                // Only the first representation at the target bandwidth is chosen; later ones with
                // the same bandwidth are treated like all other unchosen ones and removed only in
                // unlimited mode.
                boolean alreadyAdded = false;
                Representation repToUse = null;
                Iterator<Representation> representationIterator = representations.iterator();
                while (representationIterator.hasNext()) {
                    Representation representation = representationIterator.next();
                    if (representation.getBandwidth() == targetBitrate) {
                        if (alreadyAdded) {
                            if (unlimitedDuration) {
                                // Keep only one representation of the target bitrate
                                representation.getNode().getParentNode()
                                        .removeChild(representation.getNode());
                                // The iterator's own remove keeps the list in step with the DOM
                                // without a ConcurrentModificationException.
                                representationIterator.remove();
                            }
                        } else {
                            alreadyAdded = true;
                            // Only this representation is enabled here, and expandSegmentTemplates
                            // and downloadAllSegments act on enabled ones.
                            representation.setEnabled(true);
                            repToUse = representation;
                            // Move it to the top
                            adaptationSet.getNode().insertBefore(representation.getNode(),
                                    adaptationSet.getNode().getFirstChild());
                        }
                    } else {
                        // When a duration limit is set, unchosen representations stay in both the
                        // DOM and the list.
                        if (unlimitedDuration) {
                            representation.getNode().getParentNode()
                                    .removeChild(representation.getNode());
                            representationIterator.remove();
                        }
                    }

                }
                // The DOM move above does not reorder the model list, so the chosen representation
                // is moved to index 0 here as well.
                adaptationSet.getRepresentations().remove(repToUse);
                adaptationSet.getRepresentations().add(0, repToUse);
            }
        }
    }

    /**
     * Turns each SegmentTemplate that applies to an enabled representation into an explicit
     * SegmentList under that representation, then removes templates from AdaptationSet and Period.
     * The running checks can end the walk midway; the DOM is then partly converted, but
     * downloadAllSegments returns false at once for the same flag, so nothing is written.
     */
    private void expandSegmentTemplates() {
        for (Period period : manifest.getPeriods()) {
            if (!running) {
                return;
            }
            List<AdaptationSet> adaptationSetList = period.getAdaptationSets();
            for (AdaptationSet adaptationSet : adaptationSetList) {
                if (!running) {
                    return;
                }
                List<Representation> representations = adaptationSet.getRepresentations();
                for (Representation representation : representations) {
                    if (!running) {
                        return;
                    }
                    SegmentTemplate segmentTemplate = DashUtils.findTagInHierarchy(representation, SegmentTemplate.class);
                    // An inherited template is cloned into the representation, so each
                    // representation holds its own copy before the parent-level templates are
                    // removed below; disabled representations keep that copy unexpanded.
                    if (segmentTemplate != null && !(segmentTemplate.getParent() instanceof Representation)) {
                        Node newNode = segmentTemplate.getNode().cloneNode(true);
                        representation.getNode().appendChild(newNode);
                        representation.setSegmentTemplate(segmentTemplate.copyWithParent(newNode, representation));
                    }
                    segmentTemplate = representation.getSegmentTemplate();
                    if (representation.isEnabled() && segmentTemplate != null) {
                        // A period without a usable duration falls back to the MPD's
                        // mediaPresentationDuration, both in milliseconds.
                        long duration = period.getDuration();
                        if (duration <= 0) {
                            duration = manifest.getDuration();
                        }
                        SegmentBase segmentNode = buildSegmentList(segmentTemplate, representation, duration);
                        representation.setSegmentBase(segmentNode);
                        // The SegmentList carries timescale, segment duration in timescale units
                        // and startNumber as attributes, followed by the Initialization node and
                        // one SegmentURL per segment.
                        Element node = (Element) segmentNode.getNode();
                        Attr timeScale = document.createAttribute("timescale");
                        timeScale.setValue(String.valueOf(segmentNode.getTimescale()));
                        node.setAttributeNode(timeScale);
                        timeScale = document.createAttribute("duration");
                        timeScale.setValue(String.valueOf(segmentNode.getDuration()));
                        node.setAttributeNode(timeScale);
                        timeScale = document.createAttribute("startNumber");
                        timeScale.setValue(String.valueOf(segmentNode.getStartNumber()));
                        node.setAttributeNode(timeScale);
                        // Appending moves the Initialization node; if it came from the template,
                        // it leaves the template before the template node is replaced.
                        node.appendChild(segmentNode.getInitialization().getNode());
                        for (SegmentUrl segmentUrl : segmentNode.getSegmentUrls()) {
                            node.appendChild(segmentUrl.getNode());
                        }
                        // The SegmentList takes the template's place in the representation, and
                        // the model drops its template reference.
                        representation.getNode().replaceChild(node, segmentTemplate.getNode());
                        representation.setSegmentTemplate(null);
                    }
                }
                // Parent-level templates are removed only after the set's representations are
                // done, because the loop above may still clone from them.
                SegmentTemplate segmentTemplate = adaptationSet.getSegmentTemplate();
                if (segmentTemplate != null) {
                    adaptationSet.getNode().removeChild(segmentTemplate.getNode());
                    adaptationSet.setSegmentTemplate(null);
                }
            }
            SegmentTemplate segmentTemplate = period.getSegmentTemplate();
            if (segmentTemplate != null) {
                period.getNode().removeChild(segmentTemplate.getNode());
                period.setSegmentTemplate(null);
            }
        }
    }

    /**
     * Builds the SegmentList model and its DOM nodes from a template. The template's own
     * Initialization is reused if it has one; otherwise one is made from the initialization URL
     * with number 0 and time 0, and given a SegmentDownloadTask whose node is the new sourceURL
     * attribute.
     */
    private SegmentBase buildSegmentList(SegmentTemplate segmentTemplate, Representation representation, long duration) {
        SegmentBase segmentNode = new SegmentBase(document.createElement("SegmentList"), segmentTemplate.getParent());
        segmentNode.setInitialization(segmentTemplate.getInitialization());
        String baseUrlResolved = DashUtils.resolveBaseUrl(representation, baseUrl);
        if (segmentNode.getInitialization() == null) {
            Element initNode = document.createElement("Initialization");
            segmentNode.setInitialization(new Initialization(initNode, segmentNode));
            UrlTemplate mediaTemplate = UrlTemplate.compile(segmentTemplate.getInitializationUrl());
            segmentNode.getInitialization().setUrl(DashUtils.resolveUrl(mediaTemplate
                    .buildUri(representation.getId(), 0, representation.getBandwidth(), 0), baseUrlResolved));
            segmentNode.getInitialization().setSource(new SegmentDownloadTask(context, this, feedItem));
            segmentNode.getInitialization().getSource().url = segmentNode.getInitialization().getUrl();
            segmentNode.getInitialization().getSource().representation = representation;
            Attr initAttr = document.createAttribute("sourceURL");
            initAttr.setValue(segmentNode.getInitialization().getUrl());
            initNode.setAttributeNode(initAttr);
            segmentNode.getInitialization().getSource().node = initAttr;
        }
        segmentNode.setTimeline(segmentTemplate.getTimeline());
        // A missing or non-positive timescale becomes 1, which keeps the later divisions by
        // timescale defined.
        if (segmentTemplate.getTimescale() <= 0) {
            segmentNode.setTimescale(1);
        } else {
            segmentNode.setTimescale(segmentTemplate.getTimescale());
        }
        segmentNode.setStartNumber(segmentTemplate.getStartNumber());
        long singleDuration = segmentTemplate.getDuration();
        // Without a fixed duration, the average segment length is derived from the timeline in
        // timescale units: a 60000 ms period with 30 entries at timescale 90000 gives 60000 / 30 *
        // 90000 / 1000 = 180000. The integer steps run left to right, so the first division
        // truncates.
        if (singleDuration <= 0 && segmentTemplate.getTimeline() != null) {
            singleDuration = duration / segmentTemplate.getTimeline().getSegments().size() *
                    segmentNode.getTimescale() / 1000;
        }
        segmentNode.setDuration(singleDuration);
        long startTime = 0;
        UrlTemplate intUrlTemplate = UrlTemplate.compile(segmentTemplate.getMediaUrl());
        // With a timeline, one SegmentURL is built per timeline entry, numbered upward from
        // startNumber and given the entry's start time in timescale units.
        if (segmentTemplate.getTimeline() != null &&
                segmentTemplate.getTimeline().getSegments().size() > 0) {
            int number = segmentTemplate.getStartNumber();
            for (int j = 0; j < segmentTemplate.getTimeline().getSegments().size(); j++) {
                SegmentUrl segmentUrl = new SegmentUrl(document.createElement("SegmentURL"), segmentNode);
                startTime = segmentTemplate.getTimeline().getSegments().get(j).getStartTime();
                // Each address is built from the media template with the representation id,
                // number, bandwidth and time, then resolved against the representation's base.
                segmentUrl.setMedia(DashUtils.resolveUrl(intUrlTemplate.buildUri(representation.getId(),
                        number, representation.getBandwidth(), startTime), baseUrlResolved));
                Attr attr = document.createAttribute("media");
                attr.setValue(segmentUrl.getMedia());
                ((Element) segmentUrl.getNode()).setAttributeNode(attr);
                segmentNode.getSegmentUrls().add(segmentUrl);
                number++;
            }
        } else {
            // Without a timeline, the count comes from fixed-length segments: duration 2000 at
            // timescale 1000 gives 2000 ms each, and a 10000 ms period gives 5 URLs numbered from
            // startNumber with times 2000, 4000 and so on up to 10000, since startTime is advanced
            // before each URL is built. A segment duration of 0 makes the division throw
            // ArithmeticException.
            long singlePeriod = (segmentNode.getDuration() * 1000) / segmentNode.getTimescale();
            int count = (int) (duration / singlePeriod);
            int number = segmentTemplate.getStartNumber();
            for (int j = 0; j < count; j++) {
                SegmentUrl segmentUrl = new SegmentUrl(document.createElement("SegmentURL"), segmentNode);
                startTime += singlePeriod;
                segmentUrl.setMedia(DashUtils.resolveUrl(intUrlTemplate.buildUri(representation.getId(),
                        number, representation.getBandwidth(), startTime), baseUrlResolved));
                Attr attr = document.createAttribute("media");
                attr.setValue(segmentUrl.getMedia());
                ((Element) segmentUrl.getNode()).setAttributeNode(attr);
                segmentNode.getSegmentUrls().add(segmentUrl);
                number++;
            }
        }
        return segmentNode;
    }

    /**
     * Walks the DOM depth first, wraps each recognised element in a model object linked to its
     * parent, and rewrites relative addresses in place. The object made for an element is the
     * parent passed to its children; unlisted elements, S and cenc:pssh pass null instead. The
     * baseUrl argument is passed down and reassigned by some branches, but addresses are resolved
     * from the parent chain and the baseUrl field. Several branches cast their parent or use
     * manifest, so elements must follow the usual MPD nesting.
     */
    private void parseManifestNode(Node node, String baseUrl, DashNode parentNode) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            DashNode newParent = null;
            if (node.getNodeName().equalsIgnoreCase("MPD")) {
                manifest = new Manifest(node, parentNode);
                NamedNodeMap attributeMap = node.getAttributes();
                // The presentation duration is stored in milliseconds and later serves as the
                // fallback for periods.
                if (attributeMap != null && attributeMap.getNamedItem("mediaPresentationDuration") != null) {
                    // Record MPD duration
                    long duration = parseDuration(attributeMap.getNamedItem("mediaPresentationDuration").getTextContent());
                    manifest.setDuration(duration);
                    Logger.d("DashManifestTransformer: This MPD has mediaPresentationDuration set to " + duration);
                }
                newParent = manifest;
            } else if (node.getNodeName().equalsIgnoreCase("Period")) {
                Period period = new Period(node, parentNode);
                manifest.getPeriods().add(period);
                NamedNodeMap attributeMap = node.getAttributes();
                // A Period without a positive duration attribute takes the MPD duration.
                if (attributeMap != null && attributeMap.getNamedItem("duration") != null) {
                    long duration = parseDuration(attributeMap.getNamedItem("duration").getTextContent());
                    if (duration > 0) {
                        period.setDuration(duration);
                    } else {
                        period.setDuration(manifest.getDuration());
                    }
                    Logger.d("DashManifestTransformer: This Period has duration set to " + duration);
                } else {
                    period.setDuration(manifest.getDuration());
                }
                newParent = period;
            } else if (node.getNodeName().equalsIgnoreCase("BaseURL")) {
                // The text of a BaseURL is resolved against its ancestors' base and written back.
                // Its model is a ContentProtection whose schemeIdUri holds the resolved URL;
                // downloadAllSegments fetches that URL whole for a representation with no
                // SegmentList or SegmentTemplate above it.
                String resolved = DashUtils.resolveUrl(node.getTextContent(), DashUtils.resolveBaseUrl(parentNode, this.baseUrl));
                Logger.d("DashManifestTransformer: BaseURL estimated: " + resolved);
                ContentProtection contentProtection = new ContentProtection(node, parentNode);
                contentProtection.setSchemeIdUri(resolved);
                if (parentNode instanceof DashContainer) {
                    ((DashContainer) parentNode).setContentProtection(contentProtection);
                } else if (parentNode instanceof Manifest) {
                    manifest.setProtection(contentProtection);
                }
                node.setTextContent(resolved);
                newParent = contentProtection;
            } else if (node.getNodeName().equalsIgnoreCase("AdaptationSet")) {
                // An AdaptationSet must sit directly under a Period, since its parent is cast to
                // Period.
                AdaptationSet adaptationSet = new AdaptationSet(node, parentNode);
                ((Period) parentNode).getAdaptationSets().add(adaptationSet);
                NamedNodeMap attributeMap = node.getAttributes();
                // The mimeType attribute is stored as the set's id and serves as the fallback
                // mimeType of its representations.
                if (attributeMap != null && getAttributeValue("mimeType", attributeMap) != null) {
                    adaptationSet.setId(getAttributeValue("mimeType", attributeMap));
                }
                newParent = adaptationSet;
            } else if (node.getNodeName().equalsIgnoreCase("Representation")) {
                Representation representation = new Representation(node, parentNode);
                AdaptationSet adaptationSet = (AdaptationSet) parentNode;
                adaptationSet.getRepresentations().add(representation);
                NamedNodeMap attributeMap = node.getAttributes();
                if (attributeMap != null) {
                    String representationId = getAttributeValue("id", attributeMap);
                    // A missing bandwidth becomes 0; a non-numeric one throws and aborts the
                    // transform.
                    int bandwidth = parseIntOrDefault(getAttributeValue("bandwidth", attributeMap), 0);
                    Logger.d("DashManifestTransformer: This Representation has representationID = " + representationId + " and bandwidth = " + bandwidth);
                    representation.setId(representationId);
                    representation.setBandwidth(bandwidth);
                    representation.setCodecs(getAttributeValue("codecs", attributeMap));
                    representation.setHeight(parseIntOrDefault(getAttributeValue("height", attributeMap), 0));
                    representation.setMimeType(getAttributeValue("mimeType", attributeMap) != null ?
                            getAttributeValue("mimeType", attributeMap) : adaptationSet.getId());
                }
                newParent = representation;
            } else if (node.getNodeName().equalsIgnoreCase("Initialization")) {
                Initialization initialization = new Initialization(node, parentNode);
                NamedNodeMap attributeMap = node.getAttributes();
                if (attributeMap != null) {
                    // A sourceURL is resolved against the base of the grandparent, normally the
                    // representation holding the SegmentList, written back into the attribute, and
                    // given a download task that points at that attribute.
                    String orig = getAttributeValue("sourceURL", attributeMap);
                    if (orig != null && !TextUtils.isEmpty(orig)) {
                        baseUrl = DashUtils.resolveUrl(orig, DashUtils.resolveBaseUrl(parentNode.getParent(), this.baseUrl));
                        initialization.setUrl(baseUrl);
                        setAttributeValue("sourceURL", attributeMap, baseUrl);
                        Logger.d("DashManifestTransformer: initializationUrl estimated: " + baseUrl);
                        SegmentDownloadTask task = new SegmentDownloadTask(context, this, feedItem);
                        task.url = baseUrl;
                        task.node = attributeMap.getNamedItem("sourceURL");
                        task.indexed = false;
                        initialization.setRange(getAttributeValue("range", attributeMap));
                        if (initialization.getRange() != null) {
                            long rangeStart = 0;
                            long rangeLength = -1;
                            // The range is split into a start and a byte count: 0-499 gives start
                            // 0 and length 500, while 500 alone gives start 500 and length -1,
                            // meaning to the end. The length goes into the task's rangeEnd field.
                            String[] rangeSplit = initialization.getRange().split("-");
                            rangeStart = parseLongOrDefault(rangeSplit[0], 0);
                            if (rangeSplit.length == 2) {
                                // Range length present
                                rangeLength = parseLongOrDefault(rangeSplit[1], 0) - rangeStart + 1;
                            }
                            task.rangeStart = rangeStart;
                            task.rangeEnd = rangeLength;
                        }
                        initialization.setSource(task);
                    }
                }
                newParent = initialization;
            } else if (node.getNodeName().equalsIgnoreCase("SegmentList")) {
                NamedNodeMap attributeMap = node.getAttributes();
                SegmentBase segmentBase = new SegmentBase(node, parentNode);
                if (attributeMap != null) {
                    // Missing attributes default to timescale 1, duration 0 and startNumber 1.
                    segmentBase.setTimescale(parseLongOrDefault(getAttributeValue(
                            "timescale", attributeMap), 1));
                    segmentBase.setDuration(parseLongOrDefault(getAttributeValue(
                            "duration", attributeMap), 0));
                    segmentBase.setStartNumber(parseIntOrDefault(getAttributeValue(
                            "startNumber", attributeMap), 1));
                    Logger.d("DashManifestTransformer: This SegmentList has timeScale = " + segmentBase.getTimescale() + ", duration = " + segmentBase.getDuration() + ", startNum = " + segmentBase.getStartNumber());
                }
                newParent = segmentBase;
            } else if (node.getNodeName().equalsIgnoreCase("SegmentTemplate")) {
                NamedNodeMap attributeMap = node.getAttributes();
                SegmentTemplate segmentTemplate = new SegmentTemplate(node, parentNode);
                if (attributeMap != null) {
                    String orig;
                    String resolved;
                    // Initialization and media are resolved against the base of the parent chain
                    // and written back into their attributes; an absent attribute is not added.
                    baseUrl = DashUtils.resolveBaseUrl(parentNode, this.baseUrl);
                    segmentTemplate.setTimescale(parseLongOrDefault(getAttributeValue(
                            "timescale", attributeMap), 1));
                    segmentTemplate.setDuration(parseLongOrDefault(getAttributeValue(
                            "duration", attributeMap), 0));
                    orig = getAttributeValue("initialization", attributeMap);
                    resolved = DashUtils.resolveUrl(orig, baseUrl);
                    segmentTemplate.setInitializationUrl(resolved);
                    setAttributeValue("initialization", attributeMap, resolved);
                    orig = getAttributeValue("media", attributeMap);
                    resolved = DashUtils.resolveUrl(orig, baseUrl);
                    segmentTemplate.setMediaUrl(resolved);
                    setAttributeValue("media", attributeMap, resolved);
                    segmentTemplate.setStartNumber(parseIntOrDefault(getAttributeValue(
                            "startNumber", attributeMap), 1));
                    Logger.d("DashManifestTransformer: This SegmentTemplate has timeScale = " + segmentTemplate.getTimescale() + ", duration = " + segmentTemplate.getDuration() + ", init = " + segmentTemplate.getInitializationUrl() + ", media = " + segmentTemplate.getMediaUrl() + ", startNum = " + segmentTemplate.getStartNumber());
                }
                newParent = segmentTemplate;
            } else if (node.getNodeName().equalsIgnoreCase("SegmentURL")) {
                // SegmentURLs are added to their SegmentList in document order, which
                // buildSegmentTasks relies on for numbering; the parent must be that SegmentList.
                SegmentUrl segmentUrl = new SegmentUrl(node, parentNode);
                ((SegmentBase) parentNode).getSegmentUrls().add(segmentUrl);
                NamedNodeMap attributeMap = node.getAttributes();
                if (attributeMap != null) {
                    String orig, resolved;
                    baseUrl = DashUtils.resolveBaseUrl(parentNode, this.baseUrl);
                    orig = getAttributeValue("media", attributeMap);
                    resolved = DashUtils.resolveUrl(orig, baseUrl);
                    setAttributeValue("media", attributeMap, resolved);
                    segmentUrl.setMedia(resolved);
                    segmentUrl.setMediaRange(getAttributeValue("mediaRange", attributeMap));
                    Logger.d("DashManifestTransformer: This SegmentURL has media = " + segmentUrl.getMedia() + ", mediaRange = " + segmentUrl.getMediaRange());
                }
                newParent = segmentUrl;
            } else if (node.getNodeName().equalsIgnoreCase("S")) {
                // Expands one S entry of a timeline. Without a positive t, the entry starts where
                // the previous one ended. Each entry adds r + 1 segments of length d: after a
                // segment at 0 lasting 100, S d=50 r=2 adds segments at 100, 150 and 200. An r of
                // -1 adds none.
                NamedNodeMap attributeMap = node.getAttributes();
                SegmentTimeline segmentTimeline = (SegmentTimeline) parentNode;
                long startTime = 0;
                if (segmentTimeline.getSegments().size() > 0) {
                    TimelineSegment timelineSegment = segmentTimeline.getSegments().get(segmentTimeline.getSegments().size() - 1);
                    startTime = timelineSegment.getStartTime() + timelineSegment.getDuration();
                }
                if (attributeMap != null) {
                    long start = parseLongOrDefault(getAttributeValue(
                            "t", attributeMap), 0);
                    long duration = parseLongOrDefault(getAttributeValue(
                            "d", attributeMap), 0);
                    int repeat = 1 + parseIntOrDefault(getAttributeValue(
                            "r", attributeMap), 0);
                    startTime = start > 0 ? start : startTime;
                    for (int j = 0; j < repeat; j++) {
                        TimelineSegment timelineSegment = new TimelineSegment(startTime + duration * j, duration);
                        segmentTimeline.getSegments().add(timelineSegment);
                    }
                }
            } else if (node.getNodeName().equalsIgnoreCase("SegmentTimeline")) {
                // The timeline is attached to whichever holder contains it, SegmentList or
                // SegmentTemplate.
                SegmentTimeline segmentTimeline = new SegmentTimeline(node, parentNode);
                if (parentNode instanceof SegmentBase) {
                    ((SegmentBase) parentNode).setTimeline(segmentTimeline);
                } else if (parentNode instanceof SegmentTemplate) {
                    ((SegmentTemplate) parentNode).setTimeline(segmentTimeline);
                }
                newParent = segmentTimeline;
            } else if (node.getNodeName().equalsIgnoreCase("ContentProtection")) {
                // ContentProtection is wrapped in a BaseUrl model: origin holds schemeIdUri and
                // url holds the item's key server. Its cenc:pssh child fills in the rest below.
                BaseUrl psshData = new BaseUrl(node, parentNode);
                psshData.origin = getAttributeValue("schemeIdUri", node.getAttributes());
                psshData.url = feedItem.getKeyServer();
                newParent = psshData;
            } else if (node.getNodeName().equalsIgnoreCase("cenc:pssh")) {
                // The base64 pssh text becomes both serviceLocation and the map key, so identical
                // pssh texts share one entry in baseUrlsById. The parent must be the
                // ContentProtection model.
                BaseUrl psshData = (BaseUrl) parentNode;
                psshData.serviceLocation = node.getTextContent();
                manifest.baseUrlsById.put(psshData.serviceLocation, psshData);
            }
            // Children are visited in document order, so an S sees the segments of earlier
            // siblings and a Period sees the MPD's duration.
            NodeList children = node.getChildNodes();
            if (children != null) {
                for (int j = 0; j < children.getLength(); j++) {
                    parseManifestNode(children.item(j), baseUrl, newParent);
                }
            }
        }
    }

    /**
     * Writes the meta file next to the manifest, named after the video file with a _dash.meta
     * suffix. The file is truncated and gets one PSSH: line from buildPsshString; I/O errors are
     * only printed.
     */
    private void writeMetaFile() {
        PrintWriter pw = null;
        try {
            File metaFile = new File(VocUtils.getMediaPath(context, feedItem)
                    + feedItem.getVideoFileName() + "_dash.meta");
            metaFile.createNewFile();
            // Write updated Meta content
            pw = new PrintWriter(new FileOutputStream(metaFile, false));
            pw.println("PSSH:" + buildPsshString());
            pw.flush();
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Serializes the edited DOM to the final manifest path, which is the temp path without its
     * _temp suffix. Failures are recorded through recordDownloadFailure.
     */
    private void writeUpdatedManifestFile() {
        Logger.e("DashManifestTransformer: writeUpdatedManifestFile called!");
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        try {
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(document);
            File manifestFile =
                    new File(VocUtils.getMediaPath(context, feedItem) +
                            feedItem.getVideoFileName());
            if (!manifestFile.exists()) {
                manifestFile.createNewFile();
            }
            StreamResult result =
                    new StreamResult(manifestFile);
            transformer.transform(source, result);

        } catch (TransformerException | IOException e) {
            e.printStackTrace();
            Logger.e("DashManifestTransformer: exception occured in writeUpdatedManifestFile, message = " + e.getMessage());
            recordDownloadFailure("Exception in writeUpdatedManifestFile : " + e.getMessage());
        }
    }

    /**
     * Returns the attribute's text, or null when it is absent.
     */
    private String getAttributeValue(String key, NamedNodeMap attributeMap) {
        return attributeMap.getNamedItem(key) != null ?
                attributeMap.getNamedItem(key).getTextContent() : null;
    }

    /**
     * Changes an existing attribute only; an absent one is not created.
     */
    private void setAttributeValue(String key, NamedNodeMap attributeMap, String value) {
        if (attributeMap.getNamedItem(key) != null) {
            attributeMap.getNamedItem(key).setTextContent(value);
        }
    }

    /**
     * Converts an ISO 8601 duration to milliseconds: PT1H2M3.5S gives 3600 + 120 + 3.5 = 3723.5
     * seconds, so 3723500 ms. Years and months use fixed second counts, and a leading minus yields
     * a negative result. A string the pattern rejects is read as hours, so 1.5 gives 5400000 ms,
     * and non-numeric text throws NumberFormatException.
     */
    private long parseDuration(String value) {
        Matcher m = durationPattern.matcher(value);
        if (m.matches()) {
            boolean negated = !TextUtils.isEmpty(m.group(1));
            String years = m.group(3);
            double durationSeconds = years != null ? Double.parseDouble(years)
                    * 31556908 : 0;
            String months = m.group(5);
            durationSeconds += months != null ? Double.parseDouble(months)
                    * 2629739 : 0;
            String days = m.group(7);
            durationSeconds += days != null ? Double.parseDouble(days)
                    * 86400 : 0;
            String hours = m.group(10);
            durationSeconds += hours != null ? Double.parseDouble(hours)
                    * 3600 : 0;
            String minutes = m.group(12);
            durationSeconds += minutes != null ? Double.parseDouble(minutes)
                    * 60 : 0;
            String seconds = m.group(14);
            durationSeconds += seconds != null ? Double.parseDouble(seconds)
                    : 0;
            long durationMillis = (long) (durationSeconds * 1000);
            return negated ? -durationMillis : durationMillis;
        }
        // A plain number is taken as hours
        return (long) (Double.parseDouble(value) * 3600 * 1000);
    }

    /**
     * Download file directly to disk
     */
    boolean downloadToFile(final Context context, final String url, final String filePath,
                           long rangeStart, long rangeLength, boolean limitFileSize,
                           boolean append, boolean sendProgress, HashMap<String, String> headers,
                           HashMap<String, String> extraHinfoHeaders) {
        // Streams one URL into filePath and returns true on a 200 or 206 response, or when an
        // existing file already seems complete. Failures set httpErrorCode and the failure cause
        // and return false, and a stop mid-transfer also returns false. Progress is estimated as a
        // share of the item's size divided by the number of segments.
        HttpURLConnection urlConnection = null;
        BufferedOutputStream outStream = null;
        int fileFrResponseCode = 200;
        boolean success = false;
        File file = new File(filePath);
        try {
            URL newUrl = new URL(url);
            urlConnection = (HttpURLConnection) newUrl.openConnection();
            // Connecting may take up to 20 seconds and each read up to 30 seconds.
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(30000);
            // A Range header is sent only when a part is requested: start 100 with length 50 gives
            // bytes=100-149, and start 100 with length -1 gives bytes=100-.
            if (rangeStart != 0 || rangeLength != -1) {
                String rangePart = "bytes=" + rangeStart + "-";
                if (rangeLength != -1) {
                    rangePart += (rangeStart + rangeLength - 1);
                }
                urlConnection.setRequestProperty("Range", rangePart);
            }
            // Send extra headers
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    urlConnection.setRequestProperty(header.getKey(), header.
                            getValue());
                }
            }

            if (extraHinfoHeaders != null) {
                for (Map.Entry<String, String> extraHe :
                        extraHinfoHeaders.entrySet()) {
                    urlConnection.setRequestProperty(extraHe.getKey(), extraHe.
                            getValue());
                }
            }

            urlConnection.connect();
            // Check if the file exists, delete if it exists
            if (file.exists()) {
                if (urlConnection.getContentLength() > 0 && urlConnection.getContentLength()
                        <= file.length() && rangeLength <= 0) {
                    Logger.d("DashManifestTransformer: Trying to download same file again, filePath = " + filePath + "\n URL = " + url);
                    return true;
                } else if (!append) {
                    Logger.d("DashManifestTransformer: Deleting existing file, filePath = " + filePath + "\n URL = " + url);
                    File tempFile = new File(file.getAbsolutePath()
                            + System.currentTimeMillis());
                    file.renameTo(tempFile);
                    tempFile.delete();
                }
            }
            fileFrResponseCode = urlConnection.getResponseCode();
            byte[] data = new byte[4096];
            int count;
            int totalCount = 0;
            long startTime = System.currentTimeMillis();
            // 206 is accepted alongside 200 because ranged requests are answered with it.
            if (fileFrResponseCode == HttpURLConnection.HTTP_OK
                    || fileFrResponseCode == HttpURLConnection.HTTP_PARTIAL) {
                outStream = new BufferedOutputStream(new FileOutputStream(file,
                        append));
                InputStream inStream = urlConnection.getInputStream();
                // The item is reloaded so progress adds to the bytesDownloaded value stored now.
                feedItem = VocUtils.getFeedItemById(this.context, feedItem.getId());
                int contentLenForProgress = urlConnection.getContentLength();
                // The segment count is kept at 1 or more so the progress share below never divides
                // by zero; with no manifest yet the share is the whole item.
                int noOfSegments = 1;
                if (manifest != null) {
                    noOfSegments = DashUtils.countSegments(manifest);
                    if (noOfSegments == 0) {
                        noOfSegments = 1;
                    }
                }
                long lastSent = 0;
                while ((count = inStream.read(data)) > 0) {
                    // A stop ends the transfer at the next chunk with false; finally still closes
                    // the output stream and disconnects.
                    if (!running) {
                        return false;
                    }
                    // Set first byte time
                    if (ttfb <= 0) {
                        ttfb = System.currentTimeMillis() - startTime;
                    }
                    outStream.write(data, 0, count);
                    outStream.flush();
                    totalCount += count;
                    // Send download progress at the configured interval
                    long currentTime = System.currentTimeMillis();
                    // Progress is sent at most once per configured interval. With 2000000 of
                    // 4000000 bytes read, an item size of 100000000 and 50 segments, the estimate
                    // is 0.5 * 100000000 / 50 = 1000000 added to bytesDownloaded. Without a
                    // content length, the raw byte count is used.
                    if (sendProgress && currentTime - lastSent >= VocUtils.getDownloadStatusInterval()) {
                        lastSent = currentTime;
                        long sizeForProgress = totalCount;
                        if (contentLenForProgress > 0) {
                            sizeForProgress = (long) ((float) totalCount / contentLenForProgress *
                                    feedItem.getSize() / noOfSegments);
                        }
                        long approxDownloaded = feedItem.getBytesDownloaded()
                                + sizeForProgress;
                        if (approxDownloaded > 0 && running) {
                            AnaUtils.sendDownloadData(this.context, feedItem.getId(),
                                    approxDownloaded, currentTime - startTime);
                        }
                    }
                    // With limitFileSize, reading stops once the file reaches the per-file limit,
                    // and the partial file still counts as success.
                    if (limitFileSize && file.length()
                            >= AnaUtils.getIndividualFileLimit(context)) {
                        break;
                    }
                }
                Logger.d("DashManifestTransformer: Bytes written in file with filePath = " + filePath + " is " + totalCount);
                inStream.close();
                success = true;
            } else {
                Logger.d("DashManifestTransformer: responseCode = " + fileFrResponseCode + " while trying to download file with filePath = " + filePath + "\n URL = " + url);
                // Any status other than 200 or 206 is recorded as the HTTP error and the method
                // returns false.
                httpErrorCode = fileFrResponseCode;
                recordDownloadFailure("Http error exception : Downloading failed, url = " + url + ", http response code = " + httpErrorCode);
            }

        } catch (Exception e) {
            recordDownloadFailure("Generic exception in cacheUrlIntoFile : " + e.getMessage());
            Logger.e("DashManifestTransformer: Couldn't cache url = " + url);
            // Only an I/O failure deletes the partial file; other exceptions leave it on disk.
            if (file.exists() && e instanceof IOException) {
                // Delete file
                File tempFile = new File(file.getAbsolutePath()
                        + System.currentTimeMillis());
                file.renameTo(tempFile);
                tempFile.delete();
            }
        } finally {
            // Cleanup whatever is opened
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.e("DashManifestTransformer: Couldn't close outstream");
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return success;
    }

    /**
     * Returns the URL up to and including its last slash, or an empty string for null or a URL
     * without a slash.
     */
    private String parentUrlOf(String url) {
        String base = "";
        if (url == null) {
            return base;
        }
        int lastSlashIndex = url.lastIndexOf('/');
        if (lastSlashIndex != -1) {
            base = url.substring(0, lastSlashIndex + 1);
        }
        return base;
    }

    /**
     * Clears the flag the loops poll; the current transfer stops at its next chunk, and failures
     * raised afterward are not recorded.
     */
    public void stopDownload() {
        Logger.d("DashManifestTransformer: Stopping DASH download");
        running = false;
    }

    public String getDownloadFailureCause() {
        return downloadFailureCause;
    }

    /**
     * Downloads each enabled representation in period, adaptation set and representation order,
     * stopping at the first failure with false. downloadedNodes makes sure a SegmentList,
     * SegmentTemplate or BaseURL model shared by several representations through inheritance is
     * fetched once.
     */
    private boolean downloadAllSegments() {
        if (!running) return false;
        // The total segment count sets each segment's share of the item size in the progress
        // reports.
        int noOfSegments = DashUtils.countSegments(manifest);
        HashSet<DashNode> downloadedNodes = new HashSet<>();
        for (Period period : manifest.getPeriods()) {
            if (!running) {
                return false;
            }
            List<AdaptationSet> adaptationSetList = period.getAdaptationSets();
            for (AdaptationSet adaptationSet : adaptationSetList) {
                if (!running) {
                    return false;
                }
                List<Representation> representations = adaptationSet.getRepresentations();
                for (Representation representation : representations) {
                    if (!running) {
                        return false;
                    }
                    if (!representation.isEnabled()) {
                        continue;
                    }
                    SegmentBase segmentBase = DashUtils.findTagInHierarchy(representation, SegmentBase.class);
                    SegmentTemplate segmentTemplate = DashUtils.findTagInHierarchy(representation, SegmentTemplate.class);
                    ContentProtection contentProtection = DashUtils.findTagInHierarchy(representation, ContentProtection.class);
                    // For an explicit list, the Initialization's task runs first, then one task
                    // per SegmentURL up to the duration limit.
                    if (segmentBase != null && !downloadedNodes.contains(segmentBase)) {
                        if (segmentBase.getInitialization() != null) {
                            if (!segmentBase.getInitialization().getSource().download()) {
                                return false;
                            }
                        }
                        ArrayList<SegmentDownloadTask> tasks = buildSegmentTasks(segmentBase, representation);
                        for (SegmentDownloadTask task : tasks) {
                            long startTime = System.currentTimeMillis();
                            boolean downloaded = task.download();
                            long endTime = System.currentTimeMillis();
                            if (!downloaded) {
                                return false;
                            }
                            // After each segment the item is reloaded and its size divided by the
                            // segment count is added: a 50000000-byte item with 100 segments adds
                            // 500000 per segment. Progress is sent only while running.
                            if (running) {
                                feedItem = VocUtils.getFeedItemById(this.context, feedItem.getId());
                                long fileSize = feedItem.getBytesDownloaded() + (feedItem.getSize()
                                        / noOfSegments);
                                AnaUtils.sendDownloadData(this.context, feedItem.getId(),
                                        fileSize, endTime - startTime);
                            }
                        }
                        downloadedNodes.add(segmentBase);
                    }
                    // A template is fetched with two template tasks, one for the initialization
                    // address and one for the numbered media segments over the period's duration.
                    if (segmentTemplate != null && !downloadedNodes.contains(segmentTemplate)) {
                        if (segmentTemplate.getInitialization() != null) {
                            if (!segmentTemplate.getInitialization().getSource().download()) {
                                return false;
                            }
                        }
                        TemplateDownloadTask downloadInitTask = buildInitTask(segmentTemplate, representation);
                        TemplateDownloadTask downloadSegmentTemplateTask = buildSegmentTemplateTask(segmentTemplate,
                                representation, period.getDuration());
                        if (!downloadInitTask.download()) return false;
                        if (!downloadSegmentTemplateTask.download()) return false;
                        downloadedNodes.add(segmentTemplate);
                    }
                    // A representation with only a BaseURL model above it is fetched as one whole
                    // file, with unlimited set on its task.
                    if (contentProtection != null && segmentTemplate == null && segmentBase == null && !downloadedNodes.contains(contentProtection)) {
                        SegmentDownloadTask task = new SegmentDownloadTask(context, this, feedItem);
                        task.url = contentProtection.getSchemeIdUri();
                        task.node = contentProtection.getNode();
                        task.indexed = false;
                        task.unlimited = true;
                        if (!task.download()) {
                            return false;
                        }
                        downloadedNodes.add(contentProtection);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds the media task for a template. The segment length in milliseconds is duration * 1000
     * / timescale, so duration 4 at timescale 1 gives 4000 ms, and a 60000 ms period then gives 15
     * segments. The task's node is the template's media attribute.
     */
    private TemplateDownloadTask buildSegmentTemplateTask(SegmentTemplate segmentTemplate, Representation representation, long duration) {
        TemplateDownloadTask task = new TemplateDownloadTask(context, this, feedItem.getVideoFileName());
        task.node = segmentTemplate.getNode().getAttributes().getNamedItem("media");
        int singlePeriod = (int) ((segmentTemplate.getDuration() * 1000) / segmentTemplate.getTimescale());
        task.segmentCount = (int) (duration / singlePeriod);
        task.segmentDuration = singlePeriod;
        task.startNumber = segmentTemplate.getStartNumber();
        task.mediaTemplate = segmentTemplate.getMediaUrl();
        task.baseUrl = DashUtils.resolveBaseUrl(representation, baseUrl);
        task.segmentList = segmentTemplate.getTimeline();
        task.representation = representation;
        return task;
    }

    /**
     * Builds a single-segment task for the template's initialization address, pointing at its
     * initialization attribute.
     */
    private TemplateDownloadTask buildInitTask(SegmentTemplate segmentTemplate, Representation representation) {
        TemplateDownloadTask task = new TemplateDownloadTask(context, this, feedItem.getVideoFileName());
        task.node = segmentTemplate.getNode().getAttributes().getNamedItem("initialization");
        task.singleSegment = true;
        task.mediaTemplate = segmentTemplate.getInitializationUrl();
        task.baseUrl = DashUtils.resolveBaseUrl(representation, baseUrl);
        task.representation = representation;
        return task;
    }

    /**
     * Makes one task per SegmentURL in list order, numbered from startNumber, with the byte range
     * from mediaRange parsed as in the Initialization branch. Each task is added before the limit
     * check, so the segment that crosses maxDuration is still included: with 2-second segments and
     * a 5000 ms limit, the third task brings the total to 6000 and ends the list.
     */
    private ArrayList<SegmentDownloadTask> buildSegmentTasks(SegmentBase segmentBase,
                                                             Representation representation) {
        ArrayList<SegmentDownloadTask> downloadTasks =
                new ArrayList<>();
        long startTime = 0;
        for (int j = 0; j < segmentBase.getSegmentUrls().size(); j++) {
            if (!running) {
                // No need to create tasks anymore since stop was requested
                return downloadTasks;
            }
            SegmentUrl segmentUrl = segmentBase.getSegmentUrls().get(j);
            SegmentDownloadTask task = new SegmentDownloadTask(context, this, feedItem);
            task.url = segmentUrl.getMedia();
            task.node = segmentUrl.getNode().getAttributes().getNamedItem("media");
            task.representation = representation;
            task.indexed = true;
            task.index = segmentBase.getStartNumber() + j;
            String range = segmentUrl.getMediaRange();
            if (range != null) {
                long rangeStart = 0;
                long rangeLength = -1;
                String[] rangeSplit = range.split("-");
                rangeStart = parseLongOrDefault(rangeSplit[0], 0);
                if (rangeSplit.length == 2) {
                    // Range length present
                    rangeLength = parseLongOrDefault(rangeSplit[1], 0) - rangeStart + 1;
                }
                task.rangeStart = rangeStart;
                task.rangeEnd = rangeLength;
            }
            downloadTasks.add(task);
            // Break out of loop if limit reached
            if (segmentBase.getTimeline() != null) {
                startTime += (segmentBase.getTimeline().getSegments().get(j).getDuration() * 1000) /
                        (segmentBase.getTimescale());
            } else {
                startTime += (segmentBase.getDuration() * 1000) /
                        (segmentBase.getTimescale());
            }
            if (startTime >= maxDuration) {
                break;
            }
        }
        return downloadTasks;
    }

    /**
     * Null gives the default; text that is not an integer throws NumberFormatException.
     */
    private int parseIntOrDefault(String value, int defaultValue) {
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    /**
     * Null gives the default; text that is not a long integer throws NumberFormatException.
     */
    private long parseLongOrDefault(String value, long defaultValue) {
        return value == null ? defaultValue : Long.parseLong(value);
    }

    /**
     * Records first error. Ignores any after the first one.
     * Also ignores any errors after the transformer has been stopped.
     */
    void recordDownloadFailure(String reason) {
        if (!isRunning()) {
            // Don't record error once transformer is being stopped
            return;
        }
        // downloadFailed is set on each call made while running, while the cause text keeps only
        // the first value.
        downloadFailed = true;
        //ignore if we've already recorded a failure.
        if (TextUtils.isEmpty(downloadFailureCause)) {
            downloadFailureCause = reason;
        }
    }

    /**
     * Lists the manifest's pssh texts, already base64, then the base64 encoding of each pair from
     * the segments, each followed by a comma, so two entries give A,B,. Map key order is not
     * fixed. Base64.DEFAULT wraps lines and ends each encoding with a newline, so the result can
     * span several lines.
     */
    private String buildPsshString() {
        StringBuilder csvPsshBuilder = new StringBuilder();
        // PSSH data found in the manifest
        for (String baseUrlKey : manifest.baseUrlsById.keySet()) {
            csvPsshBuilder.append(baseUrlKey).append(",");
        }
        // PSSH data collected from the downloaded segments
        for (VocFragmentedMp4Parser.UUIDPSSHDataPair uuidpsshDataPair : manifest.psshData) {
            csvPsshBuilder.append(Base64.encodeToString(uuidpsshDataPair.psshData, Base64.DEFAULT)).append(",");
        }
        return csvPsshBuilder.toString();
    }
}
