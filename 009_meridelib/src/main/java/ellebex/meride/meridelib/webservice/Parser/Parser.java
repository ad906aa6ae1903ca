/*
 * Builds a MediaModel from the XML media description in a single pass over pull-parser events,
 * copying attributes and element text into the media, video, preroll and analytics models. One
 * XmlPullParser is created the first time the singleton is requested and is reused for every
 * parse, so parseMediaXML depends on getInstance having run. Boolean flags record which section is
 * open, so that child names shared between sections, such as default, iphone and poster, go to the
 * right model.
 */
package ellebex.meride.meridelib.webservice.Parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import ellebex.meride.meridelib.webservice.Model.AnalyticsModel;
import ellebex.meride.meridelib.webservice.Model.MediaModel;
import ellebex.meride.meridelib.webservice.Model.MerideModel;
import ellebex.meride.meridelib.webservice.Model.PrerollModel;
import ellebex.meride.meridelib.webservice.Model.VideoModel;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Parser {


    public String TAG = "Parser";
    /**
     * Shared by every parse call; setInput in parseMediaXML replaces whatever input it held
     * before.
     */
    private static XmlPullParser parser;
    private static Parser mInstance = null;


    /**
     * The pull parser is created before the instance, so the first call allocates both; if the
     * factory throws, the exception is only printed.
     */
    public static Parser getInstance() {
        if (mInstance == null) {
            initParser();
            mInstance = new Parser();
        }
        return mInstance;
    }

    private static void initParser() {
        try {
            XmlPullParserFactory pullParserFactory;
            pullParserFactory = XmlPullParserFactory.newInstance();
            parser = pullParserFactory.newPullParser();
            // With namespace processing off, getName returns the raw tag name, prefix included,
            // and that is what the string comparisons below match against.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

    }


    /**
     * Creates media on START_DOCUMENT, creates each child model at its start tag and attaches it
     * to media only at its end tag, then returns media. Parser exceptions propagate to the caller.
     */
    public MediaModel parseMediaXML(String Data) throws XmlPullParserException, IOException {

        // auto-detect the encoding from the stream
        parser.setInput(new ByteArrayInputStream(Data.getBytes()), null);
        MediaModel media = null;

        VideoModel videoModel = null;
        PrerollModel prerollModel = null;
        AnalyticsModel analyticsModel = null;
        MerideModel merideModel = null;

        boolean isVideoTagRunning = false;
        boolean isPreRollTagRunning = false;
        boolean isAnalyticsTagRunning = false;

        // Right after setInput the event is START_DOCUMENT, so the first loop pass creates the
        // MediaModel before any tag is read.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name;
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    media = new MediaModel();
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equals("embed")) {
                        media.setId(parser.getAttributeValue(null, "id"));
                        media.setCustomer(parser.getAttributeValue(null, "customer"));
                        // Boolean.parseBoolean turns a missing attribute (null) or any text other
                        // than "true", in any case, into false.
                        media.setAutoplay(Boolean.parseBoolean(parser.getAttributeValue(null, "autoplay")));
                        media.setControlbarmode(parser.getAttributeValue(null, "controlbarmode"));
                        media.setControlbarAutohide(Boolean.parseBoolean(parser.getAttributeValue(null, "controlbar-auto-hide")));
                        media.setSeekable(Boolean.parseBoolean(parser.getAttributeValue(null, "seekable")));
                        media.setResponsive(Boolean.parseBoolean(parser.getAttributeValue(null, "responsive")));
                        media.setWmode(parser.getAttributeValue(null, "wmode"));
                        media.setAdblockPolicy(parser.getAttributeValue(null, "adblock-policy"));
                        media.setPlayerAdvManager(parser.getAttributeValue(null, "player-adv-manager"));
                        media.setImaVpaidMode(parser.getAttributeValue(null, "ima-vpaid-mode"));
                        media.setDesktopPlayer(parser.getAttributeValue(null, "desktop-player"));
                        media.setBulkSelectedLabel(parser.getAttributeValue(null, "bulk-selected-label"));
                    } else if (name.equals("skin")) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so that END_TAG is passed over by the next() call and never reaches the
                        // END_TAG case.
                        media.setSkin(parser.nextText());
                    } else if (name.equals("title")) {
                        media.setTitle(parser.nextText());
                    } else if (name.equals("video")) {
                        isVideoTagRunning = true;
                        videoModel = new VideoModel();
                        videoModel.setProvider(parser.getAttributeValue(null, "provider"));
                        videoModel.setLive(Boolean.parseBoolean(parser.getAttributeValue(null, "live")));
                        videoModel.setVideoId(parser.getAttributeValue(null, "id"));
                        videoModel.setNeturl(parser.getAttributeValue(null, "neturl"));
                        videoModel.setCachingType(parser.getAttributeValue(null, "caching_type"));
                    } else if (name.equals("default")) {
                        // The open section decides the owner, with video checked first: inside
                        // video this sets the video URL, inside preroll the ad URL, and anywhere
                        // else the element is skipped without reading its text.
                        if (isVideoTagRunning)
                            videoModel.setDefaultVideoURL(parser.nextText());
                        else if (isPreRollTagRunning)
                            prerollModel.setDefaultAdURL(parser.nextText());

                    } else if (name.equals("iphone")) {
                        if (isVideoTagRunning)
                            videoModel.setIphoneVideoURL(parser.nextText());
                        else if (isPreRollTagRunning)
                            prerollModel.setIphoneAdURL(parser.nextText());
                    } else if (name.equals("mp4")) {
                        if (isVideoTagRunning)
                            videoModel.setMp4VideoURL(parser.nextText());
                    } else if (name.equals("poster")) {
                        if (isVideoTagRunning)
                            videoModel.setPoster(parser.nextText());
                        else if (isPreRollTagRunning)
                            prerollModel.setPoster(parser.nextText());
                    } else if (name.equals("link")) {
                        if (isPreRollTagRunning)
                            prerollModel.setLink(parser.nextText());
                    } else if (name.equals("preroll")) {
                        isPreRollTagRunning = true;
                        prerollModel = new PrerollModel();
                        prerollModel.setType(parser.getAttributeValue(null, "type"));
                        prerollModel.setPrerollId(parser.getAttributeValue(null, "id"));
                        prerollModel.setSkiptime(parser.getAttributeValue(null, "skip-time"));
                        prerollModel.setSettingVolume(parser.getAttributeValue(null, "setting-volume"));
                        prerollModel.setCaching_type(parser.getAttributeValue(null, "caching_type"));

                    } else if (name.equals("analytics")) {
                        // Only an empty model is created here; its content comes from a nested
                        // meride element, which is attached when that element closes.
                        isAnalyticsTagRunning = true;
                        analyticsModel = new AnalyticsModel();
                    }else if(name.equals("meride")){
                        merideModel = new MerideModel();
                        merideModel.setStaturl(parser.getAttributeValue(null, "staturl"));
                        merideModel.setTecnology(parser.getAttributeValue(null, "tecnology"));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    // Closing a section clears its flag and attaches the finished model. A second
                    // video or preroll element replaces the earlier one, because each start tag
                    // creates a new model.
                    if (name.equalsIgnoreCase("video")) {
                        isVideoTagRunning = false;
                        media.setVideo(videoModel);
                    } else if (name.equalsIgnoreCase("preroll")) {
                        isPreRollTagRunning = false;
                        media.setPreroll(prerollModel);
                    } else if (name.equals("analytics")) {
                        isAnalyticsTagRunning = false;
                        media.setAnalyticsData(analyticsModel);
                    }else if(name.equals("meride")){
                        // A meride outside any analytics element is dropped.
                        if (analyticsModel != null)
                            analyticsModel.setMerideModel(merideModel);
                    }
                    break;
            }
            // Malformed input makes next() throw XmlPullParserException, which ends the loop and
            // reaches the caller.
            eventType = parser.next();
        }
        return media;
    }

}
