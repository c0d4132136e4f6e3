/*
 * Plain holder for a file's string content, name and type.
 */
package obvalin.tookantrack.model;

import obvalin.tookantrack.appdata.TrackerConstants;

public class TrackerFileData {

    public String content, name;
    public TrackerConstants.FileType type;
}
