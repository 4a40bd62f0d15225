package com.cydevia.platform.internal;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Properties;

/**
 * Stand-in for the platform's license file: its text, read as properties.
 */
public class LicenseFile {

    private String text = "";

    private final Properties fields = new Properties();

    public void load(InputStream in) throws IOException {
        text = StringUtils.readToString(in);
        fields.clear();
        fields.load(new StringReader(text));
    }

    public InputStream toInputStream() {
        return StreamUtils.getStringInputStream(text);
    }

    public String getField(String name) {
        return fields.getProperty(name);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
