/*
 * A hardware menu screen with two rows: one opens the BlueTherm thermometer list, the other the
 * Zebra printer connection screen.
 */
package com.dalledor.apps.iform.core.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.zebraprinting.ZebraConnectionActivity;

import static com.dalledor.apps.iform.core.util.Util.prepareSupportActionBar;
import static com.dalledor.apps.iform.core.util.Util.setToolBar;

public class BluetoothDevicesActivity extends AppCompatActivity {
    private Context mContext;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setContentView(R.layout.activity_bluetooth_devices);

        // Kept because `this` inside the click listeners refers to the listener, not to the
        // activity.
        mContext = this;

        mToolbar = findViewById(R.id.toolbar);
        setToolBar(this, mToolbar);
        prepareSupportActionBar(this, getString(R.string.hardware), true);

        LinearLayout bluetherm = findViewById(R.id.bluetherm);
        bluetherm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the screen without extras; BlueThermConnectionsActivity runs its own
                // Bluetooth and permission checks and may finish right away.
                Intent intent = new Intent(mContext, BlueThermConnectionsActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout zebraPrinters = findViewById(R.id.zebra);
        zebraPrinters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ZebraConnectionActivity.class);
                startActivity(intent);
            }
        });
    }
}
