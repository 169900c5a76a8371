/*
 * Locates the native PDF library for the device's CPU, working out both where it should sit on
 * disk and where it can be downloaded from. The path and URL are computed lazily on first use and
 * cached in the inherited fields. The constructor triggers that computation through the getters.
 * Installation is judged only by whether the file exists, and uninstalling deletes that file.
 */
package com.valdelio.ebooksystem_jiaoshizige.plugin;

import android.util.Log;

import com.valdelio.ebooksystem_jiaoshizige.app.App;
import com.valdelio.ebooksystem_jiaoshizige.common.AppDef;
import com.valdelio.ebooksystem_jiaoshizige.pdf.CPU;

import java.io.File;

public class MuPDFPlugin extends Plugin
{
    public MuPDFPlugin()
    {
        // The Plugin field initializers have already set pluginPath to null, so this call always
        // runs initLibPathAndUrl once.
        pluginPath = getLibPath();
        pluginUrl = getLibUrl();
        pluginName = "PDF支持";
    }

    @Override
    public boolean isPluginInstalled()
    {
        // no path on a CPU that has no plug-in: nothing is installed
        return pluginPath != null && new File(pluginPath).exists();
    }

    public String getLibPath()
    {
        // On an unsupported CPU the path stays null, so each call repeats the lookup and logs
        // again.
        if (pluginPath == null)
        {
            initLibPathAndUrl();
        }
        return pluginPath;
    }

    public String getLibUrl()
    {
        if (pluginUrl == null)
        {
            initLibPathAndUrl();
        }
        return pluginUrl;
    }

    public String getLibPathShort()
    {
        if (pluginPath == null)
        {
            initLibPathAndUrl();
        }
        // Removes every occurrence of the external plugin directory string. A path that does not
        // contain it is returned unchanged.
        return pluginPath != null ? pluginPath.replace(AppDef.appExternalDirForPlugins(), "") : null;
    }

    public void initLibPathAndUrl()
    {
        String cpuInfo = CPU.getFeatureString();
        String packageName = App.getInstance().getPackageName();
        // Takes the segment after the last dot of the package name. With no dot, lastIndexOf gives
        // -1, so the whole name is used.
        String packageLastName = packageName.substring(packageName.lastIndexOf(".") + 1);
        String urlParent = "http://downloads.example/app/lib/mupdf" + "/" + packageLastName;

        // The checks run in order, so a feature string matching several ABIs picks V7A first, then
        // X86, then MIPS. For example, a string containing "V7A" yields the path
        // pdf/armeabi-v7a/libmupdf.so under the internal plugin directory.
        if (cpuInfo.contains("V7A"))
        {
            pluginPath = AppDef.appInternalDirForPlugins() + File.separator + "pdf" + File.separator + "armeabi-v7a" + File.separator + "libmupdf.so";
            pluginUrl =  urlParent + "/" + "armeabi-v7a" + "/" + "libmupdf.so";
        }
        else if (cpuInfo.contains("X86"))
        {
            pluginPath = AppDef.appInternalDirForPlugins() + File.separator + "pdf" + File.separator + "x86" + File.separator + "libmupdf.so";
            pluginUrl =  urlParent + "/" + "x86" + "/" + "libmupdf.so";
        }
        else if (cpuInfo.contains("MIPS"))
        {
            pluginPath = AppDef.appInternalDirForPlugins() + File.separator + "pdf" + File.separator + "mips" + File.separator + "libmupdf.so";
            pluginUrl =  urlParent + "/" + "mips" + "/" + "libmupdf.so";
        }
        else
        {
            // Both fields are left as they were, so callers must handle a null path and URL.
            Log.e("MuPDFCore:CPU类型不支持: ", cpuInfo );
        }
    }

    @Override
    public boolean uninstall()
    {
        if (isPluginInstalled())
        {
            File file = new File(getLibPath());
            // Returns the result of the delete, so false can mean either that nothing was
            // installed or that the delete failed.
            return file.delete();
        }
        return false;
    }
}
