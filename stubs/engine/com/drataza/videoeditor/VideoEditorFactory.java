package com.drataza.videoeditor;

import java.io.IOException;

/**
 * Stands in for the device's video engine: creates the editor MediaShare works with.
 */
public class VideoEditorFactory {

    public static VideoEditor create(String projectPath) throws IOException {
        return new VideoEditor(projectPath);
    }
}
