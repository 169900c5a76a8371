/*
 * Base description of a downloadable plugin. The public fields are read and written directly by
 * the manager screen. By default a plugin reports itself as not installed and cannot be
 * uninstalled, and subclasses override both.
 */
package com.valdelio.ebooksystem_jiaoshizige.plugin;

import android.content.pm.PackageInfo;

public class Plugin
{
    public String pluginName = null;
    public String pluginDescription = null;
    public PackageInfo packageInfo = null;
    public String pluginPath = null;
    public String pluginUrl = null;
    /**
     * Set by the manager screen: 0 initially, the reported percent while downloading, 100 when
     * done, and -1 after an error.
     */
    public int downloadProgress = 0;

    public  String launcherActivityName = null;
    public  String launcherServiceName = null;

    public boolean isPluginInstalled()
    {
        return false;
    }

    public boolean uninstall()
    {
        return false;
    }
}
