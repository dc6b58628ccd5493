/*
 * Reads one value out of an XML file in the app's assets. The stream is closed on every path, and
 * any failure (missing file, bad XML, parser setup) prints its stack trace and becomes an empty
 * string, so a caller cannot tell a failure from an empty or missing element.
 */
package com.gartavia.utils;

import android.app.Activity;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class JuHeXmlTools {

    /**
     * The text of the first element named key in assets/file, or "" when the file or the
     * element is missing.
     */
    public static String readXmlMsg(Activity activity, String file, String key) {
        try (InputStream in = activity.getAssets().open(file)) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName(key);
            // The first match anywhere in the document counts, and whitespace around its text is
            // trimmed.
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
