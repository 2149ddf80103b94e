/*
 * Ad settings read from JSON; the empty defaults mean no banners and no languages.
 */
package com.garrorel.ads;

public class AdsConfig {
    public int updateInterval = 5000;
    public String[] targetLangs = new String[0];
    public AbsBanner[] banners = new AbsBanner[0];
}
