/*
 * Feeds XML strings to claXmlParser. parse returns one ContentValues per record element under the
 * expected root, mapping each child element's name to its text. Any other element among the
 * records is skipped together with its children, and any other root is refused with an exception.
 */
package com.lorvivik.itessera.network;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class claXmlParserTest {

    private static List<ContentValues> parse(String xml) throws Exception {
        // The parser is configured through its tagDocument and tagRecord fields, which must be set
        // before parse is called.
        claXmlParser p = new claXmlParser();
        p.tagDocument = "tessere";
        p.tagRecord = "tessera";
        return p.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void recordsAndEmptyTags() throws Exception {
        List<ContentValues> l = parse("<?xml version='1.0'?><tessere>\n <tessera><codice>1001</codice><nome/><cap></cap></tessera>\n"
                + " <tessera><codice>1002</codice><nome>Luca &amp; C.</nome></tessera></tessere>");
        assertEquals(2, l.size());
        // A self-closing <nome/> and an empty <cap></cap> both give "", not null.
        assertEquals("1001||", l.get(0).getAsString("codice") + "|" + l.get(0).getAsString("nome") + "|" + l.get(0).getAsString("cap"));
        // Entities such as &amp; are decoded in the stored text.
        assertEquals("1002|Luca & C.", l.get(1).getAsString("codice") + "|" + l.get(1).getAsString("nome"));
        // A root with no records gives an empty list, not an error.
        assertEquals(0, parse("<tessere/>").size());
        // other elements among the records are skipped, children and all
        l = parse("<tessere><info/><tessera><codice>1001</codice></tessera><info><n>2</n></info><tessera><codice>1002</codice></tessera></tessere>");
        assertEquals(2, l.size());
        assertEquals("1002", l.get(1).getAsString("codice"));
    }

    @Test(expected = XmlPullParserException.class)
    public void wrongRootIsRefused() throws Exception {
        // The root here is not tagDocument, so XmlPullParserException is expected.
        parse("<errore><tessera><codice>1001</codice></tessera></errore>");
    }
}
