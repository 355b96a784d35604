// Stand-in for the ads SDK, which no registry here serves: a request that asks for nothing.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    /**
     * Offers no setters, unlike the SDK's builder, which takes keywords and other targeting
     * options.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
