package com.akamai.android.sdk.p2p;

/**
 * JSON key names read from the manifest and from video and file lists. Only the string values
 * matter to the data. Constant names can be renamed freely, but changing a value stops lookup of
 * fields already stored or sent under the old name. Some keys are close in meaning but differ in
 * value: ID is "uniqueId" and CONTENT_UNIQUE_ID is "contentUniqueId". FILE_TYPE uses the plain
 * "type" name. Check which one a reader expects before reusing a key.
 */
class P2PConstants {
    /**
     * Constants used to get data from PCDManifest JSON.
     */
    public static class PCDManifestJSONKeys {
        /*
            A unique id to identify the content.
         */
        public static final String ID = "uniqueId";

        /*
            The content provider may be identified here
         */
        public static final String PROVIDER = "provider";

        /*
            A title for the content.
         */
        public static final String TITLE = "title";

        /*
             A summary of the content.
         */
        public static final String SUMMARY = "summary";

        /*
            Thumbnail image's binary of the content. Optional.
        */
        public static final String THUMBFILE = "thumbFile";

        /**
         * Key for the content's URL string in the manifest.
         */
        public static final String URL = "url";

        /*
            * (String) Object type.
        */
        public static final String TYPE = "objectType";

        /*
            (int) Size of the content in bytes
        */
        public static final String SIZE = "objectSize";

        /*
            (Date) String representation to indicate when the content was created
        */
        public static final String TIMESTAMP = "timeStamp";

        /*
            (HashMap<String, String>) Custom Key value pairs that travel with the content.
        */
        public static final String OBJECTATTRS = "objectAttrs";

        /*
            (int) Total number of seconds of video content.
        */
        public static final String DURATION = "duration";

        /*
            (Date) String representation of expiry date
        */
        public static final String EXPIRYDATE = "expireDate";

        /*
            (int) Priority of the content.
        */
        public static final String PRIORITY = "priority";

        /*
            (String) The URL that links this content.
        */
        public static final String SHARE_URL = "sharedUrl";

        /*
            (String) The ad server URL used to retrieve an ad VMAP file for the given content.
        */
        public static final String ADSERVER_URL = "adServerUrl";

        /*
            (String) Key/value pairs (or tags) that define the content and optionally pass to the ad server to determine which ad to play.
        */
        public static final String TAGS = "tags";

        /*
            (String Array) The live streaming streams of your content.
        */
        public static final String STREAMS = "streams";

        /*
            (String) Object metadata passed through to the app.
        */
        public static final String METADATA = "sdkMetadataPassthrough";

        /*
            (String) The key server URL.
        */
        public static final String KEYSERVER_URL = "keyServerUrl";

        /*
            (Bool) Mark this video to persist till expiration.
        */
        public static final String PERSIST_EXPIRATION = "persistToExpiration";

        /*
            (String) An ID that is orthogonal to the content provider, so that the same content
            coming from multiple sources have the same ID in each case.
        */
        public static final String CONTENT_UNIQUE_ID = "contentUniqueId";

        /**********************************************************************************************
         video list specific keys
         *********************************************************************************************/
        /**
         * (String) Filename with extension of video.
         */
        public static final String VIDEOFILE = "file";
        /**
         * Key containing the array of file groups.
         */
        public static final String FILE_GROUP = "file_group";

        /**
         * (JSONArray) List of files, which can be used for downloading.
         */
        public static final String FILES = "files";

        /**
         * (String) Represents type of file to download.
         */
        public static final String FILE_TYPE = "type";

        /**********************************************************************************************
         json file specific keys
         *********************************************************************************************/
        /**
         * Category id of the asset. Could be null.
         */
        public static final String CATID = "catId";
    }
}
