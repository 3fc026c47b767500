package com.lorvivik.itessera.network;

import android.content.ContentValues;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Questa classe permette di esporre deversi metodi che gestiscono il parsing di
 * un tracciato Xml. Mediante la serializzazione del flusso, costruisce una
 * struttura dati che può successivamente essere utilizzata per costruire delle
 * righe di un database.
 */
public class claXmlParser {

    public String namespace = null; // Mettere null di default
    public String tagDocument = ""; // tag radice del documento
    public String tagRecord = "";  // tag di ogni record

    /**
     * Effettua il parsing del flusso xml e restituisce una lista di righe del
     * database.
     *
     * @param in flusso xml
     * @return un lista di ContentValues
     * @throws XmlPullParserException
     * @throws IOException
     */
    public List<ContentValues> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Moves past the prolog to the first start tag, so the require that follows checks the
            // root element.
            parser.nextTag();
            List<ContentValues> lista = new ArrayList<ContentValues>();

            // The root must match tagDocument (and namespace when set), otherwise an
            // XmlPullParserException is thrown and no records are returned.
            parser.require(XmlPullParser.START_TAG, namespace, tagDocument);
            Log.d("PARSER", "INIZIO");

            // Only direct children of the root are scanned. The loop stops at the first END_TAG,
            // which is the root's closing tag because each child is fully consumed, a record by
            // readRecord and any other element by the skip below.
            while (parser.next() != XmlPullParser.END_TAG) {

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // leggi la riga
                if (parser.getName().equals(tagRecord)) {
                    // One ContentValues is added per element named tagRecord. Other elements are
                    // skipped whole, with their children, and the records after them are read.
                    lista.add(readRecord(parser));
                } else {
                    for (int depth = 1; depth != 0; ) {
                        int evento = parser.next();
                        if (evento == XmlPullParser.START_TAG) depth++;
                        else if (evento == XmlPullParser.END_TAG) depth--;
                    }
                }
            }
            Log.d("PARSER", "FINE");
            return lista;
        } finally {
            // The stream is closed here even when parsing fails, so the caller must not reuse it.
            in.close();
        }
    }

    /**
     * Legge un elemento RECORD da un file xml.
     *
     * @param parser XmlParser
     * @return un ContentValue
     * @throws XmlPullParserException
     * @throws IOException
     */
    private ContentValues readRecord(XmlPullParser parser) throws XmlPullParserException, IOException {
        ContentValues cv = new ContentValues();
        parser.require(XmlPullParser.START_TAG, namespace, tagRecord);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // This check can't fail because it compares against the current name; it only confirms
            // the parser is on a start tag.
            parser.require(XmlPullParser.START_TAG, namespace, parser.getName());

            // Each child becomes a column named after its tag. A repeated tag overwrites the
            // earlier value, so for two <a> elements only the last is kept.
            cv.put(parser.getName(), readTag(parser));
            // After readTag the parser must sit on this field's end tag, so a field holding nested
            // elements makes this fail.
            parser.require(XmlPullParser.END_TAG, namespace, parser.getName());
        }
        return cv;
    }

// Estrae il testo del tag corrente (stringa vuota se non presente).
    private String readTag(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // An empty element like <x/> gives END_TAG here, so the value is "" and the parser already
        // sits on the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Advances from the text to the field's end tag. Any child element after the text
            // would make nextTag return a START_TAG instead.
            parser.nextTag();
        }
        return result;
    }
}
