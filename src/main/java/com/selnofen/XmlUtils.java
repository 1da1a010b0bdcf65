/*
 * DOM text helper: returns a node's first child text that is non-blank after trimming.
 */
package com.selnofen;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils{

    private static String TAG = "XmlTools";

    /**
     * get the first non-blank trimmed text among the child nodes.
     */
    public static String getFirstText(Node node) {
        NodeList children = node.getChildNodes();

        String text = null;
        // Each child is cast to CharacterData, so an element child throws. With children " " and "
        // a " this returns "a"; with no children it returns null.
        for(int i = 0; i < children.getLength(); i++) {
            CharacterData cd = (CharacterData) children.item(i);
            text = cd.getData().trim();
            if (0 != text.length()) {
                break;
            }
        }
        return text;
    }
}
