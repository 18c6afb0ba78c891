/*
 * Receives location updates for the scanning screen and measures each fix against the start time
 * given at construction, formatting a message with the elapsed milliseconds. Disabled providers
 * are logged as warnings under the CardIOActivity tag, and provider enablement and status changes
 * are ignored.
 */
package io.card.payment;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

final class CardIOLocationListener
    implements LocationListener
{

    CardIOLocationListener(final CardIOActivity cardIOActivity, final long startTimeMillis)
    {
        // Must come from the same clock as System.currentTimeMillis, because each fix subtracts it
        // from that value.
        this.startTimeMillis = startTimeMillis;
    }

    private long startTimeMillis;

    @Override
    public final void onLocationChanged(final Location location)
    {
        final String logMsg = String.format("location %s fix after %d ms",
            location.toString(), System.currentTimeMillis() - startTimeMillis);
    }

    @Override
    public final void onProviderDisabled(final String provider)
    {
        Log.w("CardIOActivity", "Location provider disabled: " + provider);
    }


    @Override
    public final void onProviderEnabled(final String provider)
    {
    }

    @Override
    public final void onStatusChanged(final String provider, final int status, final Bundle extras)
    {
    }
}
