/*
 * Backs up and restores the launcher's item database using a SolidLauncher folder on external
 * storage. A backup checks write permission, then a background task exports the database as JSON,
 * Base64-encodes it and writes it under a timestamped name. A restore lists the folder's plain
 * files and confirms the choice. A background task then decodes and imports the chosen file, after
 * which launcher fragments 0 and 1 are refreshed. Both tasks show a non-cancelable progress dialog
 * and report success through a Callback on the main thread.
 */
package com.dalredor.launcher.preference;

import android.Manifest;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dalredor.common.Callback;
import com.dalredor.launcher.LauncherApplication;
import com.dalredor.launcher.R;
import com.dalredor.launcher.data.ItemDatabase;
import com.dalredor.launcher.util.Utils;
import com.dalredor.preferencekit.BasePreferenceFragment;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class BackupPreferenceFragment extends BasePreferenceFragment {

    /**
     * The application's shared database, handed to both background tasks.
     */
    private ItemDatabase itemDatabase;
    /**
     * Set in onCreate; it stays null when external storage is unavailable, in which case the
     * screen is left before any listener is registered.
     */
    private File backupDir;

    /**
     * Finds the fragment only if it was added with its class name as tag; otherwise this returns
     * null.
     */
    static BackupPreferenceFragment findInstance(FragmentManager fragmentManager) {
        return (BackupPreferenceFragment) fragmentManager
                .findFragmentByTag(BackupPreferenceFragment.class.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.backup_preferences);

        itemDatabase = ((LauncherApplication)getActivity().getApplication()).getItemDatabase();

        File externalStorage = Environment.getExternalStorageDirectory();
        // Returning here skips the listener setup, so no click handler can reach a null backupDir.
        if (externalStorage == null) {
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
            return;
        }

        backupDir = new File(externalStorage.getPath() + "/SolidLauncher");
        String path = backupDir.getPath();

        findPreference("backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Without permission, nothing is backed up on this click; the check only shows a
                // toast or requests the permission.
                if (checkWriteStoragePermission())
                    createBackup();
                return false;
            }
        });

        findPreference("restore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (checkReadStoragePermission())
                    restoreBackup();
                return false;
            }
        });

        findPreference("path").setSummary(path);
    }

    void restoreBackup() {
        // list() returns null when the path is not a directory or cannot be read, which is treated
        // the same as an empty folder.
        if (!backupDir.exists() || backupDir.list() == null || backupDir.list().length == 0) {
            Toast.makeText(getActivity(), R.string.no_backup_found, Toast.LENGTH_LONG).show();
            return;
        }

        // Directories are skipped, so a folder holding only subfolders passes the check above but
        // offers an empty list.
        final File[] backups = new File(backupDir.getPath()).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.isDirectory();
            }
        });
        // Names are built in the same order as backups, so the dialog's index which maps straight
        // back to the chosen file.
        String[] backupNames = new String[backups.length];
        for (int i = 0; i < backupNames.length; i++)
            backupNames[i] = backups[i].getName();
        final String title = getString(R.string.restore_title);

        new MaterialDialog.Builder(getActivity())
                .title(title)
                .items(backupNames)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        confirmRestore(title, backups[which]);
                        dialog.cancel();
                    }
                })
                .show();
    }

    void createBackup() {
        // A failed mkdirs is not reported here; the write in BackupTask then fails and the error
        // toast is shown.
        if (!backupDir.exists())
            backupDir.mkdirs();
        // The name follows the pattern yyyy-MM-dd_HH-mm-ss, so two backups made in the same second
        // share a name and the later one overwrites the earlier.
        String backupName = createBackupName();
        String backupFile = backupDir.getPath() + "/" + backupName;

        CharSequence title = findPreference("backup").getTitle();
        final MaterialDialog progressDialog = new MaterialDialog.Builder(getActivity())
                .title(title)
                .progress(true, 0)
                .content("...")
                .cancelable(false)
                .show();

        new BackupTask(itemDatabase, new Callback<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                progressDialog.cancel();
                // The dialog's context stays set even when the screen was left meanwhile.
                if (success)
                    Toast.makeText(progressDialog.getContext(), R.string.backup_success, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(progressDialog.getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        }).execute(backupFile);
    }

    /**
     * Returns whether write permission is granted now. If it is not, a toast is shown when a
     * rationale is due; otherwise the permission is requested with code 67. Either way the result
     * is false.
     */
    private boolean checkWriteStoragePermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean permissionGranted = result == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                Toast.makeText(getActivity(), R.string.write_storage_permission_denied, Toast.LENGTH_LONG).show();
            else
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 67);
        }
        return permissionGranted;
    }

    /**
     * Works the same way for read permission, requesting it with code 68.
     */
    private boolean checkReadStoragePermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean permissionGranted = result == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))
                Toast.makeText(getActivity(), R.string.write_storage_permission_denied, Toast.LENGTH_LONG).show();
            else
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 68);
        }
        return permissionGranted;
    }

    private String createBackupName() {
        // The pattern uses the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        return "backup_" + sdf.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Only the positive button starts the restore; the negative button just closes the dialog.
     */
    private void confirmRestore(final CharSequence title, final File backupFile) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.restore_confirm)
                .content(R.string.restore_warning)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        restoreFrom(title, backupFile);
                        dialog.cancel();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * The title is the restore dialog title passed through from restoreBackup.
     */
    private void restoreFrom(CharSequence title, File backupFile) {
        final MaterialDialog progressDialog = new MaterialDialog.Builder(getActivity())
                .title(title)
                .progress(true, 0)
                .content("...")
                .cancelable(false)
                .show();

        new RestoreTask(itemDatabase, new Callback<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                // Runs on the main thread. Fragments 0 and 1 are refreshed whether or not the
                // restore worked, unless the screen was left meanwhile and the fragment has no
                // activity any more; the toast then takes the dialog's context.
                progressDialog.cancel();
                if (success)
                    Toast.makeText(progressDialog.getContext(), R.string.restore_success, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(progressDialog.getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                if (getActivity() != null)
                    ((LauncherPreferenceActivity) getActivity()).refreshLauncherFragments(new int[] {0, 1});
            }
        }).execute(backupFile);
    }

    /**
     * Takes the target file path as its only parameter and delivers true only after every byte has
     * been written.
     */
    private static class BackupTask extends AsyncTask<String, Integer, Boolean> {

        private ItemDatabase dataSource;
        private Callback<Boolean> callback;

        BackupTask(ItemDatabase dataSource, Callback<Boolean> callback) {
            this.dataSource = dataSource;
            this.callback = callback;
        }

        protected Boolean doInBackground(String... backups) {
            // The export runs on the background thread, so the database must tolerate access from
            // it.
            JSONArray array = this.dataSource.toJson();
            // NO_WRAP produces a single line, which RestoreTask decodes with the same flag. Both
            // sides use the platform default charset.
            byte[] data = Base64.encode(array.toString().getBytes(), Base64.NO_WRAP);
            boolean success = false;
            OutputStream outputStream = null;
            try {
                File backup = new File(backups[0]);
                if (!backup.exists())
                    backup.createNewFile();
                outputStream = new FileOutputStream(backup);
                outputStream.write(data);
                success = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // closeQuietly receives null when opening the stream failed.
                Utils.closeQuietly(outputStream);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            callback.onResult(result);
            // Dropping the references stops the finished task from keeping the callback, and so
            // the dialog it captures, or the database alive.
            callback = null;
            dataSource = null;
        }
    }

    /**
     * Takes the backup file as its only parameter.
     */
    private static class RestoreTask extends AsyncTask<File, Integer, Boolean> {

        private ItemDatabase dataSource;
        private Callback<Boolean> callback;

        RestoreTask(ItemDatabase dataSource, Callback<Boolean> callback) {
            this.dataSource = dataSource;
            this.callback = callback;
        }

        /**
         * Reads the file, Base64-decodes it and hands the parsed array to importBackup. I/O,
         * Base64 and JSON errors give false.
         */
        protected Boolean doInBackground(File... backups) {
            boolean success = false;
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(backups[0]);
                // The buffer is sized from available() and filled with a single read call.
                byte[] data = new byte[inputStream.available()];
                inputStream.read(data);
                String dataString = new String(Base64.decode(data, Base64.NO_WRAP));
                JSONArray array = new JSONArray(dataString);
                // The import runs on the background thread; success is set only when it returns
                // without an exception.
                dataSource.importBackup(array);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                // Not Base64, e.g. another file in the backup folder
                e.printStackTrace();
            } finally {
                Utils.closeQuietly(inputStream);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            callback.onResult(result);
            callback = null;
            dataSource = null;
        }
    }
}
