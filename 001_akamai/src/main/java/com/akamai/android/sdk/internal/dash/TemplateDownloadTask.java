package com.akamai.android.sdk.internal.dash;

import android.content.Context;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.dash.util.UrlTemplate;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Node;

class TemplateDownloadTask {
    String mediaTemplate;
    String baseUrl;
    long segmentDuration;
    int segmentCount;
    int startNumber;

    boolean singleSegment = false;
    Representation representation;
    SegmentTimeline segmentList;

    Node node;

    private DashManifestTransformer transformer;
    private Context context;
    private String prefix;

    TemplateDownloadTask(Context context, DashManifestTransformer transformer, String videoName) {
        prefix = videoName;
        this.transformer = transformer;

        this.context = context;

        if (singleSegment) {
            segmentDuration = 0;
            segmentCount = 1;
            startNumber = 1;
        }
    }

    public final boolean download() {
        if (!transformer.isRunning()) {
            return false;
        }

        ArrayList<Segment> segmentsFromGivenRepresentation;
        segmentsFromGivenRepresentation = buildSegments(representation);

        // buildSegments returns null only when no media template is set; that case is recorded as
        // a failure and the node is left unchanged.
        if (segmentsFromGivenRepresentation == null) {
            transformer.recordDownloadFailure("segmentsFromGivenRepresentation == null");
            return false;
        }

        boolean ok;
        ok = downloadSegments(segmentsFromGivenRepresentation);
        if (ok) {
            // The local template is written whenever downloadSegments returns true. That includes
            // an empty segment list, and a loop stopped by the duration limit right after a
            // successful segment.
            node.setTextContent("file://" + mediaPathTemplate());
            Logger.d("DashManifestTransformer: Node named " + node.getNodeName() + " settextcontent to " + node.getTextContent());
        } else {
            transformer.recordDownloadFailure("All segments couldn't be downloaded");
        }
        return ok;
    }

    private boolean downloadSegments(ArrayList<Segment> segments) {
        boolean download = true;
        int durationDownloaded = 0;
        String mediaPath = VocUtils.getMediaPath(context, transformer.feedItem);
        for (int i = 0; i < segments.size(); i++) {
            if (!transformer.isRunning()) {
                return false;
            }
            // Every segment name is checked against the media folder before its transfer; a single
            // name that escapes the folder ends the whole download with false.
            if (!isWithinFolder(mediaPath, segments.get(i).fileName)) {
                Logger.d("DashManifestTransformer: file name " + segments.get(i).fileName + " resolves outside the media folder");
                return false;
            }
            long st = System.currentTimeMillis();
            download = transformer.downloadToFile(context, segments.get(i).url, mediaPath + segments.get(i).fileName, 0, -1, true, false, false, transformer.headers, transformer.extraHeaders);
            // Progress is sent even when this segment failed, before the break below. The feed
            // item is re-read so getBytesDownloaded reflects earlier writes, and each segment
            // counts as an equal share of the item size. Example: size 10,000,000 over 50 manifest
            // segments with 2,000,000 already downloaded reports 2,200,000 bytes.
            if (!singleSegment && transformer.isRunning()) {
                // report download progress for the feed item
                transformer.feedItem = VocUtils.getFeedItemById(context, transformer.feedItem.getId());
                long totalBytes = (transformer.feedItem.getSize() / DashUtils.countSegments(transformer.manifest)) + transformer.feedItem.getBytesDownloaded();
                AnaUtils.sendDownloadData(context, transformer.feedItem.getId(), totalBytes, System.currentTimeMillis() - st);
            }
            if (!download) {
                break;
            }

            // Index i matches the timeline entry that produced segment i, because buildSegments
            // creates one segment per entry in the same order. Example: an entry duration of
            // 180000 with timescale 90000 adds 2000.
            if (segmentList != null && segmentList.getSegments().size() > 0) {
                SegmentTemplate adaptation = (SegmentTemplate) segmentList.getParent();
                // Entry duration is scaled to milliseconds and divided by the adaptation's
                // timescale; a zero timescale would throw ArithmeticException.
                durationDownloaded += (1000L * ((TimelineSegment) segmentList.getSegments().get(i)).getDuration()) / adaptation.getTimescale();
            } else {
                durationDownloaded += segmentDuration;
            }

            // The limit is checked only after a successful segment, so the last one may push the
            // total past maxDuration; the method then returns true.
            if (durationDownloaded >= transformer.maxDuration) {
                Logger.d("DashManifestTransformer: durationDownloaded = " + durationDownloaded);
                break;
            }
        }

        return download;
    }

    /**
     * Example without a timeline: startNumber 1, segmentCount 3 and segmentDuration 2000 give
     * numbers 1, 2 and 3 with times 0, 2000 and 4000 substituted into the template. With a
     * timeline, times come from each entry's start time and numbers still count up from
     * startNumber.
     */
    private ArrayList<Segment> buildSegments(Representation representation) {
        if (mediaTemplate == null || mediaTemplate.isEmpty()) {
            return null;
        }

        ArrayList<Segment> list = new ArrayList<>();

        UrlTemplate urlTemplate = UrlTemplate.compile(mediaTemplate);

        if (singleSegment) {
            Segment segment = new Segment();
            segment.url = DashUtils.resolveUrl(urlTemplate.buildUri(representation.getId(), 0, representation.getBandwidth(), 0), baseUrl);
            segment.fileName = segmentFileName(0, 0, representation);
            list.add(segment);
        } else {
            long ts = 0;
            int number = startNumber;
            if (segmentList != null && segmentList.getSegments().size() > 0) {
                number = startNumber;
                for (int i = 0; i < segmentList.getSegments().size(); i++) {
                    Segment segment = new Segment();
                    ts = ((TimelineSegment) segmentList.getSegments().get(i)).getStartTime();
                    segment.url = DashUtils.resolveUrl(urlTemplate.buildUri(representation.getId(), number, representation.getBandwidth(), ts), baseUrl);
                    segment.fileName = segmentFileName(number, ts, representation);
                    list.add(segment);
                    number++;
                }
            } else {
                for (int i = 0; i < segmentCount; i++) {
                    Segment segment = new Segment();
                    segment.url = DashUtils.resolveUrl(urlTemplate.buildUri(representation.getId(), number, representation.getBandwidth(), ts), baseUrl);
                    segment.fileName = segmentFileName(number, ts, representation);
                    list.add(segment);
                    ts += segmentDuration;
                    number++;
                }
            }
        }

        return list;
    }

    private static boolean isWithinFolder(String folder, String fileName) {
        try {
            String base = new File(folder + "_").getAbsoluteFile().getParentFile().getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return new File(folder + fileName).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The time argument does not affect the name. Multi-segment files are keyed by number, so they
     * match the $Number$ form written by mediaPathTemplate.
     */
    private String segmentFileName(int number, long time, Representation representation) {
        String ret;
        if (singleSegment) {
            ret = prefix + "_" + representation.getId() + "_" + representation.getBandwidth();
        } else {
            ret = prefix + "_" + representation.getId() + "_" + representation.getBandwidth() + "_" + number;
        }
        return ret;
    }

    /**
     * Leaves $RepresentationID$, $Bandwidth$ and $Number$ unresolved, so substituting them yields
     * exactly the names segmentFileName produced.
     */
    private String mediaPathTemplate() {
        String filename;
        if (singleSegment) {
            filename = this.prefix + "_" + "$RepresentationID$" + "_" + "$Bandwidth$";
        } else {
            filename = this.prefix + "_" + "$RepresentationID$" + "_" + "$Bandwidth$" + "_" + "$Number$";
        }
        return VocUtils.getMediaPath(context, transformer.feedItem) + filename;
    }

    /**
     * Pairs a resolved remote URL with the local file name it is saved under inside the media
     * folder.
     */
    private class Segment {
        String url;
        String fileName;
    }
}
