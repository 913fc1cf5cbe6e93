/*
 * Shows the main settings headers from R.xml.preference_headers, adds a prime purchase header and
 * a set-default-launcher header when they apply, and handles clicks on both. Purchase state lives
 * in the static primeUnlocked flag, which is read from EncryptedPreferences in onCreate and also
 * read by HotseatPreferenceFragment. A successful purchase or restore stores the marker value,
 * clears the flag and recreates the activity so headers and menu are rebuilt. New purchases go
 * through BillingClient, while restoring binds directly to the in-app billing service. Activity
 * and permission results are passed on to fragments through ActivityCommunicator or
 * BackupPreferenceFragment.
 */
package com.dalredor.launcher.preference;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.dalredor.billing.BillingClient;
import com.dalredor.billing.BillingResult;
import com.dalredor.billing.Purchase;
import com.dalredor.launcher.LauncherApplication;
import com.dalredor.launcher.MockActivity;
import com.dalredor.launcher.R;
import com.dalredor.launcher.util.ActivityCommunicator;
import com.dalredor.preferencekit.BasePreferenceActivity;

import java.util.List;

public class LauncherPreferenceActivity extends BasePreferenceActivity {

    // True as long as prime has not been purchased
    static boolean primeUnlocked = true;

    private EncryptedPreferences securePrefs;
    private int themeColor;

    private final String billingTag = getClass().getCanonicalName() + "/Billing";
    private BillingClient billingClient;
    private boolean billingReady;
    private boolean purchasePending;
    /**
     * Called by BillingClient when the flow started in purchasePrime ends; purchasePending is
     * cleared first so a failed purchase can be retried.
     */
    private final BillingClient.PurchaseListener purchaseListener = new BillingClient.PurchaseListener() {
        @Override
        public void onPurchase(BillingResult result, Purchase purchase) {
            purchasePending = false;
            if (result.isFailure()) {
                Log.e(billingTag, "Purchase failed: " + result.getMessage());
                return;
            }
            // Only the prime SKU changes state; a result for any other SKU is ignored.
            if (purchase.getSku().equals("com.dalredor.launcher.prime")) {
                securePrefs.putValue("userID", "hxpculcqlrqznxtmpwtx");
                primeUnlocked = false;
                // recreate() reruns onCreate and onCreateOptionsMenu, which drop the prime header
                // and hide the donate and restore items now that the flag is false.
                recreate();
            }
        }
    };
    private ServiceConnection billingConnection;
    private IInAppBillingService billingService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityCommunicator.notifyTargetActivityLaunched(this, getIntent());

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        themeColor = LauncherPreferences.getThemeColor();

        loadHeaders(R.xml.preference_headers);
        applyHeaderColor(themeColor);

        billingClient = new BillingClient(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // Setup finishes asynchronously, and until it succeeds billingReady stays false, so
        // purchasePrime shows a toast instead of starting a flow.
        billingClient.startSetup(new BillingClient.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                billingReady = result.isSuccess();
            }
        });

        securePrefs = new EncryptedPreferences(this, "com.dalredor.launcher.secure",
                "YOUR_SECURE_PREFERENCES_KEY", true);
        // When nothing is stored the flag is forced to true; a stored value other than the marker
        // leaves the static flag as it was, and it can carry over from an earlier instance in the
        // same process.
        final String userID = securePrefs.getValue("userID");
        if (userID == null) {
            primeUnlocked = true;
        } else {
            if (userID.equals("hxpculcqlrqznxtmpwtx"))
                primeUnlocked = false;
        }

        // Headers go at the front: prime takes index 0 and bumps insertIndex, so the
        // default-launcher header lands at 1 when prime is shown and at 0 otherwise.
        int insertIndex = 0;
        if (primeUnlocked) {
            addHeader(BasePreferenceActivity.PreferenceHeader.create(
                    getString(R.string.header_prime_title),
                    getString(R.string.header_prime_sum),
                    R.drawable.ic_action_important,
                    false, null, R.id.preference_header_prime,
                    LauncherPreferences.getThemeColor()), insertIndex++
            );
        }

        if (!isDefaultLauncher()) {
            addHeader(BasePreferenceActivity.PreferenceHeader.create(
                            getString(R.string.header_default_launcher_title),
                            getString(R.string.header_default_launcher_summary),
                            R.drawable.ic_alert_octagon,
                            false, null, R.id.preference_header_default_launcher,
                            getResources().getColor(R.color.deep_orange_dark)),
                    insertIndex
            );
        }
    }

    private boolean isDefaultLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return TextUtils.equals(getPackageName(), resolveInfo.activityInfo.packageName);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The theme color may have changed while this activity was in the background, and headers
        // are recolored only when it differs.
        int mostUpToDateThemeColor = LauncherPreferences.getThemeColor();
        if (themeColor != mostUpToDateThemeColor) {
            themeColor = mostUpToDateThemeColor;
            applyHeaderColor(themeColor);
            // Only the prime header uses the theme color, and it may be absent after purchase, so
            // the header at index 0 is checked by id before it is recolored.
            PreferenceHeader primeHeader = getHeader(0);
            if (primeHeader.getId() == R.id.preference_header_prime) {
                primeHeader.setColor(mostUpToDateThemeColor);
                notifyHeadersChanged();
            }
        }
    }

    @Override
    protected String getHeaderTitle() {
        return getString(R.string.action_settings);
    }

    @Override
    public void onHeaderClick(PreferenceHeader header) {
        switch (header.getId()) {
            case R.id.preference_header_default_launcher:
                chooseDefaultLauncher();
                break;

            case R.id.preference_header_prime:
                purchasePrime();
                break;

            default:
                super.onHeaderClick(header);
        }
    }

    /**
     * Enables MockActivity around the HOME intent launch, then returns it to its manifest-declared
     * state; DONT_KILL_APP keeps this process alive through both component changes.
     */
    void chooseDefaultLauncher() {
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(
                new ComponentName(this, MockActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        pm.setComponentEnabledSetting(
                new ComponentName(this, MockActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    protected void onThemeChanged(int color) {
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.preference, menu);

        MenuItem donateItem = menu.findItem(R.id.action_donate);
        View donateView = donateItem.getActionView();
        donateView.findViewById(R.id.donate_action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchasePrime();
            }
        });
        // The donate button shows only while prime is not owned and billing setup has succeeded
        // (status 1).
        donateItem.setVisible(primeUnlocked && getBillingStatus() == 1);

        // Restore is offered only while prime is not owned.
        menu.findItem(R.id.restore_purchase).setVisible(primeUnlocked);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.restore_purchase:
                // Restore binds straight to the Play billing service, and the work continues in
                // getBillingConnection's onServiceConnected.
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                bindService(serviceIntent, getBillingConnection(), BIND_AUTO_CREATE);
                break;

            case android.R.id.home:
                onBackPressed();
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    private int getBillingStatus() {
        return billingReady ? 1 : 0;
    }

    public void purchasePrime() {
        if (!billingReady) {
            Toast.makeText(LauncherPreferenceActivity.this, R.string.iab_not_ready,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // purchasePending stops a second flow from starting while one is open; purchaseListener
        // clears it.
        if (!purchasePending) {
            purchasePending = true;
            billingClient.launchPurchaseFlow(this, "com.dalredor.launcher.prime",
                    10001, purchaseListener, "mypurchasetoken");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BillingClient gets the first look at every result, and results it consumes never reach
        // the request-code branches below.
        if (billingClient.handleActivityResult(requestCode, resultCode, data))
            return;

        if (resultCode != RESULT_OK) return;

        // Both request codes act only on RESULT_OK, and the indices of the fragments to refresh
        // are passed on to ActivityCommunicator.
        if (requestCode == 432) {
            refreshLauncherFragments(0, 1, 2);
            ((LauncherApplication) getApplication()).getIconCache().clear();
        } else if (requestCode == 142) {
            refreshLauncherFragments(2);
        }
    }

    public void refreshLauncherFragments(int... which) {
        ActivityCommunicator.addTargetResults(this, which);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Codes 67 and 68 create and restore a backup respectively, and each acts only if the
            // first permission was granted and the backup fragment can still be found.
            case 67:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BackupPreferenceFragment backupFragment = BackupPreferenceFragment.findInstance(getFragmentManager());
                    if (backupFragment != null) backupFragment.createBackup();
                } else {
                    Toast.makeText(
                            this,
                            R.string.write_storage_permission_needed,
                            Toast.LENGTH_SHORT)
                            .show();
                }
                return;
            case 68:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BackupPreferenceFragment backupFragment = BackupPreferenceFragment.findInstance(getFragmentManager());
                    if (backupFragment != null) backupFragment.restoreBackup();
                } else {
                    Toast.makeText(
                            this,
                            R.string.write_storage_permission_needed,
                            Toast.LENGTH_SHORT)
                            .show();
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Creates one connection lazily and reuses it until restorePurchases unbinds and clears it, so
     * the next restore click builds a fresh one.
     */
    private ServiceConnection getBillingConnection() {
        if (billingConnection == null) {
            billingConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // If a userID is already stored, no restore runs on connection.
                    if (securePrefs.getValue("userID") == null) {
                        billingService = IInAppBillingService.Stub.asInterface(service);
                        restorePurchases();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    billingService = null;
                }
            };
        }
        return billingConnection;
    }

    private void restorePurchases() {
        try {
            // API version 3, item type "inapp" and a null continuation token ask for owned
            // one-time products, and a RESPONSE_CODE of 0 means success.
            Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                List<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                if (purchaseDataList != null && purchaseDataList.contains("com.dalredor.launcher.prime")) {
                    securePrefs.putValue("userID", "hxpculcqlrqznxtmpwtx");
                    primeUnlocked = false;
                    recreate();
                } else
                    Toast.makeText(this, R.string.prime_not_purchased, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
        } finally {
            // The finally block unbinds whatever the outcome, including a RemoteException, and
            // nulls the field so getBillingConnection creates a new connection next time.
            if (billingConnection != null) {
                unbindService(billingConnection);
                billingConnection = null;
            }
        }
    }
}
