package support;

import java.io.File;

/** Receives the file an export wrote, or null when the export failed (LogExporter). */
public interface ExportCallback {
    void invoke(File file);
}
