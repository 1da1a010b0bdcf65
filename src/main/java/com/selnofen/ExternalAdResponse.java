/*
 * Turns an ad server's XML text into an AdMaterial plus a landing location through a DOM parse;
 * any failure yields null instead of an exception.
 */
package com.selnofen;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Answer of an external ad server: XML whose first url and length elements describe the material
 * and whose first location element is the landing address.
 */
public class ExternalAdResponse {

    private static final String TAG = "ExternalAdResponse";

    /**
     * Holds the AdMaterial built by parse.
     */
    public Object material;

    public String location;

    public static ExternalAdResponse parse(String xml) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            AdMaterial material = new AdMaterial();
            material.url = firstText(doc, "url");
            String length = firstText(doc, "length");
            // A missing length element gives 0. A non-numeric one throws NumberFormatException,
            // which the catch below turns into a null response.
            material.length = length == null ? 0 : Integer.parseInt(length);
            ExternalAdResponse response = new ExternalAdResponse();
            response.material = material;
            response.location = firstText(doc, "location");
            return response;
        } catch (Exception e) {
            SdkLog.error(TAG, "[parse] " + e);
            return null;
        }
    }

    private static String firstText(Document doc, String tag) {
        // getElementsByTagName searches the whole document in document order, so the first match
        // anywhere wins; a missing element gives null.
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? XmlUtils.getFirstText(nodes.item(0)) : null;
    }
}
