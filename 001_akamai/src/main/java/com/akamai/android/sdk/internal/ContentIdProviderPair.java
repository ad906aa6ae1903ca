/*
 * Value key made of a provider string and a content id, where two pairs are equal when both fields
 * are equal. This lets it serve as a key in hash-based collections.
 */
package com.akamai.android.sdk.internal;

public class ContentIdProviderPair {
    private String contentId;
    private String provider;

    public ContentIdProviderPair(String provider, String contentId) {
        // A null provider is stored as an empty string so that equals and hashCode can call
        // methods on it; contentId is stored as given.
        this.provider = (provider != null) ? provider : "";
        this.contentId = contentId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ContentIdProviderPair)) {
            return false;
        }
        ContentIdProviderPair o = (ContentIdProviderPair)other;
        return provider.equals(o.provider)
                && contentId.equals(o.contentId);
    }

    @Override
    public int hashCode() {
        // XOR of the two field hashes, consistent with equals since both fields take part.
        return provider.hashCode() ^ contentId.hashCode();
    }
    @Override
    public String toString() {
        return "contentId=" + contentId + ", provider=" + provider;
    }


    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

}
