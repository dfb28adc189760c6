/*
 * Parses an XML byte array into a flat map from element name to the trimmed text read before that
 * element's end tag, using an XmlPullParser. parseToMap wraps the bytes in a stream, hands it to
 * parseStream with no target tag, then closes the stream. parseStream walks the pull events once,
 * gathering text and storing it under the name of the end tag that follows. Any parse or read
 * error discards the partial map and yields null.
 */
package mediaplayer.ibis.drm;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DrmXmlParser
{
    private static final String TAG = "ExampleDrmErrorXmlParser";

    public static HashMap<String, String> parseToMap(byte[] entityBytes)
    {
        HashMap<String, String> res = null;

        // Null input returns null rather than an empty map, and so does a parse error, so callers
        // must handle null on either path.
        if (entityBytes != null)
        {
            InputStream stream = new ByteArrayInputStream(entityBytes);

            res = parseStream(stream, null);

            // Closing a ByteArrayInputStream has no effect, so a failure here is ignored.
            try
            {
                stream.close();
            } catch (IOException ex)
            {

            }
        }
        return res;
    }


    /**
     * A non-null targetTag stops the walk once that element's text has been stored. The match
     * ignores case.
     */
    private static HashMap<String, String> parseStream(InputStream stream, String targetTag)
    {
        HashMap<String, String> res = new HashMap<>();
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace processing on, getName returns the local name without any prefix, so
            // prefixed elements are keyed by their bare names.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            // A null encoding lets the parser detect the encoding from the document itself.
            xpp.setInput(stream, null);

            // Non-null only while text is pending; it is reset after each stored end tag.
            StringBuilder textBuilder = null;

            // walk the tree/document
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                // Consecutive TEXT events are joined. Start tags do not reset the builder, so text
                // before a child element is prepended to the child's text before trimming.
                if (eventType == XmlPullParser.TEXT)
                {
                    if (textBuilder == null)
                    {
                        textBuilder = new StringBuilder();
                    }
                    textBuilder.append(xpp.getText());
                } else if (eventType == XmlPullParser.END_TAG)
                {

                    // End tags with no pending text are skipped. For <a><b>x</b></a> the map gets
                    // b to "x" but no entry for a. A later element with the same name overwrites
                    // an earlier one.
                    if (textBuilder != null)
                    {
                        res.put(xpp.getName(), textBuilder.toString().trim());

                        if (targetTag != null && (xpp.getName().toLowerCase().equals(targetTag.toLowerCase())))
                        {
                            MediaLog.logDebug(TAG, "found tag, return");
                            break;
                        }
                        textBuilder = null;
                    }

                }
                eventType = xpp.next();
            }

        } catch (XmlPullParserException ex)
        {
            MediaLog.logDebug(TAG, "res size " + res.size());
            MediaLog.logWarning(TAG, "Xml parse error: (" + ex.getLineNumber() + ": " + ex.getColumnNumber() + ") " + ex.getDetail());
            res = null;
        } catch (IOException ex)
        {
            MediaLog.logErrorStackTrace(TAG, ex);
            res = null;
        }
        return res;
    }
}
