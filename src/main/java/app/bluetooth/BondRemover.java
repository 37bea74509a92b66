package app.bluetooth;

import android.bluetooth.BluetoothDevice;

// removeBond is a hidden API, so it is invoked reflectively.
public class BondRemover {
    static void removeBond(BluetoothDevice device) {
        try {
            try {
                device.getClass().getMethod("removeBond", (Class<?>[]) null).invoke(device, (Object[]) null);
            } catch (Throwable firstAttempt) {
                device.getClass().getMethod("removeBond").invoke(device);
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
