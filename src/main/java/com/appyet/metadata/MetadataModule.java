/*
 * A settings-file module; Guid ties it to a stored module, Id to its query.
 */
package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Type;
    public String Name;
    public String Layout;
    public String JsonData;
}
