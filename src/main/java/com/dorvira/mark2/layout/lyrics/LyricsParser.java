package com.dorvira.mark2.layout.lyrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads timed lines from XML in which each p element has an optional begin attribute and carries
 * the line as its text.
 */
public class LyricsParser {

    /**
     * Parses xml from the given file path and returns the associated list of segments
     *
     * @param filename path of the lyrics xml file
     * @return list of sections, or null if the file was not found
     */
    public static List<LyricsSection> parse(String filename) {
        List<LyricsSection> lyricsList = null;
        File file = new File(filename);

        try (InputStream inputStream = new FileInputStream(file)) {
            lyricsList = parseXML(inputStream);
        } catch (FileNotFoundException e) {
            // Only a missing file yields null; parse failures below yield an empty or partial
            // list.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return lyricsList;
    }

    /**
     * Will parse through xml and return the corresponding list of LyricsSection items.
     *
     * @param xmlIn xml input
     * @return List of LyricsSection
     */
    private static List<LyricsSection> parseXML(InputStream xmlIn) {
        List<LyricsSection> lyricsList = new ArrayList<>();

        try {
            //initialize document parsing
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            //do not resolve external entities where the parser supports it
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(xmlIn);

            //grab all p tags (tags that have timing and text info)
            NodeList nList = doc.getDocumentElement().getElementsByTagName("p");

            for (int i = 0; i < nList.getLength(); ++i) {
                Node node = nList.item(i);

                // getElementsByTagName returns only elements, so this cast holds.
                Element element = (Element) node;
                String time = element.getAttribute("begin");
                String text = element.getTextContent();
                // A missing begin counts as 0 ms.
                int time_ms = time.equals("") ? 0 : textToMillis(time);

                //Add line
                lyricsList.add(new LyricsSection(time_ms, text));

                //calc duration for previous node
                if (i > 0) {
                    // Each section's duration is the gap to the next begin; the last one keeps 0.
                    lyricsList.get(i - 1).duration = time_ms - lyricsList.get(i - 1).timestamp;
                }
            }
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        return lyricsList;
    }

    /**
     * Will take a text timer and convert it into milliseconds
     *
     * @param time time in the form minutes:seconds.millis
     * @return milliseconds
     */
    private static int textToMillis(String time) {
        // Both ':' and '.' are needed; "01:02.500" gives 60000 + 2000 + 500 = 62500.
        String[] minSegment = time.split(":");
        String[] dotSegment = minSegment[1].split("\\.");

        int minutes = Integer.parseInt(minSegment[0]);
        int seconds = Integer.parseInt(dotSegment[0]);
        int milliseconds = Integer.parseInt(dotSegment[1]);

        return (minutes * 60 * 1000) + (seconds * 1000) + milliseconds;
    }
}
