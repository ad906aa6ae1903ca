/*
 * Works over a parsed DASH manifest tree of Manifest, Period, AdaptationSet and Representation
 * nodes linked by parent references. findTagInHierarchy walks from a node up through its parents
 * to the nearest SegmentBase, SegmentTemplate or ContentProtection. countSegments uses it for each
 * representation and counts each downloadable item once. The URL helpers resolve relative URLs and
 * prefer a ContentProtection scheme URI over a base URL when one is set.
 */
package com.akamai.android.sdk.internal.dash;

import android.text.TextUtils;

import com.akamai.android.sdk.internal.dash.util.UriUtil;

import java.util.ArrayList;
import java.util.HashSet;

class DashUtils{

    static int countSegments(Manifest manifest){
        int count = 0;
        // processed compares by identity, since DashNode defines no equals or hashCode, so an
        // element shared by several representations through a common ancestor is counted once.
        HashSet<DashNode> processed = new HashSet<DashNode>();
        ArrayList<Period> periods = manifest.getPeriods();
        for (Period period : periods){
            ArrayList<AdaptationSet> adaptationSets = period.getAdaptationSets();
            for (AdaptationSet adaptationSet : adaptationSets){
                ArrayList<Representation> representations = adaptationSet.getRepresentations();
                // level of representation
                for (Representation representation : representations){
                    SegmentBase segmentBase = (SegmentBase) findTagInHierarchy(representation, SegmentBase.class);
                    SegmentTemplate segmentTemplate = (SegmentTemplate) findTagInHierarchy(representation, SegmentTemplate.class);
                    ContentProtection protection = (ContentProtection) findTagInHierarchy(representation, ContentProtection.class);

                    // add segment entries
                    if (segmentBase != null && !processed.contains(segmentBase)){
                        // A SegmentBase adds one for each listed segment URL.
                        count+=segmentBase.getSegmentUrls().size();
                        processed.add(segmentBase);
                    }

                    if (segmentTemplate != null && !processed.contains(segmentTemplate)){
                        if (segmentTemplate.getTimeline() != null) {
                            // When a timeline is present it decides the count, and the template
                            // duration is ignored.
                            count+=segmentTemplate.getTimeline().getSegments().size();
                        } else {
                            long duration = period.getDuration();
                            // A period duration of 0 or less, which is the default when unset,
                            // falls back to the manifest duration.
                            if (duration <= 0){
                                duration = manifest.getDuration();
                            }
                            // The per-segment duration is computed as duration*1000/timescale.
                            // For example, 4 * 1000 / 1 = 4000. A timescale of 0 throws
                            // ArithmeticException, and a result of 0 makes the division on the
                            // next line throw.
                            int segmentDur = (int)(segmentTemplate.getDuration() * 1000 / segmentTemplate.getTimescale());

                            // Integer division drops a partial last segment; for example, 61000 /
                            // 4000 = 15.
                            count+= (int)(duration / segmentDur);
                        }
                        processed.add(segmentTemplate);
                    }

                    // add possible crypt data
                    if (protection != null && !processed.contains(protection)){
                        // Each distinct ContentProtection adds one item.
                        count++;
                        processed.add(protection);
                    }
                }
            }
        }

        return count;
    }

    /**
     * Climbs from Representation to AdaptationSet, Period and Manifest and returns the first
     * match; the three container levels behave alike through findChild. At the Manifest only a
     * ContentProtection can be found, so a SegmentBase or SegmentTemplate is searched no higher
     * than a Period. Any other node type, or a null parent, ends the search with null.
     */
    static <T extends DashElement> T findTagInHierarchy(DashNode node, Class<T> type){
        if (node == null){
            return null;
        }

        if (node instanceof Representation) {
            Representation representation = (Representation) node;
            DashElement element = representation.findChild(type);
            if (null != element){
                return type.cast(element);
            }else{
                return findTagInHierarchy(node.getParent(), type);
            }
        } else if (node instanceof AdaptationSet) {
            AdaptationSet adaptationSet = (AdaptationSet) node;
            DashElement element = adaptationSet.findChild(type);
            if (null != element){
                return type.cast(element);
            }else{
                return findTagInHierarchy(node.getParent(), type);
            }
        } else if (node instanceof Period) {
            Period period = (Period) node;
            DashElement element = period.findChild(type);
            if (null != element){
                return type.cast(element);
            }else {
                return findTagInHierarchy(node.getParent(), type);
            }
        } else if (node instanceof Manifest) {
            if (ContentProtection.class.isAssignableFrom(type)) {
                return type.cast(((Manifest) node).getProtection());
            }
        }
        return null;
    }

    /**
     * The arguments reach UriUtil.resolve in the opposite order: base first, then the reference.
     */
    static String resolveUrl(String url, String baseUrl){
        return UriUtil.resolve(baseUrl, url);
    }

    /**
     * When the nearest ContentProtection has a non-empty scheme id URI, that URI is returned in
     * place of baseUrl; otherwise baseUrl comes back unchanged, even if it is null.
     */
    static String resolveBaseUrl(DashNode node, String baseUrl){
        ContentProtection protection = (ContentProtection)DashUtils.findTagInHierarchy(node, ContentProtection.class);

        if (null != protection && !TextUtils.isEmpty(protection.getSchemeIdUri())){
            return protection.getSchemeIdUri();
        }

        return baseUrl;
    }
}
