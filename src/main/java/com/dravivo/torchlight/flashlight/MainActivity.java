/*
 * Turns the device's camera flash into a flashlight toggled by one image button. On API 23 and
 * above it calls CameraManager.setTorchMode on the first listed camera id; below that it opens the
 * legacy Camera, sets torch flash mode and starts a preview. The torchOn flag is shared by the
 * button, back press, onResume and onStop, and decides which way each toggle goes. onResume sets
 * resumeTorch before switching on, and the legacy path does nothing without that flag.
 */
package com.dravivo.torchlight.flashlight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity {
     private ImageButton switchButton;
     private Camera camera;
     private Parameters parameters;
     private boolean hasFlash;
     private boolean torchOn;
     private CameraManager cameraManager;
     private String cameraId;
     private boolean resumeTorch;
     private AdView adView;
     private MediaPlayer onSound;
     private MediaPlayer offSound;



    /**
     * The dialog can't be cancelled and its only button calls finish(), so every error shown here
     * ends the screen once it is acknowledged.
     */
    private void showErrorDialog(String msg_error) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.setTitle("Error");
        dialog.setMessage(msg_error);
        dialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialog.show();
    }

    private void openCamera(){
        // Only opens when no camera is held, so repeated calls reuse one instance; if Camera.open
        // throws, camera stays null and callers check for that before use.
        if (camera == null) {
            try{
                camera = Camera.open();
                parameters = camera.getParameters();
            }catch (RuntimeException e){
                e.printStackTrace();
                showErrorDialog("Error in opening your Camera. Camera might be in use by other apps");
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void enableLegacyTorch(){
        // Acts only when the torch is off and resumeTorch has been set; parameters are fetched
        // again before the flash mode is changed.
        if (!torchOn && resumeTorch) {
            openCamera();
            if (camera != null && parameters != null){
                try {
                    parameters = camera.getParameters();
                    parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    camera.startPreview();
                }catch (RuntimeException e){
                    showErrorDialog("Your Device's Camera failed to open so flashlight will not work");
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void disableLegacyTorch(){
        // Acts only while the torch is marked on and a camera with parameters is held.
        if (torchOn && camera != null && parameters != null){
            try {
                parameters = camera.getParameters();
                parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.stopPreview();
            }catch (RuntimeException e){
                showErrorDialog("Failed to turn off Flashlight. So this app will stop");
            }
        }
    }

    public void turnOn(){
        try {
            // API 23 and above switch the torch through CameraManager without opening the camera;
            // older levels go through the legacy Camera path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager.setTorchMode(cameraId, true);
                switchButton.setImageResource(R.drawable.on);
            }
            else {
                enableLegacyTorch();
                switchButton.setImageResource(R.drawable.on);
            }
            // Reached only if no exception was thrown, so a failed setTorchMode leaves torchOn and
            // the button image unchanged.
            torchOn = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void turnOff(){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager.setTorchMode(cameraId, false);
                switchButton.setImageResource(R.drawable.off);
            }
            else {
                disableLegacyTorch();
                switchButton.setImageResource(R.drawable.off);
            }
            torchOn = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The base call runs first; the torch is then switched off so the light does not stay on
        // after leaving.
        super.onBackPressed();
        if (torchOn) turnOff();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no earlier view state is restored.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        onSound = MediaPlayer.create(this, R.raw.on);
        offSound = MediaPlayer.create(this, R.raw.off);

        adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());

        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Setup continues after this dialog; the screen ends only when the user presses OK.
        if (!hasFlash) showErrorDialog("Sorry, Your device does not have a flashlight");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            try {
                cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                // Takes the first id in the list; an empty list throws here, the exception is
                // caught, and cameraId stays null.
                cameraId = cameraManager.getCameraIdList()[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            openCamera();
        }

        switchButton = findViewById(R.id.switchbtn);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    try {
                        // Each click flips the state, and the matching sound plays after the
                        // switch call returns.
                        if (torchOn) {
                            turnOff();
                            offSound.start();
                        } else {
                            turnOn();
                            onSound.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees both players and any legacy camera still held when the activity is destroyed.
        if (onSound != null) onSound.release();
        if (offSound != null) offSound.release();
        if (camera != null) camera.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Each resume with flash present and the torch off switches it on; resumeTorch is set
        // first because enableLegacyTorch requires it.
        if (!torchOn && hasFlash) {
            resumeTorch = true;
            turnOn();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With the torch off the legacy camera is released so other apps can use it, and nulled so
        // openCamera opens a fresh one later; while lit it is kept so the light stays on.
        if (!torchOn && camera != null) {
            try {
                camera.release();
                camera = null;
            }
            catch (Exception ignored) {
            }
        }
    }

}
