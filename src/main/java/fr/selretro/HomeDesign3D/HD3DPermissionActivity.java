/*
 * Runs one Android runtime-permission request for the permission named in the launching intent's
 * "permission" extra, then finishes. The constructor registers the instance in
 * SingletonQtApplication, and onCreate reads the extra. It then either forwards an existing grant
 * or launches the system request. A grant is passed to the current HD3DActivity through
 * onRequestPermissionsResult, as if that activity had asked. A refusal only shows a translated
 * popup, hosted on that activity because this one finishes on every outcome.
 */
package fr.selretro.HomeDesign3D;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class HD3DPermissionActivity extends AppCompatActivity {

    /**
     * Registered in a field initializer, so it exists at construction, before the activity is
     * started, as the AndroidX result API requires. The callback reaches the activity through the
     * singleton rather than this, so it uses the one the singleton currently holds, which each
     * constructor replaces.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        isGranted -> {
            HD3DPermissionActivity permActivity  = SingletonQtApplication.getInstance().getPermissionActivity();
            if (isGranted) {
                // Permission is granted. Continue the action or workflow in your
                // app.
                System.out.println("Permission granted");
                permActivity.allowPermission();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(permActivity, permActivity.mPermission)) {
                // Reached when the user refused before but the system still allows asking again;
                // this branch uses the "_1" message keys, the last else uses the "_2" keys.
                System.out.println("shouldShowRequestPermissionRationale");
                if (permActivity.mPermission.equals(Manifest.permission.CAMERA)) {
                    showPermissionPopup(CppBindings.qsTr("ANDROID_PERMISSIONS_TITLE_POPUP"),
                                        CppBindings.qsTr("ANDROID_PERMISSIONS_TITLE_CAMERA_1"));
                } else if  (permActivity.mPermission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showPermissionPopup(CppBindings.qsTr("ANDROID_PERMISSIONS_TITLE_POPUP"),
                                        CppBindings.qsTr("ANDROID_PERMISSIONS_TITLE_READ_EXTERNAL_STORAGE_1"));
                } else {
                    // Any permission other than camera and read-external-storage gets the generic
                    // not-handled text.
                    showPermissionPopup(CppBindings.qsTr("ANDROID_PERMISSIONS_TITLE_POPUP"),
                                        CppBindings.qsTr("ANDROID_PERMISSIONS_NOT_HANDLED"));
                }
            } else {
                // Explain to the user that the feature is unavailable because the
                // feature requires a permission that the user has denied. At the
                // same time, respect the user's decision. Don't link to system
                // settings in an effort to convince the user to change their
                // decision.
                System.out.println("Permission not granted");
                if (permActivity.mPermission.equals(Manifest.permission.CAMERA)) {
                    showPermissionPopup(CppBindings.qsTr("ANDROID_PERMISSIONS_TITLE_POPUP"),
                                        CppBindings.qsTr("ANDROID_PERMISSIONS_TITLE_CAMERA_2"));
                } else if  (permActivity.mPermission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showPermissionPopup(CppBindings.qsTr("ANDROID_PERMISSIONS_TITLE_POPUP"),
                                        CppBindings.qsTr("ANDROID_PERMISSIONS_TITLE_READ_EXTERNAL_STORAGE_2"));
                } else {
                    showPermissionPopup(CppBindings.qsTr("ANDROID_PERMISSIONS_TITLE_POPUP"),
                                        CppBindings.qsTr("ANDROID_PERMISSIONS_NOT_HANDLED"));
                }
            }
            // Runs on every outcome; the popup lives on the current HD3DActivity, so finishing
            // here does not dismiss it.
            finish();
        });

    public String mPermission;

    /**
     * Registers itself before onCreate so the result callback can find this instance through the
     * singleton.
     */
    public HD3DPermissionActivity() {
        SingletonQtApplication.getInstance().setPermissionActivity(this);
        System.out.println("HD3DPermissionActivity constructor");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("HD3DPermissionActivity onCreate");
        mPermission = getIntent().getStringExtra("permission");
        startPermissionProcess();
    }

    /**
     * Forwards a grant as if it came from the system permission flow: camera uses request code 2,
     * every other permission code 1, with a result of PackageManager.PERMISSION_GRANTED.
     */
    void allowPermission() {
        int requestCode;
        if (mPermission.equals(Manifest.permission.CAMERA)) {
            requestCode = 2;
        } else {
            requestCode = 1;
        }
        // Single-element arrays match the shape the system passes to onRequestPermissionsResult.
        String [] permissions = new String [1];
        permissions[0] = mPermission;
        int [] grantResults = new int[1];
        grantResults[0] = PackageManager.PERMISSION_GRANTED;
        SingletonQtApplication.getInstance().getCurrentActivity().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    void startPermissionProcess() {
        System.out.println("permission = " + mPermission);
        // Already granted: report it right away, otherwise ask the user.
        if (ContextCompat.checkSelfPermission(this, mPermission)
            == PackageManager.PERMISSION_GRANTED) {
            allowPermission();
            // Finishing and returning keep the system dialog from launching for a permission
            // already held.
            finish();
            return;
        }
        requestPermission();
     }

    void requestPermission() {
        System.out.println("requestPermission " + mPermission);
        requestPermissionLauncher.launch(mPermission);
    }

    /**
     * Static so the result callback can call it. It posts to the current HD3DActivity's UI thread,
     * since that activity outlives this one. The dialog is not cancelable, so only OK closes it,
     * and that listener does nothing beyond the default dismissal. Any exception from reaching or
     * posting to the activity is printed, not thrown.
     */
    static void showPermissionPopup(final String title, final String description) {
        try {
            SingletonQtApplication.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SingletonQtApplication.getInstance().getCurrentActivity());
                    alertDialog.setTitle(title);
                    alertDialog.setMessage(description);
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.create().show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
