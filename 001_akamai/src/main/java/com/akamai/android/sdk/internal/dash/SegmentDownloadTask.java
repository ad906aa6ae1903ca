/*
 * Downloads one byte range of a DASH resource into the feed item's media folder, then rewrites the
 * given manifest XML node to point at the local file. Callers fill in the package-visible fields
 * (url, node, representation, range, indexed, index, unlimited) before calling download(). When
 * the task is not indexed, download() first parses the remote file for PSSH pairs and hands them
 * to the shared transformer. The transformer supplies the running flag, the HTTP headers and the
 * file transfer itself.
 */
package com.akamai.android.sdk.internal.dash;

import android.content.Context;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.dash.drm.DefaultExtractorInput;
import com.akamai.android.sdk.internal.dash.drm.VocFragmentedMp4Parser;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Node;

class SegmentDownloadTask {
    private DashManifestTransformer transformer;
    Representation representation;
    long rangeStart;
    long rangeEnd;
    Node node;

    String url;

    boolean indexed = false;
    int index;
    boolean unlimited;
    private AnaFeedItem feedItem;
    private Context context;
    private String videoFileName;

    /**
     * The range starts at 0 and -1; download() passes both to downloadToFile unchanged unless a
     * caller overwrites the fields.
     */
    SegmentDownloadTask(Context context, DashManifestTransformer transformer, AnaFeedItem feedItem) {
        rangeStart = 0;
        rangeEnd = -1;

        videoFileName = feedItem.getVideoFileName();
        this.context = context;
        this.transformer = transformer;
        this.feedItem = feedItem;
    }

    public boolean download() {
        if (!transformer.isRunning()) {
            return false;
        }

        // Only unindexed tasks are parsed for PSSH data. fetchPssh catches every exception, so a
        // failed fetch or parse does not stop the download below.
        if (!indexed) {
            fetchPssh();
        }

        String file = fileName();
        String path = VocUtils.getMediaPath(context, feedItem);
        if (!isWithinFolder(path, file)) {
            Logger.d("DashManifestTransformer: file name " + file + " resolves outside the media folder");
            return false;
        }
        if (transformer.downloadToFile(context, url, path + file, rangeStart, rangeEnd, true, false, unlimited, transformer.headers, transformer.extraHeaders)) {
            node.setTextContent("file://" + path + file);

            Logger.d("DashManifestTransformer: Node named " + node.getNodeName() + " settextcontent to " + node.getTextContent());
            return true;
        }

        return false;
    }

    private void fetchPssh() {
        try {
            URL url1 = new URL(this.url);
            InputStream is = ((HttpURLConnection) url1.openConnection()).getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            try {
                VocFragmentedMp4Parser vocFragmentedMp4Parser = new VocFragmentedMp4Parser();
                vocFragmentedMp4Parser.parse(new DefaultExtractorInput(is, 0, Long.MAX_VALUE));
                ArrayList psshData = vocFragmentedMp4Parser.getUUIDPSSHDataPairs();
                transformer.addPsshData(psshData);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                bis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both paths are canonicalized so ".." and links are resolved before the prefix comparison.
     * Appending "_" makes getParentFile return the folder itself when the folder ends with a
     * separator. Example: folder "/m/" and name "../x" give base "/m/" and target "/x", so false
     * is returned.
     */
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
     * Unindexed tasks get one name per representation and indexed tasks add the index. Tasks with
     * no representation use the current time, so separate miscellaneous files do not share a name.
     */
    private String fileName() {
        if (representation == null) {
            return videoFileName + "_" + "misc_file" + "_" + System.currentTimeMillis();
        } else if (!indexed) {
            return videoFileName + "_" + representation.getId() + "_" + representation.getBandwidth();
        } else {
            return videoFileName + "_" + representation.getId() + "_" + representation.getBandwidth() + "_" + index;
        }
    }

}
