package org.branobex.maven;

import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugin.logging.SystemStreamLog;

/** Maven's console log that also keeps the info and warning lines for the test to read. */
public class RecordingLog extends SystemStreamLog {

    public final List<String> lines = new ArrayList<>();

    @Override
    public void info(CharSequence content) {
        lines.add(content.toString());
        super.info(content);
    }

    @Override
    public void warn(CharSequence content) {
        lines.add(content.toString());
        super.warn(content);
    }
}
