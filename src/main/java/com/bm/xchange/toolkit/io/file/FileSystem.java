/*
 * Wraps the file calls the toolkit makes, so callers share one FileSystem instance for existence
 * checks and properties reading.
 */
package com.bm.xchange.toolkit.io.file;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Properties;

/**
 * File access of the toolkit.
 */
public class FileSystem {

    public boolean exists(Path path, LinkOption... options) {
        return Files.exists(path, options);
    }

    public Properties readPropertiesFile(Path path, Charset charset) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path, charset)) {
            // load(Reader) decodes with the given charset, where load(InputStream) would use ISO
            // 8859-1; the reader is closed even when loading fails.
            properties.load(reader);
        }
        return properties;
    }
}
