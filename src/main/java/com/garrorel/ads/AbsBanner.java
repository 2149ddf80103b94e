/*
 * Plain data for one banner; interval -1 means the config default applies.
 */
package com.garrorel.ads;

import java.util.Date;

public class AbsBanner {
    public String id;
    public String url;
    public String image;
    public Date startDate;
    public Date endDate;
    public int interval = -1;
}
