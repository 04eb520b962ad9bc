/*
 * Whether an episode plays straight from the network or is downloaded first and then played.
 */
package quran.tilawatequran.MuhammadTahaAlJunayd;

public enum PlayerMode
{
    STREAM,
    DOWNLOAD
}
