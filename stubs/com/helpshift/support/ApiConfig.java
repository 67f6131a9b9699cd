// Stand-in for the Helpshift SDK 7.x (not served here): com.helpshift.support.ApiConfig.
package com.helpshift.support;

/**
 * Options for one support screen: its custom metadata and when contact-us is offered.
 */
public class ApiConfig {

    private final Metadata customMetadata;
    private final Integer enableContactUs;

    private ApiConfig(Metadata customMetadata, Integer enableContactUs) {
        this.customMetadata = customMetadata;
        this.enableContactUs = enableContactUs;
    }

    public Metadata getCustomMetadata() {
        return customMetadata;
    }

    public Integer getEnableContactUs() {
        return enableContactUs;
    }

    /**
     * Builds an ApiConfig; contact-us defaults to ALWAYS.
     */
    public static class Builder {

        private Metadata customMetadata;
        private Integer enableContactUs = Support.EnableContactUs.ALWAYS;

        public Builder setCustomMetadata(Metadata customMetadata) {
            this.customMetadata = customMetadata;
            return this;
        }

        public Builder setEnableContactUs(Integer enableContactUs) {
            this.enableContactUs = enableContactUs;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(customMetadata, enableContactUs);
        }
    }
}
