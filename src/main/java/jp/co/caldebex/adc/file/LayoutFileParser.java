/*
 * Turns a layout file at a given path into a FileDefinition.
 */
package jp.co.caldebex.adc.file;

import java.io.IOException;

public interface LayoutFileParser {
    FileDefinition parse(String filePath) throws IOException;
}
