/*
 * Plain holder with public name, content and file type fields and no accessors.
 */
package obvalin.tookantrack.model;

import obvalin.tookantrack.appdata.TConstants;

public class TFileData {
    public String name;
    public String content;
    public TConstants.FileType type;
}
