/*
 * Stand-in for the phone camera and the native card recogniser: not the real device or library.
 * While scanning it takes a frame every 100 ms on the main thread. A frame holds no card unless a
 * run or a test has held one before the camera with holdCard; that card is then recognised once.
 */
package standin.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

public class CardScanner {

  /** Told on the main thread when a frame shows a card. */
  public interface Listener {
    void onCardDetected(String number);
  }

  private static String heldNumber;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Listener listener;
  private Bitmap cardBitmap;
  private final Runnable frame = new Runnable() {
    public void run() {
      if (heldNumber == null) {
        handler.postDelayed(this, 100);
        return;
      }
      String number = heldNumber;
      heldNumber = null;
      cardBitmap = Bitmap.createBitmap(428, 270, Bitmap.Config.ARGB_8888);
      cardBitmap.eraseColor(Color.DKGRAY);
      listener.onCardDetected(number);
    }
  };

  public CardScanner(Listener listener) {
    this.listener = listener;
  }

  /** Puts a card before the camera for the next frame. */
  public static void holdCard(String number) {
    heldNumber = number;
  }

  public void startScanning() {
    handler.removeCallbacks(frame);
    handler.postDelayed(frame, 100);
  }

  public void stopScanning() {
    handler.removeCallbacks(frame);
  }

  /** The frame in which the card was recognised. */
  public Bitmap getCardBitmap() {
    return cardBitmap;
  }
}
