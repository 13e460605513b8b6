package cz.talretro.api;

import java.io.InputStream;

/** JSON output of the API, as a UTF-8 stream. */
public class JavaScriptContentWrapper {

    private final InputStream content;

    /**
     * The stream is kept as given, not read or buffered here.
     */
    public JavaScriptContentWrapper(InputStream content) {
        this.content = content;
    }

    public InputStream getContent() {
        return content;
    }
}
