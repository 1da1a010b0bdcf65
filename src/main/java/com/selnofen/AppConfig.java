package com.selnofen;

/**
 * App facts the push client reports; h and i are session state that ThinkoEnvironment.reset clears.
 */
public class AppConfig {
    public int appType;
    public String versionName;
    public String packageName;
    public int slotId;
    public boolean h;
    public String i;
}
