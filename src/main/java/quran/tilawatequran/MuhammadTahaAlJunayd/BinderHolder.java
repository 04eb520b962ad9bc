package quran.tilawatequran.MuhammadTahaAlJunayd;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind; it hands the bound screen the service itself.
 */
public class BinderHolder extends Binder
{
    /**
     * Weak, so the binder does not keep a destroyed service in memory; get() may then return null.
     */
    public final WeakReference<Service> reference;

    public BinderHolder(Service service)
    {
        reference = new WeakReference<Service>(service);
    }
}
