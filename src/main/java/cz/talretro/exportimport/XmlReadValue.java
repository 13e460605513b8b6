package cz.talretro.exportimport;

import cz.talretro.util.WSFormatUtil;

import java.text.ParseException;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Values read from the text of XML elements and URL parameters.
 */
public final class XmlReadValue {

    private static final Logger LOG = LoggerFactory.getLogger(XmlReadValue.class);

    /** The forms the XML writers give dates in, shortest first. */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd", "yyyy-MM-ddXXX", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"};

    private XmlReadValue() {
    }

    /**
     * @param property name of the value, for the log
     * @return the date, or null when the text is blank or no date
     */
    public static Calendar parseDate(String text, String property) {
        // Blank text, whitespace only included, means no date and is not logged; only text that
        // fails every format gives a warning.
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return WSFormatUtil.parseDate(text, DATE_FORMATS);
        } catch (ParseException e) {
            // A malformed date is read as absent, so one bad value does not stop reading the rest.
            LOG.warn("Value '{}' of {} is no date", text, property);
            return null;
        }
    }
}
