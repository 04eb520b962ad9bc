/*
 * Reports whether external storage is mounted with read and write access.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

import android.os.Environment;

public final class StorageUtils
{
    private StorageUtils()
    {
    }

    public static boolean isExternalStorageAvailable()
    {
        // MEDIA_MOUNTED_READ_ONLY and every other state give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
