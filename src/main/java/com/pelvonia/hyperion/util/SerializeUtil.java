/*
 * Converts lists of strings, lists of longs, string-to-string maps, maps from strings to typed
 * values, and lists of such maps to UTF-8 XML and back, and also turns integer lists into
 * comma-separated text and back. The writers build each document with Android's XmlSerializer into
 * a byte array, a file or a caller's stream. The readers feed bytes or a file through a
 * namespace-aware SAX parser to one of five private handlers. Each handler creates a fresh
 * collection in startDocument, fills it from closing tags, and hands it back through a getter once
 * parsing ends. Most failures are logged and reported as null or false; the stream overloads
 * instead let exceptions reach the caller.
 */
package com.pelvonia.hyperion.util;

import android.util.Log;
import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class SerializeUtil {

    /**
     * Log tag passed to every Log.e call in this class.
     */
    private static final String TAG = "Twitcal.ArraySerializer";

    /**
     * Element names shared by the writers and the handlers; the handlers compare them with
     * equalsIgnoreCase, so tags in an incoming document may differ in case from these constants.
     */
    private static final String E_BOOLEAN = "boolean";

    /**
     * Used both as the root of a plain string-array document and as the list-valued element inside
     * an entry of a string/object map.
     */
    private static final String E_STRINGS = "strings";

    private static final String E_STRING = "string";

    private static final String E_ITEM = "item";

    private static final String E_KEY = "key";

    private static final String E_VALUE = "value";

    private static final String E_LONG = "long";

    private static final String E_INTEGER = "int";

    private static final String E_ENTRY = "entry";

    /**
     * Root element for the string map, the string/object map and the map-array formats; no handler
     * checks the root name, so entries are accepted under any root.
     */
    private static final String E_MAPS = "maps";

    private static final String E_MAP = "map";

    private static final String E_LONGS = "longs";


    /**
     * Key and value of the entry StringMapHandler is currently reading; _value stays null when the
     * entry had no value element, and that null is stored in the map as is.
     */
    private static class MapEntry {
        private String _key;
        private String _value;
    }

    /**
     * Reads the format written by serializeStringMap: entry elements, each holding a key element
     * and an optional value element.
     */
    private static class StringMapHandler extends DefaultHandler {

        private Map<String, String> _map;

        /**
         * Non-null only between the opening and closing entry tags, which is what lets a key or
         * value element outside an entry be rejected.
         */
        private MapEntry _entry;

        /**
         * Text collected since the last closing tag; endElement reads it and then clears it.
         */
        private StringBuilder _builder = new StringBuilder();

        public Map<String, String> getStringMap() {
            return _map;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            _builder.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);

            if (localName.equalsIgnoreCase(E_ENTRY)) {
                if (_entry._key == null) {
                    throw new SAXException("missing <" + E_KEY + "> within <" + E_ENTRY + ">");
                }
                // HashMap.put replaces an earlier value, so when two entries share a key, the
                // later one in the document wins.
                _map.put(_entry._key, _entry._value);
                _entry = null;
            }

            else if (localName.equalsIgnoreCase(E_KEY)) {
                if (_entry == null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
                // The key is everything gathered since the previous closing tag, so whitespace
                // between the opening entry tag and the key text would become part of the key; the
                // writers here add no indentation, so their output reads back unchanged.
                _entry._key = _builder.toString();
            }

            else if (localName.equalsIgnoreCase(E_VALUE)) {
                if (_entry == null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
                // An empty <value></value> gives the empty string, whereas an entry with no value
                // element keeps a null value; this is how serializeStringMap's null values read
                // back as null.
                _entry._value = _builder.toString();
            }

            // Clearing at every closing tag, including tags no branch recognises, stops one
            // element's text from leaking into the next.
            _builder.setLength(0);
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            // Each parse starts from a new, empty map, so a document without entries yields an
            // empty map rather than null.
            _map = new HashMap<String, String>();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            if (localName.equalsIgnoreCase(E_ENTRY)) {
                _entry = new MapEntry();
            }
        }

    }

    /**
     * Reads the output of serializeStringObjectMapArray: map elements, each holding entries whose
     * value element is string, long, int, boolean or strings. Tag order is validated at both ends
     * of each element, so a malformed document ends the parse with SAXException.
     */
    private static class StringObjectMapArrayHandler extends DefaultHandler {

        /**
         * _value ends up as a String, Long, Integer, Boolean or ArrayList of String, or null when
         * the entry had no value element.
         */
        private static class MapEntry {
            private String _key;
            private Object _value;
        }


        /**
         * The result list, holding one map per closing map tag in document order.
         */
        private List<Map<String, Object>> _array;

        /**
         * The map currently open; it is null before the first map element and again after each one
         * closes.
         */
        private Map<String, Object> _map;

        /**
         * The entry currently open; a new one is created at each opening entry tag and cleared
         * when that entry is stored.
         */
        private MapEntry _entry;

        private StringBuilder _builder = new StringBuilder();

        public List<Map<String, Object>> getStringObjectMapArray() {
            return _array;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            _builder.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);

            if (localName.equalsIgnoreCase(E_MAP)) {
                // A map element with no entries still adds an empty map, so the list length
                // matches the number of map elements.
                _array.add(_map);
                _map = null;
            }

            else if (localName.equalsIgnoreCase(E_ENTRY)) {
                // An entry that is not inside a map element fails here, when it closes, because
                // the opening entry tag does not check _map.
                if (_map == null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }

                if (_entry._key == null) {
                    throw new SAXException("missing <" + E_KEY + "> within <" + E_ENTRY + ">");
                }
                _map.put(_entry._key, _entry._value);
                _entry = null;
            }

            else if (localName.equalsIgnoreCase(E_KEY)) {
                if (_entry == null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
                _entry._key = _builder.toString();
            }

            else if (localName.equalsIgnoreCase(E_STRING)) {
                // The null check on _value rejects a second value element in the same entry, for
                // example a string followed by a long.
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
                _entry._value = _builder.toString();
            }

            else if (localName.equalsIgnoreCase(E_LONG)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
                // Long.parseLong throws NumberFormatException, not SAXException; it escapes the
                // parse and is caught by the deserialize methods, so a value such as "12a" makes
                // the whole result null.
                _entry._value = Long.parseLong(_builder.toString());
            }

            else if (localName.equalsIgnoreCase(E_INTEGER)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
                // The text must fit in an int; "3000000000" throws NumberFormatException and fails
                // the whole parse.
                _entry._value = Integer.parseInt(_builder.toString());
            }

            else if (localName.equalsIgnoreCase(E_BOOLEAN)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
                // Boolean.parseBoolean returns true only for "true" in any case; any other text,
                // such as "yes" or "1", becomes false rather than an error.
                _entry._value = Boolean.parseBoolean(_builder.toString());
            }

            else if (localName.equalsIgnoreCase(E_ITEM)) {
                // Only an opening strings tag puts a List into _value, so an item element is
                // accepted only inside a strings element.
                if (_entry == null || !(_entry._value instanceof List)) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
                @SuppressWarnings("unchecked")
                List<String> list = (List<String>)_entry._value;
                // Items are appended in document order, so the list keeps the order in which they
                // were written.
                list.add(_builder.toString());
            }

            _builder.setLength(0);
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            _array = new ArrayList<Map<String, Object>>();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            if (localName.equalsIgnoreCase(E_MAP)) {
                _map = new HashMap<String, Object>();
            }

            else if (localName.equalsIgnoreCase(E_ENTRY)) {
                _entry = new MapEntry();
            }

            else if (localName.equalsIgnoreCase(E_KEY)) {
                // A second key element in the same entry is rejected because _key is already set.
                if (_entry == null || _entry._key != null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
            }

            else if (localName.equalsIgnoreCase(E_STRING)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
            }

            else if (localName.equalsIgnoreCase(E_LONG)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
            }

            else if (localName.equalsIgnoreCase(E_INTEGER)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
            }

            else if (localName.equalsIgnoreCase(E_BOOLEAN)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
            }

            else if (localName.equalsIgnoreCase(E_STRINGS)) {
                if (_entry == null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
                // This empty list is what the item elements fill, so <strings></strings> reads
                // back as an empty list rather than null.
                _entry._value = new ArrayList<String>();
            }

            else if (localName.equalsIgnoreCase(E_ITEM)) {
                if (_entry == null || !(_entry._value instanceof List)) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
            }
        }

    }

    /**
     * Reads a single map in the format written by serializeStringObjectMap. It follows
     * StringObjectMapArrayHandler without the map level, storing entries straight into one result
     * map.
     */
    private static class StringObjectMapHandler extends DefaultHandler {

        private static class MapEntry {
            private String _key;
            private Object _value;
        }


        /**
         * Created in startDocument, and receives every entry in the document whatever element
         * encloses it.
         */
        private Map<String, Object> _map;

        private MapEntry _entry;

        private StringBuilder _builder = new StringBuilder();

        public Map<String, Object> getStringObjectMap() {
            return _map;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            _builder.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);

            if (localName.equalsIgnoreCase(E_ENTRY)) {
                if (_entry._key == null) {
                    throw new SAXException("missing <" + E_KEY + "> within <" + E_ENTRY + ">");
                }
                // A later entry with the same key replaces the earlier one.
                _map.put(_entry._key, _entry._value);
                _entry = null;
            }

            else if (localName.equalsIgnoreCase(E_KEY)) {
                if (_entry == null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
                _entry._key = _builder.toString();
            }

            else if (localName.equalsIgnoreCase(E_STRING)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
                _entry._value = _builder.toString();
            }

            else if (localName.equalsIgnoreCase(E_LONG)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
                // A NumberFormatException from here is not a SAXException, so it passes out of
                // parse to the catch blocks in deserializeStringObjectMap.
                _entry._value = Long.parseLong(_builder.toString());
            }

            else if (localName.equalsIgnoreCase(E_INTEGER)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
                _entry._value = Integer.parseInt(_builder.toString());
            }

            else if (localName.equalsIgnoreCase(E_BOOLEAN)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
                // Any text other than "true", ignoring case, is stored as false.
                _entry._value = Boolean.parseBoolean(_builder.toString());
            }

            else if (localName.equalsIgnoreCase(E_ITEM)) {
                if (_entry == null || !(_entry._value instanceof List)) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
                @SuppressWarnings("unchecked")
                List<String> list = (List<String>)_entry._value;
                list.add(_builder.toString());
            }

            _builder.setLength(0);
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            _map = new HashMap<String, Object>();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            if (localName.equalsIgnoreCase(E_ENTRY)) {
                _entry = new MapEntry();
            }

            else if (localName.equalsIgnoreCase(E_KEY)) {
                if (_entry == null || _entry._key != null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
            }

            else if (localName.equalsIgnoreCase(E_STRING)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
            }

            else if (localName.equalsIgnoreCase(E_LONG)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
            }

            else if (localName.equalsIgnoreCase(E_INTEGER)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
            }

            else if (localName.equalsIgnoreCase(E_BOOLEAN)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
            }

            else if (localName.equalsIgnoreCase(E_STRINGS)) {
                if (_entry == null) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
                _entry._value = new ArrayList<String>();
            }

            else if (localName.equalsIgnoreCase(E_ITEM)) {
                if (_entry == null || !(_entry._value instanceof List)) {
                    throw new SAXException("unexcpected <" + localName + ">");
                }
            }
        }

    }



    /**
     * Collects the text of every item element, in order, into a list; the root and any other
     * elements are ignored, and nesting is not checked.
     */
    private static class StringArrayHandler extends DefaultHandler {

        private List<String> _array;

        private StringBuilder _builder = new StringBuilder();

        public List<String> getStringArray() {
            return _array;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            _builder.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);

            if (localName.equalsIgnoreCase(E_ITEM)) {
                // An empty item element adds the empty string, so empty strings in the written
                // list come back as empty strings.
                _array.add(_builder.toString());
            }
            _builder.setLength(0);
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            _array = new ArrayList<String>();
        }

    }

    /**
     * Like StringArrayHandler, but each item's text is parsed with Long.parseLong. Text that is
     * not a valid long throws NumberFormatException and ends the parse, which deserializeLongArray
     * turns into null.
     */
    private static class LongArrayHandler extends DefaultHandler {

        private List<Long> _array;

        private StringBuilder _builder = new StringBuilder();

        public List<Long> getLongArray() {
            return _array;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            _builder.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);

            if (localName.equalsIgnoreCase(E_ITEM)) {
                _array.add(Long.parseLong(_builder.toString()));
            }
            _builder.setLength(0);
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            _array = new ArrayList<Long>();
        }

    }

    /**
     * Writes one map as <maps> followed by an <entry> per map entry, each holding a key element
     * and one typed value element; for example n=3 becomes
     * <entry><key>n</key><int>3</int></entry>. Returns false when a collection value holds a
     * non-String element; I/O and serializer errors propagate to the caller.
     */
    public static boolean serializeStringObjectMap(Map<String, Object> map, OutputStream os) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        // The output and its encoding must be set before startDocument, and the same UTF-8
        // encoding is named in the XML declaration so readers decode the bytes correctly.
        serializer.setOutput(os, "utf-8");
        serializer.startDocument("utf-8", true);

        serializer.startTag(null, E_MAPS);
        // Entries are written in the map's own iteration order; for a HashMap that order is
        // unspecified, and a reader rebuilds a HashMap anyway.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            serializer.startTag(null, E_ENTRY);
            {
                serializer.startTag(null, E_KEY);
                serializer.text(entry.getKey());
                serializer.endTag(null, E_KEY);

                Object value = entry.getValue();
                // Checked in the order String, Long, Integer, Boolean, Collection. Any other
                // value, including null, writes an entry with only its key, and the readers turn
                // that back into a null value; a Double 1.5, for example, reads back as null.
                if (value instanceof String) {
                    serializer.startTag(null, E_STRING);
                    serializer.text((String)value);
                    serializer.endTag(null, E_STRING);
                } else if (value instanceof Long) {
                    serializer.startTag(null, E_LONG);
                    serializer.text(String.valueOf((Long)value));
                    serializer.endTag(null, E_LONG);
                } else if (value instanceof Integer) {
                    serializer.startTag(null, E_INTEGER);
                    serializer.text(String.valueOf((Integer)value));
                    serializer.endTag(null, E_INTEGER);
                } else if (value instanceof Boolean) {
                    serializer.startTag(null, E_BOOLEAN);
                    serializer.text(String.valueOf((Boolean)value));
                    serializer.endTag(null, E_BOOLEAN);
                } else if (value instanceof Collection<?>) {
                    serializer.startTag(null, E_STRINGS);
                    for (Object o : (Collection<?>)value) {
                        if (! (o instanceof String)) {
                            Log.e(TAG, "failed to serialize string/object map: unsupported type of array");
                            // Returning here stops writing partway, so the stream holds an
                            // unfinished document; the byte-array overload throws such bytes away.
                            return false;
                        }
                        serializer.startTag(null, E_ITEM);
                        serializer.text((String)o);
                        serializer.endTag(null, E_ITEM);
                    }
                    serializer.endTag(null, E_STRINGS);
                }
            }
            serializer.endTag(null, E_ENTRY);
        }
        serializer.endTag(null, E_MAPS);

        // Finishes the document and flushes the serializer into os, which must happen before the
        // caller reads the written bytes.
        serializer.endDocument();
        return true;
    }

    /**
     * Creates or truncates the file, then writes through a buffered stream. Returns false when an
     * IOException occurs or when a collection holds a non-String element.
     */
    public static boolean serializeStringObjectMap(Map<String, Object> map, File file) {
        try {
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
            boolean ret = serializeStringObjectMap(map, os);
            os.close();
            return ret;
        } catch (IOException e) {
            Log.e(TAG, "failed to serialize string/object map: " + file.getAbsolutePath(), e);
        }
        return false;
    }

    /**
     * A null or empty map yields null, the same result as a failure, so callers cannot tell the
     * two apart.
     */
    public static byte[] serializeStringObjectMap(Map<String, Object> map) {
        if (map == null || map.size() == 0) {
            return null;
        }

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            boolean ret = serializeStringObjectMap(map, os);
            // The bytes are taken before ret is checked and are discarded when writing stopped
            // early.
            byte[] bs = os.toByteArray();
            os.close();
            if (!ret) {
                return null;
            }
            return bs;
        } catch (IOException e) {
            Log.e(TAG, "failed to serialize string/object map", e);
        }
        return null;
    }

    /**
     * Writes <maps> with one map element per list element, each holding entries in the same form
     * as serializeStringObjectMap. A null or empty list, a non-String element inside any
     * collection value, or a serializer error all yield null.
     */
    public static byte[] serializeStringObjectMapArray(List<Map<String, Object>> mapArray) {
        if (mapArray == null || mapArray.size() == 0) {
            return null;
        }

        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            serializer.setOutput(os, "utf-8");
            serializer.startDocument("utf-8", true);

            serializer.startTag(null, E_MAPS);
            for (Map<String, Object> map : mapArray) {
                // An empty map is still written as a map element, so it reads back as an empty map
                // in the same list position.
                serializer.startTag(null, E_MAP);
                {
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        serializer.startTag(null, E_ENTRY);
                        {
                            serializer.startTag(null, E_KEY);
                            serializer.text(entry.getKey());
                            serializer.endTag(null, E_KEY);

                            Object value = entry.getValue();
                            if (value instanceof String) {
                                serializer.startTag(null, E_STRING);
                                serializer.text((String)value);
                                serializer.endTag(null, E_STRING);
                            } else if (value instanceof Long) {
                                serializer.startTag(null, E_LONG);
                                serializer.text(String.valueOf((Long)value));
                                serializer.endTag(null, E_LONG);
                            } else if (value instanceof Integer) {
                                serializer.startTag(null, E_INTEGER);
                                serializer.text(String.valueOf((Integer)value));
                                serializer.endTag(null, E_INTEGER);
                            } else if (value instanceof Boolean) {
                                serializer.startTag(null, E_BOOLEAN);
                                serializer.text(String.valueOf((Boolean)value));
                                serializer.endTag(null, E_BOOLEAN);
                            } else if (value instanceof Collection<?>) {
                                serializer.startTag(null, E_STRINGS);
                                for (Object o : (Collection<?>)value) {
                                    if (! (o instanceof String)) {
                                        Log.e(TAG, "failed to serialize string array map: unsupported type of array");
                                        // One bad collection element makes the whole result null;
                                        // no partial bytes are returned.
                                        return null;
                                    }
                                    serializer.startTag(null, E_ITEM);
                                    serializer.text((String)o);
                                    serializer.endTag(null, E_ITEM);
                                }
                                serializer.endTag(null, E_STRINGS);
                            }
                        }
                        serializer.endTag(null, E_ENTRY);
                    }
                }
                serializer.endTag(null, E_MAP);
            }
            serializer.endTag(null, E_MAPS);

            serializer.endDocument();

            // Bytes are read only after endDocument has flushed the serializer; reading them
            // earlier could miss buffered output.
            byte[] bs = os.toByteArray();
            os.close();
            return bs;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "failed to serialize array of string/object map", e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "failed to serialize array of string/object map", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to serialize array of string/object map", e);
        }
        return null;
    }

    /**
     * Writes <strings> with one item element per string, in list order; for example ["a","b"]
     * becomes <strings><item>a</item><item>b</item></strings>. Whenever it returns, it returns
     * true; problems reach the caller as exceptions instead.
     */
    public static boolean serializeStringArray(List<String> array, OutputStream os) throws IllegalArgumentException, IllegalStateException, IOException {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(os, "utf-8");
        serializer.startDocument("utf-8", true);
        serializer.startTag(null, E_STRINGS);
        for (String s : array) {
            serializer.startTag(null, E_ITEM);
            serializer.text(s);
            serializer.endTag(null, E_ITEM);
        }
        serializer.endTag(null, E_STRINGS);
        serializer.endDocument();
        return true;
    }

    /**
     * File wrapper around the stream overload; it turns the serializer's IllegalArgumentException
     * and IllegalStateException and any IOException into a logged false.
     */
    public static boolean serializeStringArray(List<String> array, File file) {
        try {
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
            boolean ret = serializeStringArray(array, os);
            os.close();
            return ret;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "failed to serialize string array : " + file.getAbsolutePath() ,e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "failed to serialize string array : " + file.getAbsolutePath() ,e);
        } catch (IOException e) {
            Log.e(TAG, "failed to serialize string array : " + file.getAbsolutePath() ,e);
        }
        return false;
    }

    /**
     * A null or empty list yields null rather than a document with no items;
     * deserializeStringArray maps null bytes back to null.
     */
    public static byte[] serializeStringArray(List<String> array) {
        if (array == null || array.size() == 0) {
            return null;
        }

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            boolean ret = serializeStringArray(array, os);
            byte[] bs = os.toByteArray();
            os.close();
            if (!ret) {
                return null;
            }
            return bs;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "failed to serialize string array" ,e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "failed to serialize string array" ,e);
        } catch (IOException e) {
            Log.e(TAG, "failed to serialize string array" ,e);
        }
        return null;
    }

    /**
     * Writes <longs> with one item per value as decimal text; for example [5, -2] becomes
     * <longs><item>5</item><item>-2</item></longs>. A null or empty list, or a serializer error,
     * yields null.
     */
    public static byte[] serializeLongArray(List<Long> array) {
        if (array == null || array.size() == 0) {
            return null;
        }

        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            serializer.setOutput(os, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, E_LONGS);
            // Each Long is unboxed into the primitive l before it is formatted.
            for (long l : array) {
                serializer.startTag(null, E_ITEM);
                serializer.text(String.valueOf(l));
                serializer.endTag(null, E_ITEM);
            }
            serializer.endTag(null, E_LONGS);
            serializer.endDocument();

            byte[] bs = os.toByteArray();
            os.close();
            return bs;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "failed to serialize long array" ,e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "failed to serialize long array" ,e);
        } catch (IOException e) {
            Log.e(TAG, "failed to serialize long array" ,e);
        }

        return null;
    }

    /**
     * Joins the values with commas and no spaces, so [3, -1, 42] becomes "3,-1,42"; a null or
     * empty list yields null.
     */
    public static String serializeIntegerArray(List<Integer> array) {
        if (array == null || array.size() == 0) {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        for (int i : array) {
            // The comma is added before every value except the first, so the text has no trailing
            // separator.
            if (buf.length() > 0) {
                buf.append(',');
            }
            buf.append(i);
        }
        return buf.toString();
    }

    /**
     * Writes <maps> with an entry per map entry, each holding a key and, only when the value is
     * non-null, a value element; StringMapHandler then reads a missing value back as null.
     */
    public static byte[] serializeStringMap(Map<String, String> map) {
        if (map == null || map.size() == 0) {
            return null;
        }

        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            serializer.setOutput(os, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, E_MAPS);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                serializer.startTag(null, E_ENTRY);
                serializer.startTag(null, E_KEY);
                serializer.text(entry.getKey());
                serializer.endTag(null, E_KEY);
                // Leaving out the value element, rather than writing an empty one, keeps null
                // apart from the empty string on the way back.
                if (entry.getValue() != null) {
                    serializer.startTag(null, E_VALUE);
                    serializer.text(entry.getValue());
                    serializer.endTag(null, E_VALUE);
                }
                serializer.endTag(null, E_ENTRY);
            }
            serializer.endTag(null, E_MAPS);
            serializer.endDocument();

            byte[] bs = os.toByteArray();
            os.close();
            return bs;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "failed to serialize string map" ,e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "failed to serialize string map" ,e);
        } catch (IOException e) {
            Log.e(TAG, "failed to serialize string map" ,e);
        }

        return null;
    }

    /**
     * Parses bytes written by serializeStringObjectMap into a new HashMap. Null input, malformed
     * XML, misplaced elements and unparseable numbers all yield null.
     */
    public static Map<String, Object> deserializeStringObjectMap(byte[] bs) {
        if (bs == null) {
            return null;
        }

        ByteArrayInputStream is = new ByteArrayInputStream(bs);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The handlers match localName, which only a namespace-aware parser fills.
        factory.setNamespaceAware(true);
        try {
            SAXParser parser = factory.newSAXParser();
            StringObjectMapHandler handler = new StringObjectMapHandler();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(handler);
            // The handler's map is returned only when parse completes; an exception inside any
            // callback leaves the catch blocks below to return null.
            reader.parse(new InputSource(is));
            return handler.getStringObjectMap();
        } catch (NumberFormatException e) {
            Log.e(TAG, "failed to deserialize string/object map", e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "failed to deserialize string/object map", e);
        } catch (SAXException e) {
            Log.e(TAG, "failed to deserialize string/object map", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to deserialize string/object map", e);
        }

        return null;
    }

    /**
     * Like the byte-array overload, but reads from a file; a missing or unreadable file yields
     * null through the IOException branch.
     */
    public static Map<String, Object> deserializeStringObjectMap(File file) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The handlers match localName, which only a namespace-aware parser fills.
        factory.setNamespaceAware(true);
        try {
            SAXParser parser = factory.newSAXParser();
            StringObjectMapHandler handler = new StringObjectMapHandler();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(handler);
            FileInputStream in = new FileInputStream(file);
            try {
                reader.parse(new InputSource(in));
            } finally {
                in.close();
            }
            return handler.getStringObjectMap();
        } catch (NumberFormatException e) {
            Log.e(TAG, "failed to deserialize string/object map", e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "failed to deserialize string/object map", e);
        } catch (SAXException e) {
            Log.e(TAG, "failed to deserialize string/object map", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to deserialize string/object map", e);
        }

        return null;
    }

    /**
     * Parses bytes written by serializeStringObjectMapArray into a list of maps, one per map
     * element in document order; any malformed or misplaced element, or a bad number, yields null.
     */
    public static List<Map<String, Object>> deserializeStringObjectMapArray(byte[] bs) {
        if (bs == null) {
            return null;
        }

        ByteArrayInputStream is = new ByteArrayInputStream(bs);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The handlers match localName, which only a namespace-aware parser fills.
        factory.setNamespaceAware(true);
        try {
            SAXParser parser = factory.newSAXParser();
            StringObjectMapArrayHandler handler = new StringObjectMapArrayHandler();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(is));
            return handler.getStringObjectMapArray();
        } catch (NumberFormatException e) {
            Log.e(TAG, "failed to deserialize array of string/object map", e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "failed to deserialize array of string/object map", e);
        } catch (SAXException e) {
            Log.e(TAG, "failed to deserialize array of string/object map", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to deserialize array of string/object map", e);
        }

        return null;
    }

    /**
     * Reads a file written by serializeStringArray. No NumberFormatException branch is needed
     * because StringArrayHandler keeps item text as strings.
     */
    public static List<String> deserializeStringArray(File file) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The handlers match localName, which only a namespace-aware parser fills.
        factory.setNamespaceAware(true);
        try {
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            StringArrayHandler handler = new StringArrayHandler();
            reader.setContentHandler(handler);
            FileInputStream in = new FileInputStream(file);
            try {
                reader.parse(new InputSource(in));
            } finally {
                in.close();
            }
            return handler.getStringArray();
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "failed to deserialize string array", e);
        } catch (SAXException e) {
            Log.e(TAG, "failed to deserialize string array", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to deserialize string array", e);
        }

        return null;
    }

    /**
     * Byte-array counterpart of the file overload; null input yields null, and a document without
     * item elements yields an empty list.
     */
    public static List<String> deserializeStringArray(byte[] bs) {
        if (bs == null) {
            return null;
        }

        ByteArrayInputStream is = new ByteArrayInputStream(bs);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The handlers match localName, which only a namespace-aware parser fills.
        factory.setNamespaceAware(true);
        try {
            SAXParser parser = factory.newSAXParser();
            StringArrayHandler handler = new StringArrayHandler();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(is));
            return handler.getStringArray();
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "failed to deserialize string array", e);
        } catch (SAXException e) {
            Log.e(TAG, "failed to deserialize string array", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to deserialize string array", e);
        }

        return null;
    }

    /**
     * Parses bytes written by serializeLongArray; one item that is not a valid long makes the
     * whole result null rather than skipping that item.
     */
    public static List<Long> deserializeLongArray(byte[] bs) {
        if (bs == null) {
            return null;
        }
        ByteArrayInputStream is = new ByteArrayInputStream(bs);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The handlers match localName, which only a namespace-aware parser fills.
        factory.setNamespaceAware(true);
        try {
            SAXParser parser = factory.newSAXParser();
            LongArrayHandler handler = new LongArrayHandler();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(is));
            return handler.getLongArray();
        } catch (NumberFormatException e) {
            Log.e(TAG, "failed to deserialize long array", e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "failed to deserialize long array", e);
        } catch (SAXException e) {
            Log.e(TAG, "failed to deserialize long array", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to deserialize long array", e);
        }
        return null;
    }

    /**
     * Splits on commas and parses each token. StringTokenizer skips empty tokens, and tokens that
     * fail to parse are logged and dropped, so "3,,x,5" gives [3, 5]. An empty string gives an
     * empty list, while null gives null.
     */
    public static List<Integer> deserializeIntegerArray(String s) {
        if (s == null) {
            return null;
        }
        List<Integer> array = new ArrayList<Integer>();

        StringTokenizer tokenizer = new StringTokenizer(s, ",");
        while (tokenizer.hasMoreTokens()) {
            String token =tokenizer.nextToken();
            try {
                // Integer.parseInt accepts no surrounding spaces, so "1, 2" keeps 1 and drops "
                // 2".
                int n = Integer.parseInt(token);
                array.add(n);
            } catch (NumberFormatException e) {
                Log.e(TAG, "failed to deserialize integer array", e);
            }
        }
        return array;
    }

    /**
     * Parses bytes written by serializeStringMap into a new HashMap; entries without a value
     * element map to null, and malformed XML, or a key or value outside an entry, yields null.
     */
    public static Map<String, String> deserializeStringMap(byte[] bs) {
        if (bs == null) {
            return null;
        }
        ByteArrayInputStream is = new ByteArrayInputStream(bs);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The handlers match localName, which only a namespace-aware parser fills.
        factory.setNamespaceAware(true);
        try {
            SAXParser parser = factory.newSAXParser();
            StringMapHandler handler = new StringMapHandler();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(is));
            return handler.getStringMap();
        } catch (NumberFormatException e) {
            Log.e(TAG, "failed to deserialize string map", e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "failed to deserialize string map", e);
        } catch (SAXException e) {
            Log.e(TAG, "failed to deserialize string map", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to deserialize string map", e);
        }
        return null;
    }
}
