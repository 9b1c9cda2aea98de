/*
 * Turns ENML, which is XML, into plain text with a SAX parser. It keeps the character data and
 * starts a new line at block elements such as p, div or br, with runs of line breaks capped at
 * two. The text buffer and the newline counter belong to the outer parser, and each handler's
 * startDocument resets them, so one instance handles one document at a time. getSAXHandler is the
 * hook where FoodENMLParser swaps in a handler that keeps only the place name, meal review and
 * caption sections, which it finds by their style attribute.
 */
package com.pelvonia.hyperion.client;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ENMLParser
{
    /**
     * Filled by the current handler and returned by parseENML.
     */
    protected  StringBuilder text = new StringBuilder();
    /**
     * Counts the newlines added since the last real text, so a third break in a row is dropped.
     */
    protected  int nlCount = 0;

    private static final String TAG = "SnapCal.ENMLParser";
    /**
     * Sorted once in the static block, because Arrays.binarySearch needs ascending order.
     */
    private static String[] blockElements =
    {
        "address", "area", "blockquote", "h1", "h2", "h3", "h4", "h5", "h6", "hr", "table", "p", "pre", "ul", "ol", "dl", "div", "br"
    };

    static
    {
        Arrays.sort(blockElements);
    }

    protected DefaultHandler getSAXHandler()
    {
        return new ENMLHandler();
    }

    /**
     * Returns "" when parsing fails, which drops any text collected before the error. Only
     * configuration, SAX and IO exceptions are caught here.
     */
    public String parseENML(String enml)
    {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // The handlers match localName, which only a namespace-aware parser fills.
        spf.setNamespaceAware(true);
        try
        {
            // ENML's DOCTYPE names a DTD on the net; the text needs none of it.
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (Exception e)
        {
            // A parser that never loads external DTDs has no such feature.
        }
        try
        {
            SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(enml)), getSAXHandler());
        }
        catch (ParserConfigurationException e)
        {
            Log.e(TAG, "fail to parse ENML, " + e.getLocalizedMessage());
            return "";
        }
        catch (SAXException e)
        {
            Log.e(TAG, "fail to parse ENML, " + e.getLocalizedMessage());
            return "";
        }
        catch (IOException e)
        {
            Log.e(TAG, "fail to parse ENML, " + e.getLocalizedMessage());
            return "";
        }
        
        return text.toString();
    }

    private class ENMLHandler extends DefaultHandler
    {
        @Override
        public void startDocument() throws SAXException
        {
            text.setLength(0);
            nlCount = 0;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            if (length > 0)
            {
                // Only a chunk that is exactly one '\n' counts as a break. Longer chunks, even
                // ones holding newlines, are appended as they are and reset the counter. Three
                // one-newline chunks in a row add just two '\n'.
                if (length == 1 && ch[start] == '\n')
                {
                    if (++nlCount < 3)
                        text.append('\n');
                }
                else
                {
                    text.append(ch, start, length);
                    nlCount = 0;
                }
            }
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes)
            throws SAXException
        {
            // No newline goes before the first text. Because && short-circuits, nlCount only rises
            // for block elements once some text exists, and it shares the cap of two with newline
            // characters.
            if (Arrays.binarySearch(blockElements, localName) >= 0 && text.length() > 0
                && ++nlCount < 3)
                text.append('\n');
        }
    }

    public static class FoodENMLParser extends ENMLParser
    {
        /**
         * Each style's list index equals its FDSTEP constant ("x-evernote:meal-review" is index 3,
         * which is FDSTEP_MEALREVIEW). indexOf gives -1 for any other style.
         */
        private static List<String> styleNames = Arrays.asList(new String[] { 
            "step-start", "x-evernote:title", "x-evernote:place-name", "x-evernote:meal-review", "x-evernote:caption-text"
        });
        
        private static final int FDSTEP_START = 0;
        private static final int FDSTEP_TITLE = 1;
        private static final int FDSTEP_PLACENAME = 2;
        private static final int FDSTEP_MEALREVIEW = 3;
        private static final int FDSTEP_CAPTION = 4;
        private static final int FDSTEP_END = 5;
        /**
         * Equals 7. Adding FDSTEP_END to a step marks that section as closed. Of the closed
         * states, only the place name's lets text through.
         */
        private static final int FDSTEP_PLACENAME_END = (FDSTEP_END + FDSTEP_PLACENAME);
        
        /**
         * Local name of the element that opened the current section. The first end tag with that
         * name closes it, even if elements of the same name are nested inside.
         */
        private String elemName;
        private int step;
        /**
         * Number of non-blank chunks kept in the current section, so only the first one gets the
         * section's prefix.
         */
        private int foundCharCount;
        /**
         * Set once caption text has been written, so the closing '>' is added only when a '<' was
         * opened.
         */
        private boolean hasCaption;
        
        private class FoodENMLHandler extends DefaultHandler
        {
            @Override
            public void startDocument() throws SAXException
            {
                text.setLength(0);
                nlCount = 0;
                elemName = null;
                step = FDSTEP_START;
                foundCharCount = 0;
                hasCaption = false;
            }
            
            @Override
            public void characters(char[] ch, int start, int length) throws SAXException
            {
                // Text is kept only after the place-name element has closed, or inside an open
                // review or caption. Text inside the place-name element itself is skipped.
                if (length <= 0 || (step != FDSTEP_PLACENAME_END && step != FDSTEP_MEALREVIEW && step != FDSTEP_CAPTION))
                    return;
                
                String s = new String(ch, start, length).trim();
                if (s.length() > 0)
                {
                    // A caption of "Tasty" comes out as "\n\n<Tasty>", and a review starts after a
                    // blank line. Text after the place name gets no prefix.
                    if (foundCharCount == 0)
                    {
                        if (step == FDSTEP_CAPTION)
                        {
                            text.append("\n\n<");
                            hasCaption = true;
                        }
                        else if (step == FDSTEP_MEALREVIEW)
                            text.append("\n\n");
                    }
                    text.append(s);
                    foundCharCount++;
                }
            }
            
            @Override
            public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
            {
                String style = attributes.getValue("style");
                if (style == null)
                    return ;
                
                int ns = styleNames.indexOf(style);
                // Styles for the start or title, and any unknown style, leave the current step
                // unchanged.
                switch (ns)
                {
                case FDSTEP_PLACENAME:
                case FDSTEP_MEALREVIEW:
                case FDSTEP_CAPTION:
                    elemName = localName;
                    step = ns;
                    foundCharCount = 0;
                    hasCaption = false;
                    break;
                }
            }
            
            @Override
            public void endElement(String uri, String localName, String name) throws SAXException
            {
                if (localName.equalsIgnoreCase("br"))
                {
                    // line breaks count only after the place name and inside the review or caption
                    if (step == FDSTEP_PLACENAME_END || step == FDSTEP_MEALREVIEW || step == FDSTEP_CAPTION)
                        text.append('\n');
                }
                else if (step > FDSTEP_TITLE && step < FDSTEP_END && localName.equals(elemName))
                {
                    if (step == FDSTEP_CAPTION && hasCaption)
                        text.append('>');
                    step += FDSTEP_END;
                    elemName = null;
                }
            }
        }
        
        @Override
        protected DefaultHandler getSAXHandler()
        {
            return new FoodENMLHandler();
        }
    }
}
