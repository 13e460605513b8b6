package cz.talretro.api;

import java.io.InputStream;

/** XML output of the API (also RSS), as a stream. */
public class XmlContentWrapper {

    private final InputStream content;

    public XmlContentWrapper(InputStream content) {
        this.content = content;
    }

    /**
     * Returns the same stream on every call, so its content can be consumed only once.
     */
    public InputStream getContent() {
        return content;
    }
}
