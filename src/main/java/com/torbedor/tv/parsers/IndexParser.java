/*
 * Reads a sync manifest XML with SAX, turning each add and remove element into a SyncItem appended
 * in document order to a caller-supplied list, and returns the manifest element's revision
 * attribute from parse. parse installs the target list before parsing, so it must be the entry
 * point.
 */
package com.torbedor.tv.parsers;

import android.util.Xml;

import com.torbedor.tv.sync.SyncItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IndexParser extends DefaultHandler {
    private List<SyncItem> items = new LinkedList<SyncItem>();
    private String revision = null;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Element names match case-insensitively; an add carries both file and id, a remove only
        // an id, and any missing attribute becomes null.
        if (localName.equalsIgnoreCase("add")) {
            String id = attributes.getValue("id");
            String file = attributes.getValue("file");
            SyncItem item = new SyncItem(SyncItem.TYPE_ADD, file, id);
            items.add(item);
        } else if (localName.equalsIgnoreCase("remove")) {
            String id = attributes.getValue("id");
            SyncItem item = new SyncItem(SyncItem.TYPE_REMOVE, null, id);
            items.add(item);
        } else if (localName.equalsIgnoreCase("manifest")) {
            revision = attributes.getValue("revision");
        }
    }

    public String parse(InputStream is, List<SyncItem> items) throws IOException, SAXException {
        this.items = items;
        Xml.parse(is, Xml.Encoding.UTF_8, this);
        // Null when no manifest element or revision attribute was seen.
        return revision;
    }
}
