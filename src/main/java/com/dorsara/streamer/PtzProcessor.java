/*
 * Tracks a zoom speed read from XML metadata and turns it into stepwise scale changes.
 * onMetadataReceived parses each document and stores the zoom_speed attribute of
 * ntk_ptz_zoom_speed elements. zoomOn and getNextScaleFactor both read that stored value.
 */
package com.dorsara.streamer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PtzProcessor {

    public final static int PTZ_ZOOM_DELAY_MS = 100;
    private static final String TAG = "PtzProcessor";
    private static final float PTZ_ZOOM_STEP = 0.2f;

    private DocumentBuilder mBuilder;
    private double mZoomSpeed;

    /**
     * If the parser cannot be built, mBuilder stays null and onMetadataReceived ignores all input.
     */
    public PtzProcessor() {
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Metadata comes from the stream; refuse DTDs and entity expansion where supported
            try {
                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            builderFactory.setExpandEntityReferences(false);
            mBuilder = builderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException ignored) {
        }
    }

    /**
     * Stays false until metadata sets a speed other than zero.
     */
    public boolean zoomOn() {
        return mZoomSpeed != 0d;
    }

    /**
     * Moves one step of 0.2 in the direction of the speed's sign. For example, 1.0 becomes 1.2 for
     * speed 0.5 and 0.8 for speed -0.5; a speed of zero also subtracts.
     */
    public float getNextScaleFactor(float scaleFactor) {
        if (mZoomSpeed > 0d) {
            return scaleFactor + PTZ_ZOOM_STEP;
        } else {
            return scaleFactor - PTZ_ZOOM_STEP;
        }
    }

    public void onMetadataReceived(String metadata) {
        if (mBuilder == null) {
            return;
        }

        try {
            Document doc = mBuilder.parse(new ByteArrayInputStream(metadata.getBytes(StandardCharsets.UTF_8)));
            NodeList nodeList = doc.getElementsByTagName("ntk_ptz_zoom_speed");
            // Every matching element overwrites mZoomSpeed, so the last parsable value wins. A bad
            // number or a malformed document ends the call and keeps whatever speed was set so
            // far.
            for (int k = 0; k < nodeList.getLength(); k++) {
                NamedNodeMap attr = nodeList.item(k).getAttributes();
                if (attr != null) {
                    Node zoomSpeed = attr.getNamedItem("zoom_speed");
                    if (zoomSpeed != null) {
                        String s = zoomSpeed.getNodeValue();
                        if (s != null) {
                            mZoomSpeed = Double.parseDouble(s);
                        }
                    }
                }
            }
        } catch (NumberFormatException | IOException | SAXException ignored) {
        }
    }
}
