/*
 * Gets the user's VPN consent, starts the VPN through VpnStarter, and always closes itself
 * afterwards. onCreate calls VpnService.prepare: null means consent is already held, so the VPN
 * starts at once. Otherwise it launches the returned consent intent, and the callback calls
 * prepare again instead of reading the result code.
 */
package com.briravan.sub.v2;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.briravan.sub.v2.vpn.VpnStarter;

public final class VpnConsentActivity extends ComponentActivity {

    private final ActivityResultLauncher<Intent> launcher;

    public VpnConsentActivity() {
        // Registration happens during construction because result launchers must be registered
        // before the activity is started.
        this.launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleLauncherResult(this, result));
    }

    private static void handleLauncherResult(VpnConsentActivity vpnConsentActivity, ActivityResult result) {
        if (VpnService.prepare(vpnConsentActivity) == null) {
            VpnStarter.INSTANCE.start(vpnConsentActivity);
        }
        vpnConsentActivity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent prepare = VpnService.prepare(this);
        if (prepare == null) {
            VpnStarter.INSTANCE.start(this);
            finish();
            return;
        }
        try {
            this.launcher.launch(prepare);
        } catch (Throwable e) {
            // If the consent screen cannot be launched, the activity closes without starting the
            // VPN.
            finish();
        }
    }
}
