/*
 * Serializable, mutable record of a TV channel: its current and next programme entries and a
 * stream address. The type field starts at 1 unless a caller changes it.
 */
package com.selnofen.types;

import java.io.Serializable;

public class DChannel implements Serializable {
    public long id;
    public String name;
    public int type = 1;
    public String icon;
    public String captureImg;
    public Epg currentEpg;
    public Epg nextEpg;
    public String url;

    public DChannel() {
    }

    @Override
    public String toString() {
        // Prints only id, name, icon, captureImg and type, with a CRLF after each line but the
        // last.
        return "Dchannel id=" + id + "\r\n" +
                "Dchannel name=" + name + "\r\n" +
                "Dchannel icon=" + icon + "\r\n" +
                "Dchannel captureImg=" + captureImg + "\r\n" +
                "Dchannel type=" + type;
    }

}
