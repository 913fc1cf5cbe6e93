/*
 * Asks the user to confirm switching the launcher's icon pack to the package named in an intent
 * extra. It shows that package's application label, or the error string if the package is not
 * found. Accept is enabled only when the shared IconPack reports the package installed. Accept
 * stores the package on IconPack and returns RESULT_OK, while cancel finishes with the default
 * RESULT_CANCELED.
 */
package com.dalredor.launcher;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalredor.launcher.data.IconPack;

public class SetNewIconPackActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_new_icon_pack);
        // Default result, so both the cancel button and back report cancellation.
        setResult(RESULT_CANCELED);

        final IconPack iconPack = ((LauncherApplication) getApplication()).getIconPack();
        final String pkg = getIntent().getStringExtra("com.dalredor.launcher.intent.extra.ICON_PACK_PACKAGE");

        TextView textView = (TextView) findViewById(R.id.text1);
        textView.setText(R.string.apply_icon_pack);
        // Installation is judged by IconPack, separately from the label lookup below.
        boolean installed = iconPack.isInstalled(pkg);
        String summary;
        try {
            summary = getPackageManager().getApplicationInfo(pkg,0).loadLabel(getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            summary = getString(R.string.error);
        }

        textView = (TextView) findViewById(R.id.text2);
        textView.setText(summary);

        textView.setTextColor(this.getResources().getColor(R.color.colorAccented));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

        Button button = (Button) findViewById(R.id.button_accept);
        // Because the button stays disabled unless IconPack reports the package installed,
        // setPackage is reached only for an installed pack.
        button.setEnabled(installed);
        button.setText(R.string.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iconPack.setPackage(pkg);
                setResult(RESULT_OK);
                finish();
            }
        });

        button = (Button) findViewById(R.id.button_cancel);
        button.setText(R.string.cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
