// Stand-in for the Helpshift SDK 7.x (not served here): com.helpshift.support.ApiConfig.
package com.helpshift.support;

/**
 * Options for one support screen: its custom metadata and when contact-us is offered.
 */
public class ApiConfig {

    private final Metadata customMetadata;

    private ApiConfig(Metadata customMetadata) {
        this.customMetadata = customMetadata;
    }

    public Metadata getCustomMetadata() {
        return customMetadata;
    }

    /**
     * Builds an ApiConfig.
     */
    public static class Builder {

        private Metadata customMetadata;

        public Builder setCustomMetadata(Metadata customMetadata) {
            this.customMetadata = customMetadata;
            return this;
        }

        /**
         * Ignored here, unlike Helpshift, which applies the option.
         */
        public Builder setEnableContactUs(Integer enableContactUs) {
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(customMetadata);
        }
    }
}
