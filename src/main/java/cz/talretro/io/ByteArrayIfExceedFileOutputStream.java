package cz.talretro.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cz.talretro.util.WSFileUtil;

/**
 * Vystupni proud, ktery drzi data v pameti a po prekroceni {@link #LIMIT} bajtu je prelije do
 * docasneho souboru. {@link #getData()} vrati zapsana data ke cteni; docasny soubor se smaze po
 * uzavreni vraceneho proudu.
 */
public class ByteArrayIfExceedFileOutputStream extends OutputStream {

    private static final Logger LOG = LoggerFactory.getLogger(ByteArrayIfExceedFileOutputStream.class);

    /** Nejvetsi velikost dat drzenych v pameti. */
    public static final int LIMIT = 4 * 1024 * 1024;

    /**
     * Set to null once the data move to the file; from then on only fileOut is written.
     */
    private ByteArrayOutputStream memory = new ByteArrayOutputStream();
    private Path file;
    private OutputStream fileOut;
    private boolean closed;

    @Override
    public void write(int b) throws IOException {
        target(1).write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        target(len).write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        // Bytes in memory need no flushing; only the buffered file stream holds unwritten data.
        if (fileOut != null) {
            fileOut.flush();
        }
    }

    @Override
    public void close() throws IOException {
        // A second close does nothing, so getData may close a stream that was already closed.
        if (!closed) {
            closed = true;
            if (fileOut != null) {
                fileOut.close();
            }
        }
    }

    /**
     * Uzavre zapis a vrati zapsana data ke cteni (z pameti nebo z docasneho souboru, ktery se smaze
     * pri uzavreni vraceneho proudu).
     */
    public InputStream getData() throws IOException {
        // Closing flushes the buffered file stream, so the file is complete before it is read;
        // writes after this throw.
        close();
        if (file == null) {
            return new ByteArrayInputStream(memory.toByteArray());
        }
        final Path data = file;
        return new FilterInputStream(Files.newInputStream(data)) {
            @Override
            public void close() throws IOException {
                // The temp file is deleted in finally, so it goes even when closing the read
                // stream fails.
                try {
                    super.close();
                } finally {
                    Files.deleteIfExists(data);
                }
            }
        };
    }

    private OutputStream target(int len) throws IOException {
        if (closed) {
            throw new IOException("Stream is closed");
        }
        // The switch happens before the write that would pass LIMIT, so memory never holds more
        // than LIMIT bytes. E.g. with 4194300 bytes held, a 10-byte write moves everything to the
        // file first. One write larger than LIMIT goes straight to a file.
        if (fileOut == null && memory.size() + len > LIMIT) {
            file = Files.createTempFile(Paths.get(WSFileUtil.getTempPath()), "export", ".tmp");
            LOG.debug("Data presahla {} B, pokracuji do souboru {}", LIMIT, file);
            fileOut = new BufferedOutputStream(Files.newOutputStream(file));
            // What memory already holds goes to the file first, so the file keeps the bytes in the
            // order written.
            memory.writeTo(fileOut);
            memory = null;
        }
        return fileOut != null ? fileOut : memory;
    }
}
