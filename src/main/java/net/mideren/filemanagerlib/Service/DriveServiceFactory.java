/*
 * Builds a FileServiceClient that authenticates as the first Google account on the device, failing
 * when the Contacts permission is denied or no Google account exists. Each failure is a plain
 * Exception whose message is a readable sentence.
 */
package net.mideren.filemanagerlib.Service;

import android.Manifest;
import android.accounts.Account;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import net.mideren.fileservice.client.FileServiceClient;
import net.mideren.filemanagerlib.R;

public class DriveServiceFactory {
    public static FileServiceClient createDriveService(Context context) throws Exception {
        // this throws unless Contacts access is granted
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
            throw new Exception("Please grant this application access to Contacts to complete this task");
        }

        GoogleAccountCredential credential = GoogleAccountCredential.usingAudience(context, "server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");

        Account[] list = credential.getAllAccounts();

        if (list == null || list.length == 0) {
            throw new Exception("At least one Google Account must be configured on this device to continue.");
        }

        // The first account returned is always used; there is no prompt to choose among several.
        credential.setSelectedAccountName(list[0].name);

        // Build the file service client for the first account on the device.
        FileServiceClient.FileServiceBuilder builder = new FileServiceClient.FileServiceBuilder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), credential);
        builder.setRootUrl("https://backend.example/_ah/api/");
        // The application name sent with requests comes from the app_name string resource.
        builder.setApplicationName(context.getResources().getString(R.string.app_name));

        return builder.build();
    }
}
