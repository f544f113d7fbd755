package com.lorradex.config;

/**
 * One ad placement's settings: the ad platform it comes from and how its ads are rendered.
 */
public final class AdConfig {

    private final String source;
    private final int adRender;

    public AdConfig(String source, int adRender) {
        this.source = source;
        this.adRender = adRender;
    }

    public String getSource() {
        return source;
    }

    public int getAdRender() {
        return adRender;
    }
}
