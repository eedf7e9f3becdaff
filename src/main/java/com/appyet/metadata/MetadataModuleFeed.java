package com.appyet.metadata;

/** A feed a module ships; Id becomes the stored feed's id. */
public class MetadataModuleFeed {
    public long Id;
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public boolean IsAllowDelete;
}
