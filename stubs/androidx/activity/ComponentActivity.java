/*
 * Stand-in for AndroidX Activity (androidx.activity:activity), which is not served here.
 * Does only what this project calls: registerForActivityResult on top of the platform Activity,
 * delivering through onActivityResult and onRequestPermissionsResult.
 */
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;

public class ComponentActivity extends Activity {
    private interface Delivery {
        void deliver(int resultCode, Intent data);
    }

    /** Request codes of the registrations, apart from the ones the code passes itself. */
    private static final int FIRST_REQUEST_CODE = 0x10000;

    private final SparseArray<Delivery> mDeliveries = new SparseArray<>();
    /**
     * Codes count up one by one from FIRST_REQUEST_CODE, unlike AndroidX, which picks random
     * unused codes from that value upward.
     */
    private int mNextRequestCode = FIRST_REQUEST_CODE;

    /**
     * No lifecycle check here, unlike AndroidX, which throws when registering once the activity is
     * started.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            final ActivityResultContract<I, O> contract, final ActivityResultCallback<O> callback) {
        final int requestCode = mNextRequestCode++;
        mDeliveries.put(requestCode,
                (resultCode, data) -> callback.onActivityResult(contract.parseResult(resultCode, data)));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                O known = contract.getSynchronousResult(ComponentActivity.this, input);
                if (known != null) {
                    // The known result reaches the callback before launch returns, unlike
                    // AndroidX, which posts it to the main looper.
                    callback.onActivityResult(known);
                    return;
                }
                Intent intent = contract.createIntent(ComponentActivity.this, input);
                if (RequestPermission.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    requestPermissions(intent.getStringArrayExtra(RequestPermission.EXTRA_PERMISSIONS), requestCode);
                } else {
                    startActivityForResult(intent, requestCode);
                }
            }

            @Override
            public void unregister() {
                mDeliveries.remove(requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Delivery delivery = mDeliveries.get(requestCode);
        if (delivery != null) {
            delivery.deliver(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Delivery delivery = mDeliveries.get(requestCode);
        if (delivery != null) {
            Intent data = new Intent().putExtra(RequestPermission.EXTRA_PERMISSIONS, permissions)
                    .putExtra(RequestPermission.EXTRA_PERMISSION_GRANT_RESULTS, grantResults);
            delivery.deliver(RESULT_OK, data);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
