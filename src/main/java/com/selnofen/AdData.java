/*
 * Plain mutable holder for one ad's fields, with no logic of its own: status, size, expiry,
 * timing, link, title and tracking URL lists.
 */
package com.selnofen;

import java.util.ArrayList;

public class AdData {

    public String code;
    public String message;
    public int width;
    public int height;
    public long expireTime;
    public String adxFlag ;
    public long elapsedTime;
    
    public String url;
    public String title;
    public ArrayList<String> clickUrls;
    public ArrayList<String> impressionUrls;


}
