/*
 * Runs once a card has been scanned. It stops the scanner, leaves fullscreen, replaces the shared
 * static scan bitmap with the scanner's card image and clears the detection. It then forwards the
 * scan result plus the original launch extras to DataEntryActivity.
 */
package io.card.payment;

import android.content.Intent;
import android.view.WindowManager;

final class ScanCompleteRunnable
    implements Runnable
{

    private CardIOActivity activity;

    ScanCompleteRunnable(final CardIOActivity cardIOActivity)
    {
        activity = cardIOActivity;
    }

    @Override
    public final void run()
    {
        activity.scanner.stopScanning();
        // leave fullscreen mode
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // The previous bitmap is recycled unless it already has been, so only the latest capture
        // keeps its pixel memory.
        if(CardIOActivity.scanBitmap != null && !CardIOActivity.scanBitmap.isRecycled())
            CardIOActivity.scanBitmap.recycle();
        CardIOActivity.scanBitmap = activity.scanner.getCardBitmap();
        final Intent intent = new Intent(activity, DataEntryActivity.class);
        intent.putExtra("io.card.payment.scanResult", activity.scanResult);
        // Launch extras are copied after scanResult, so a launch extra with the same key would
        // overwrite it.
        intent.putExtras(activity.getIntent());
        activity.setDetection(null);
        // requireExpiry is set to true whenever entryInfo exists.
        if(activity.entryInfo != null)
            intent.putExtra("io.card.payment.requireExpiry", true);
        activity.finishWithIntent(intent);
    }
}
