package app.dialog;

import com.elvitor.arduinobluetooth.ConnectionModesActivity$AdLoadCallback;

/**
 * Only stores the given load callback in a final field. The superclass constructor takes no
 * arguments.
 */
public class ModeHolder extends c.b.b.b.a.b0.b_2 {
    public final ConnectionModesActivity$AdLoadCallback loadCallback;

    public ModeHolder(ConnectionModesActivity$AdLoadCallback loadCallback) {
        super();
        this.loadCallback = loadCallback;
    }
}
