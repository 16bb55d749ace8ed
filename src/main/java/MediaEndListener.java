import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Shared listener on every loaded player: end-of-media goes to the loop
// handling, and a deviceAvailable event, sent when the device taken away
// comes back, restarts the player if it is the current one
// (GameView.restartPlayer guards that).
public final class MediaEndListener implements PlayerListener {
    public final void playerUpdate(Player player, String event, Object data) {
        // Compares by reference, which relies on the platform passing the PlayerListener constant
        // strings themselves.
        if (event == PlayerListener.END_OF_MEDIA) {
            GameView.onPlayerEndOfMedia(player);
        } else if (event == PlayerListener.DEVICE_AVAILABLE) {
            GameView.restartPlayer(player);
        }
    }
}
